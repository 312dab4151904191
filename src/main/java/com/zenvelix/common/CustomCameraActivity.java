/*
 * Runs a full-screen camera screen that shows a CameraPreview2 under an overlay image and writes
 * the captured JPEG to the file named by the outputFile extra. It switches between capture mode
 * and review mode with showCapture and showReview: capture writes the file and stops the preview,
 * No returns to capture and restarts it, OK returns RESULT_OK and back returns RESULT_CANCELED,
 * each releasing the camera and finishing. Overlays come from the comma-separated drawable names
 * in the overlay extra. This class never assigns changeCameraButton or changeOverlayButton, so
 * their handlers apply only when a subclass's createLayout sets them.
 */
package com.zenvelix.common;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomCameraActivity extends AppCompatActivity {
    private CameraPreview2 mCameraPreview;

    /**
     * Shown only in review mode; createLayout starts them hidden.
     */
    protected Button captureButtonOk,captureButtonCancel;

    protected View captureButton;
    protected View changeCameraButton;
    protected ImageView overlay;
    protected View changeOverlayButton;
    protected FrameLayout preview;
    /**
     * Drawable names split from the overlay extra; currentOverlay indexes the one shown.
     */
    String[] overlays=null;
    int currentOverlay=0;


    private File outputFile;

    protected void createLayout(){
        // Children added later draw on top, so the overlay added first lies under the preview
        // until setOverlay calls bringToFront.
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        overlay = new ImageView(this);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayParams);
        layout.addView(overlay);

        preview = new FrameLayout(this);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        preview.setLayoutParams(previewParams);
        layout.addView(preview);

        captureButton = new Button(this);
        ((Button)captureButton).setText("CAPTURE");
        RelativeLayout.LayoutParams captureParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        captureParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // put at the bottom
        captureParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(captureButton,captureParams);

        captureButtonOk = new Button(this);
        captureButtonOk.setText("OK");
        RelativeLayout.LayoutParams okParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // put at the bottom
        okParams.addRule(RelativeLayout.ALIGN_PARENT_END); // put at the end
        captureButtonOk.setVisibility(View.INVISIBLE);
        layout.addView(captureButtonOk,okParams);

        captureButtonCancel = new Button(this);
        captureButtonCancel.setText("No");
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // put at the bottom
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_START); // put at the start
        captureButtonCancel.setVisibility(View.INVISIBLE);
        layout.addView(captureButtonCancel,cancelParams);

        setContentView(layout,mainParams);


    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the buttons to capture mode, even if a picture was under review; the
        // preview is not restarted here.
        showCapture();
    }
    @Override
    protected void onPause() {

        super.onPause();
    }
    /**
     * Receives the JPEG from takePicture; the file is written now, during review, so No or back
     * leave it on disk.
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            if (outputFile == null) {
                Log.d("Picture", "Picture not taken!");
                return;
            }
            try {
                Log.d("Picture", "Picture taken in:"+outputFile);

                // try-with-resources closes the stream even when write fails; existing file
                // content is replaced.
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(data);
                }
                // The preview stays stopped while the user reviews; No restarts it.
                mCameraPreview.stopPreview();
            } catch (IOException e) {
                // A picture that could not be written cannot be accepted: back to capture mode.
                Log.e("Picture", "Picture not written", e);
                showCapture();
                mCameraPreview.startPreview();
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLayout();
        mCameraPreview = new CameraPreview2(this);
        preview.addView(mCameraPreview);
        // The extras must hold a Uri under outputFile; only its path is used, so it must name a
        // local file.
        outputFile = new File(((Uri)getIntent().getExtras().get("outputFile")).getPath());
        // The overlay extra must be present; e.g. Frame,Grid gives two overlays and keeps the
        // button that cycles them.
        overlays=getIntent().getExtras().getString("overlay").split(",");
        setOverlay(0);
        if(changeOverlayButton!=null) {
            if(overlays.length>1) {
                changeOverlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With three overlays, index 2 wraps to 0.
                        currentOverlay = (currentOverlay + 1) % overlays.length;
                        setOverlay(currentOverlay);
                    }
                });
            }else{
                changeOverlayButton.setVisibility(View.GONE);
            }
        }
        if(changeCameraButton!=null){
            changeCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCameraPreview.changeCameraInstance();
                }
            });
        }
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to review first hides the capture button while the picture is taken
                // asynchronously, so it cannot be pressed again meanwhile.
                showReview();
                mCameraPreview.takePicture(mPicture);
            }
        });
        captureButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("Capture", "Return to activity with result");
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Result", "Result OK");
                setResult(RESULT_OK, returnIntent);
                // Released before finish, as in onBackPressed.
                mCameraPreview.release();
                finish();
            }
        });
        captureButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Capture", "show capture again");
                showCapture();
                // Restarted because the platform stops the preview when a picture is taken, and a
                // written picture also stops it in the callback.
                mCameraPreview.startPreview();
            }
        });
    }
    /**
     * The parameter shadows the field; the name is lowercased and looked up as a drawable of this
     * package, e.g. Frame becomes frame.
     */
    private void setOverlay(int currentOverlay) {
        if(overlays.length>0 && overlays[currentOverlay]!=null) {
            int id = getResources().getIdentifier(overlays[currentOverlay].toLowerCase(), "drawable", getPackageName());
            overlay.setImageResource(id);
            overlay.bringToFront();
        }
    }

    /**
     * Mirror of showCapture: only OK and No stay usable.
     */
    protected void showReview() {
        captureButtonOk.setVisibility(View.VISIBLE);
        captureButtonCancel.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.INVISIBLE);
        if(changeOverlayButton!=null) {
            changeOverlayButton.setVisibility(View.GONE);
        }
        if(changeCameraButton!=null) {
            changeCameraButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void showCapture() {
        captureButtonOk.setVisibility(View.INVISIBLE);
        captureButtonCancel.setVisibility(View.INVISIBLE);
        captureButton.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        // Shown only with more than one overlay, matching onCreate, which hides it otherwise.
        if(changeOverlayButton!=null && overlays .length>1) {
            changeOverlayButton.setVisibility(View.VISIBLE);
        }
        if(changeCameraButton!=null) {
            changeCameraButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Result", "Result OK");
        // Back reports RESULT_CANCELED; a picture already written stays in outputFile.
        setResult(RESULT_CANCELED, returnIntent);
        mCameraPreview.release();
        finish();
    }
}
