/*
 * Web activity that registers open-in-browser, show-dialog and close-dialog JS handlers at
 * construction, loads app2.html, rejects pages with certificate errors through its web client, and
 * locks portrait except on Android 8.
 */
package com.zenvelix.common;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.zenvelix.common.JSInterop.JSCloseDialog;
import com.zenvelix.common.JSInterop.JSOpenInBrowser;
import com.zenvelix.common.JSInterop.JSShowDialog;

public class CommonOverlayActivity extends WebMainActivity2{

    public CommonOverlayActivity() {
        super();
        // Handlers are added in the constructor, so they exist before onCreate runs.
        addJSHandler(new JSOpenInBrowser());
        addJSHandler(new JSShowDialog());
        addJSHandler(new JSCloseDialog());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // lock portrait orientation, except on android 8
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected String getExtraParams(String params) {
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            // Added only when the intent has extras; extras without a variant key add
            // &variant=photo.
            params+="&variant="+extras.getString("variant","photo");
        }
        return params;
    }
    @Override
    protected ZenvelixWebViewClient getWebViewClient(){
        return new ZenvelixWebViewClientSSL(this);
    }

    @Override
    protected String getHome() {
        return "app2.html";
    }
}
