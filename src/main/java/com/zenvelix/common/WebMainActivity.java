/*
 * Hosts the app's web UI in a ZenvelixWebView held in a static field, so a recreated activity
 * reuses the same view and page instead of loading again. onCreate resolves layouts and ids by
 * name and turns intent extras into query parameters. It then either builds the view, wiring the
 * JS interface, handlers and user agent and loading the asset page, or moves the existing view
 * into the dummy layout and rebinds it to this instance. Activity results, permission results and
 * back presses go through ActivityWithCallback first and then to the web view, and a network
 * receiver is registered only while the activity is resumed.
 */
package com.zenvelix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvelix.common.JSInterop.JSHandler;
import com.zenvelix.common.util.ActivityWithCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebMainActivity extends ActivityWithCallback implements ZenvelixWebView.Listener {
    private static final String TAG = "WebMainActivity";

    public static String PAGE="app.html";
    public static String TEST_PAGE="testMain.html";
    public static boolean IS_TEST=false;


    private SensorManager mSensorManager;
    private Sensor mOrientation;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private int activityMainId = 0;
    private int activityMainDummyId = 0;
    private int activityMain_webviewId = 0;
    private int activityMain_webviewGroupId = 0;
    private int activityMainDummy_webviewGroupId = 0;


    private JSInterface jsInterface = null;
    /**
     * Handlers are attached only when createWebView or restoreWebview runs, so addJSHandler has to
     * be called before those run for a handler to reach the view.
     */
    private List<JSHandler> jsHandlers = new ArrayList<>();

    /**
     * Last values[0] and values[1] seen; the first event is skipped only if it carries exactly
     * these start values.
     */
    float value_0 = -10000.0f;
    float value_1 = -10000.0f;

    // Orientation codes: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse landscape
    private SensorEventListener mOrientationSensorListener = new SensorEventListener() {
        // Last orientation code reported, starting at -1 so the first matching event always calls
        // updateRotation.
        int orientation = -1;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Identical consecutive readings are ignored; value_0 and value_1 are updated at the
            // end even when no case below matched.
            if (value_0 == event.values[0] && value_1 == event.values[1]) {
                return;
            }
            // Each case needs the other axis to be exactly zero, e.g. values (0, 9.8) give
            // portrait 0 and (9.8, 0) landscape 1, while (3, 9) match no case and leave
            // orientation unchanged.
            if (event.values[1] > 0 && event.values[0] == 0) {
                if (orientation != 0) {
                    updateRotation(0);
                    Log.d("orientation", "portrait  + update");
                }
                orientation = 0;
                Log.d("orientation", "portrait ");
            }
            if (event.values[1] < 0 && event.values[0] == 0) {
                if (orientation != 2) {
                    updateRotation(2);
                    Log.d("orientation", "portrait reverse + update");
                }
                orientation = 2;
                Log.d("orientation", "portrait reverse");
            }
            if (event.values[0] > 0 && event.values[1] == 0) {
                if (orientation != 1) {
                    updateRotation(1);
                    Log.d("orientation", "landscape  + update");
                }
                orientation = 1;
                Log.d("orientation", "landscape");
            }
            if (event.values[0] < 0 && event.values[1] == 0) {
                if (orientation != 3) {
                    updateRotation(3);
                    Log.d("orientation", "landscape  + update");
                }
                orientation = 3;
                Log.d("orientation", "landscape reverse");
            }
            value_0 = event.values[0];
            value_1 = event.values[1];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Maps the orientation code to a short toast; codes outside 0 to 3 show nothing.
     */
    private void updateRotation(int rotation) {
        switch (rotation) {
            case 0:
                Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, "rportrait", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, "rlandscape", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void addJSHandler(JSHandler jsHandler) {
        jsHandlers.add(jsHandler);
    }

    /**
     * Starts the activity with no extras, so the page gets only the lang and reg parameters.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WebMainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Static so the view outlives a single activity instance; onCreate checks it to choose between
     * createWebView and restoreWebview.
     */
    public static ZenvelixWebView mWebView;
    private static ViewGroup webViewParentViewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIdentifier looks names up at run time and returns 0 when a name is absent, so layouts
        // activity_main and activity_main_dummy and ids webview, mainViewGroup and
        // mainViewGroup_dummy must exist in this package.
        activityMainId = this.getResources().getIdentifier("activity_main", "layout", this.getPackageName());
        activityMainDummyId = this.getResources().getIdentifier("activity_main_dummy", "layout", this.getPackageName());
        activityMain_webviewId = this.getResources().getIdentifier("webview", "id", this.getPackageName());
        activityMain_webviewGroupId = this.getResources().getIdentifier("mainViewGroup", "id", this.getPackageName());
        activityMainDummy_webviewGroupId = this.getResources().getIdentifier("mainViewGroup_dummy", "id", this.getPackageName());

        Log.d(TAG,"get Extras:");
        String extraParams = "";
        Log.d(TAG,"" + getIntent().getExtras());
        if (getIntent().getExtras() != null) {
            for(String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG,"Key: " + key + " Value: " + value);
                // Each extra becomes "&key=value" from the value's string form, unencoded, e.g.
                // extras {id=5, mode=x} give "&id=5&mode=x" in key-set order.
                extraParams += "&" + key + "=" + value;
            }
        }

        // Created per instance before either branch, because both attach it to the view.
        jsInterface = new JSInterface(this);

        if(mWebView == null) {
            createWebView(extraParams);
        } else {
            restoreWebview(extraParams);
        }

    }
    protected ZenvelixWebViewClient getWebViewClient() {
        return new ZenvelixWebViewClient(this);
    }

    private void createWebView(String extraParams){
        setContentView(activityMainId);
        // findViewById returns the type of the field it is assigned to, so the layout's webview
        // element must be a ZenvelixWebView.
        mWebView = findViewById(activityMain_webviewId);
        webViewParentViewGroup = findViewById(activityMain_webviewGroupId);

        mWebView.setListener(this, this);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        ZenvelixWebViewClient webViewClient = getWebViewClient();
        mWebView.setWebViewClient(webViewClient);

        // Exposes jsInterface to the page's JavaScript under the global name JSInterface; it is
        // added before loadUrl so the first page already sees it.
        mWebView.addJavascriptInterface(jsInterface, "JSInterface");
        jsInterface.setWebView(mWebView);
        for (JSHandler jsHandler : jsHandlers) {
            jsHandler.add(this, mWebView);
        }

        // These tags let the page detect the Android shell and build type; debug builds also add
        // "zenvelixDebug".
        String ua = mWebView.getSettings().getUserAgentString() + " zenvelixDeviceAndroid zenvelixBuild(" + ZenvelixApplication.instance.getBuildType() + ")";
        mWebView.getSettings().setUserAgentString(ua);

        if(ZenvelixApplication.instance.isDebug()) {

            mWebView.getSettings().setUserAgentString(ua + " zenvelixDebug");
            // setWebContentsDebuggingEnabled exists only from API 19, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        loadHtml(extraParams);

    }

    private void loadHtml(String extraParams) {
        String lang = "?lang=" + Locale.getDefault().getLanguage() + "&reg=" + Locale.getDefault().getCountry();

        if(IS_TEST) {
            lang += "&test=1";
        }
        mWebView.loadUrl(getAppUrl() + lang + extraParams);

    }

    /**
     * Subclasses may override this to load another page; loadHtml appends the query string to
     * whatever it returns.
     */
    protected String getAppUrl() {
        if(IS_TEST) {
            return "file:///android_asset/" + TEST_PAGE;
        }
        return  "file:///android_asset/" + PAGE;

    }

    /**
     * A view can have only one parent. It must be removed from the old group before addView, or
     * addView throws IllegalStateException. The listener and the page's interfaces are bound to
     * this instance, as the earlier one may be gone.
     */
    private void restoreWebview(String extraParams){
        // The page is not reloaded here, so it keeps its state and history across the recreation.
        setContentView(activityMainDummyId);
        webViewParentViewGroup.removeView(mWebView);
        webViewParentViewGroup = findViewById(activityMainDummy_webviewGroupId);
        webViewParentViewGroup.addView(mWebView);
        mWebView.setListener(this, this);
        mWebView.addJavascriptInterface(jsInterface, "JSInterface");
        jsInterface.setWebView(mWebView);
        for (JSHandler jsHandler : jsHandlers) {
            jsHandler.add(this, mWebView);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause; unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.registerReceiver(receiver, intentFilter);
    }

    private void hideMobileDataWarning(){
        mobileDataWarning.setVisibility(View.INVISIBLE);
    }

    private static ImageView mobileDataWarning;
    /**
     * Static, so like mWebView they span activity instances.
     */
    private static boolean loadingStopped = false;
    private static boolean firstTime = true;


    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("airp", "PIC pic");
        // processResult returning true means ActivityWithCallback consumed the result; only
        // results it did not consume reach the web view.
        if (super.processResult(requestCode, resultCode, data)) {
            return;
        }
        mWebView.onActivityResult( requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is PERMISSION_DENIED if any permission was denied, otherwise PERMISSION_GRANTED.
        // An empty grantResults array is not forwarded.
        int result = PackageManager.PERMISSION_GRANTED;
        // e.g. grantResults {GRANTED, DENIED} yield DENIED for the request as a whole.
        for(int i : grantResults) {
            if(i == PackageManager.PERMISSION_DENIED) {
                result = PackageManager.PERMISSION_DENIED;
            }
        }
        if (grantResults.length > 0 && super.processResult(requestCode, result, null)) {
            return;
        }
    }
    /**
     * 	Override of onBackPressed
     * 	It can get out first from webview history before finishing the activity
     */

    @Override
    public void onBackPressed() {

        // mWebView.onBackPressed returning false keeps the activity open; only true lets the
        // default handling finish it.
        if (!mWebView.onBackPressed()) return;
        super.onBackPressed();


    }
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.d(TAG, "On onPageStarted:" + url);
    }
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }
    @Override
    public void onPageFinished(String url) {
        Log.d(TAG, "On onPageFinished:" + url);

        // firstTime is static, so only the first finished page in the process makes the view
        // visible; later loads and later instances leave visibility as it is.
        if(firstTime && !loadingStopped) {
            firstTime = false;
            mWebView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onDownloadRequested(String url,String userAgent, String contentDisposition, long contentLength, String mimetype, String referer) {
        Log.d(TAG, "On Download Requested:" + url + " - " + userAgent);
    }
    @Override
    public void onExternalPageRequest(String url) {
        Log.d(TAG, "On ExternalPageRequest:" + url);

    }
}
