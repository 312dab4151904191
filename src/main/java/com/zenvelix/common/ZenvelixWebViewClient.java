/*
 * Web view client that lets the WebView load every URL itself, passes page start, finish and error
 * events to the listener of the ZenvelixWebView it serves, and answers requests from urlCache when
 * one is set.
 */
package com.zenvelix.common;

import android.graphics.Bitmap;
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
        // false lets the WebView load the URL itself instead of the app handling it.
        return false;
    }

    // The page events go on to the listener that the activity gave the ZenvelixWebView.
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ((ZenvelixWebView) view).listener.onPageStarted(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ((ZenvelixWebView) view).listener.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        ((ZenvelixWebView) view).listener.onPageError(errorCode, description, failingUrl);
    }

    public ZenvelixWebViewClient(ActivityWithCallback activity){
        this.activity=activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // null lets the WebView fetch the resource itself; a cache result is returned unchanged.
        if(urlCache==null)return null;
        return urlCache.load(url);
    }
}
