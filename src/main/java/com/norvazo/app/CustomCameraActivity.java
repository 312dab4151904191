/*
 * Supplies the layout and view bindings for an inherited camera screen and adds an optional info
 * button. The intent's "showInfo" extra decides whether the button opens the "photo" dialog or is
 * hidden and dropped. showReview and showCapture run the parent's switching first, then hide the
 * button for review and show it again for capture.
 */
package com.norvazo.app;

import android.view.View;

import com.zenvelix.common.JSInterop.JSShowDialog;

public class CustomCameraActivity extends com.zenvelix.common.CustomCameraActivity {
	
	protected View showInfoButton;
    @Override
    protected void createLayout() {
        setContentView(R.layout.activity_norvazo_custom_camera);
        overlay = findViewById(R.id.camera_overlay);
        preview = findViewById(R.id.camera_preview);
        changeCameraButton = findViewById(R.id.camera_change_camera);
        changeOverlayButton = findViewById(R.id.camera_change_overlay);
        captureButton = findViewById(R.id.camera_capture);
        captureButtonOk = findViewById(R.id.camera_ok);
        captureButtonCancel = findViewById(R.id.camera_cancel);

        showInfoButton = findViewById(R.id.camera_show_info);
        
        // The launching intent must carry extras, because getExtras() is null without them; a
        // missing "showInfo" key counts as false.
        if (getIntent().getExtras().getBoolean("showInfo", false)) {
        	showInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					JSShowDialog.showDialog(CustomCameraActivity.this, "photo");
				}
			});
        } else {
        	showInfoButton.setVisibility(View.GONE);
        	// With the field null, showReview and showCapture skip the button, so it stays hidden.
        	showInfoButton = null;
        }
    }

    @Override
    protected void showReview() {
        super.showReview();
        if (showInfoButton != null)
        	showInfoButton.setVisibility(View.GONE);
    }

    @Override
    protected void showCapture() {
        super.showCapture();
        if (showInfoButton != null)
        	showInfoButton.setVisibility(View.VISIBLE);
    }



}
