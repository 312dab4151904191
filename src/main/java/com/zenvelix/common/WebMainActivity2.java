/*
 * Shows the app's web UI in a ZenvelixWebView owned by this instance and built fresh on every
 * onCreate. onCreate removes the title bar, resolves layouts and ids by name, reads an optional
 * "id" extra and passes it on to createWebView. createWebView wires the JS interface, handlers and
 * user agent, then loads an asset page chosen by getHome and getExtraParams, which subclasses can
 * override. Activity results, permission results and back presses go through ActivityWithCallback
 * before the web view, and the network receiver is registered only while the activity is resumed.
 */
package com.zenvelix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zenvelix.common.JSInterop.JSHandler;
import com.zenvelix.common.util.ActivityWithCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebMainActivity2 extends ActivityWithCallback implements ZenvelixWebView.Listener {
    /**
     * Same tag as WebMainActivity, so logs from both activities appear under one name.
     */
    private static final String TAG = "WebMainActivity";

    private int activityMainId = 0;
    private int activityMainDummyId = 0;
    private int activityMain_webviewId = 0;
    private int activityMain_webviewGroupId = 0;
    private int activityMainDummy_webviewGroupId = 0;

    private JSInterface jsInterface = null;
    private List<JSHandler> jsHandlers = new ArrayList<>();

    public void addJSHandler(JSHandler jsHandler) {
        jsHandlers.add(jsHandler);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, WebMainActivity2.class);
        context.startActivity(intent);
    }

    /**
     * An instance field, unlike WebMainActivity's static one, so each new activity gets a new view
     * and loads the page again.
     */
    public ZenvelixWebView mWebView;
    private ViewGroup webViewParentViewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which createWebView calls later;
        // called after it, it throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activityMainId = this.getResources().getIdentifier("activity_main", "layout", this.getPackageName());
        activityMainDummyId = this.getResources().getIdentifier("activity_main_dummy", "layout", this.getPackageName());
        activityMain_webviewId = this.getResources().getIdentifier("webview", "id", this.getPackageName());
        activityMain_webviewGroupId = this.getResources().getIdentifier("mainViewGroup", "id", this.getPackageName());
        activityMainDummy_webviewGroupId = this.getResources().getIdentifier("mainViewGroup_dummy", "id", this.getPackageName());

        Log.d(TAG,"get Extras:");
        String extraParams = "";
        Log.d(TAG,"" + getIntent().getExtras());
        String orderId = null;
        if (getIntent().getExtras() != null) {
            for(String key : getIntent().getExtras().keySet()) {
                 // Extras are only logged here; unlike in WebMainActivity they are not added to
                 // the URL.
                 Log.d(TAG,"Key: " + key + " Value: " + getIntent().getExtras().get(key));

            }
            orderId = getIntent().getExtras().getString("id");
        }

        jsInterface = new JSInterface(this);

        Log.d(TAG, "Create webview");
        // With extra id "5" this passes "#AppOrderDetail?id=5", so the URL ends in
        // app.html?lang=en&reg=US#AppOrderDetail?id=5 and the order detail travels in the
        // fragment; without an id, extraParams is empty.
        createWebView( orderId != null ? "#AppOrderDetail?id=" + orderId : extraParams);

    }
    protected ZenvelixWebViewClient getWebViewClient() {
        return new ZenvelixWebViewClient(this);
    }

    private void createWebView(String extraParams){
        setContentView(activityMainId);
        mWebView = findViewById(activityMain_webviewId);
        webViewParentViewGroup = findViewById(activityMain_webviewGroupId);

        mWebView.setListener(this, this);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        ZenvelixWebViewClient webViewClient = getWebViewClient();
        // Transparent, set before the page loads.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(webViewClient);

        mWebView.addJavascriptInterface(jsInterface, "JSInterface");
        jsInterface.setWebView(mWebView);
        for (JSHandler jsHandler : jsHandlers) {
            jsHandler.add(this, mWebView);
        }

        String ua = mWebView.getSettings().getUserAgentString() + " zenvelixDeviceAndroid zenvelixBuild(" + ZenvelixApplication.instance.getBuildType() + ")";
        mWebView.getSettings().setUserAgentString(ua);

        if(ZenvelixApplication.instance.isDebug()) {

            mWebView.getSettings().setUserAgentString(ua + " zenvelixDebug");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        loadHtml(extraParams);

    }

    private void loadHtml(String extraParams) {
        // This logs AppServer.APP_URL, while the URL actually loaded is the asset URL built below
        // and logged after it.
        Log.d(TAG, "Load url:" + AppServer.APP_URL + extraParams);

        String lang = "?lang=" + Locale.getDefault().getLanguage() + "&reg=" + Locale.getDefault().getCountry();
        String home = getHome();
        // The test flag is read from WebMainActivity.IS_TEST and replaces whatever getHome
        // returned.
        if(WebMainActivity.IS_TEST) {
            home = "testMain.html";
        }
        String url = "file:///android_asset/" + home  + getExtraParams(lang) + extraParams;
        Log.d(TAG, "Load url:" + url);


        // For app2.html the window background is also made transparent so what lies behind the
        // page shows through; both branches load the same URL.
        if(home.equals("app2.html")) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl(url);
        }

    }

    /**
     * Hook for subclasses to add query parameters; it receives the "?lang=..&reg=.." string and
     * its result is placed right after the page name, so it must still begin the query.
     */
    protected String getExtraParams(String lang) {
        return lang;
    }

    /**
     * Subclasses override this to load another asset page; returning "app2.html" also makes the
     * window transparent in loadHtml.
     */
    protected String getHome() {
        return "app.html";
    }

    /**
     * Moves the view into the dummy layout's group and, only when extraParams is non-empty, loads
     * AppServer.APP_URL followed by it; otherwise the current page stays.
     */
    private void restoreWebview(String extraParams){
        setContentView(activityMainDummyId);
        webViewParentViewGroup.removeView(mWebView);
        webViewParentViewGroup = findViewById(activityMainDummy_webviewGroupId);
        webViewParentViewGroup.addView(mWebView);
        if(!"".equals(extraParams)) {
            Log.d(TAG, "Reload url:" + AppServer.APP_URL + extraParams);
            mWebView.loadUrl(AppServer.APP_URL + extraParams);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts arrive only while resumed; the two
        // calls must stay balanced.
        registerReceiver();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.registerReceiver(receiver, intentFilter);
    }

    private void hideMobileDataWarning(){
        mobileDataWarning.setVisibility(View.INVISIBLE);
    }

    private ImageView mobileDataWarning;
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
        // processResult returning true means ActivityWithCallback consumed the result, so the web
        // view sees only the rest.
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
        // e.g. grantResults {GRANTED, DENIED} yield DENIED for the whole request.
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

        // false from the view keeps the activity open; true lets the default back handling finish
        // it.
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

        // firstTime is static while mWebView belongs to each instance, so only the first finished
        // page in the process makes a view visible.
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
