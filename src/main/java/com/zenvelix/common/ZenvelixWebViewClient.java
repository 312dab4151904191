package com.zenvelix.common;

import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvelix.common.util.ActivityWithCallback;

public class ZenvelixWebViewClient extends WebViewClient {

    private static final String TAG = "ZenvelixWebViewClient";
    protected ActivityWithCallback activity = null;
    public WebCachePreloader urlCache = null;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("Download","downloading url:"+url);
        // Returning false lets the WebView load every URL itself; this override only logs.
        return false;
    }

    public ZenvelixWebViewClient(ActivityWithCallback activity){
        this.activity=activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // With no preloader attached, returning null makes the WebView fetch the request normally.
        if(urlCache==null)return null;
        return urlCache.load(url);
    }
}
