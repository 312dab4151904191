/*
 * A WebView that the hosting activity wires up once through setListener. That call turns on
 * JavaScript, forwards download requests to the listener, and answers the page's file input by
 * starting a chooser from that activity. The chooser's result only reaches the page if the
 * activity passes its onActivityResult calls on to this view's onActivityResult. Back presses come
 * through onBackPressed in the same way.
 */
package com.zenvelix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The app's WebView. Its listener hears the page events that ZenvelixWebViewClient passes on and
 * the download requests; the page's file input is answered through onActivityResult.
 */
public class ZenvelixWebView extends WebView {
    /**
     * Request code of the file chooser started for the page's file input.
     */
    public static final int FILE_CHOOSER_CODE = 0x310;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageError(int errorCode, String description, String failingUrl);
        void onPageFinished(String url);
        void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer);
        void onExternalPageRequest(String url);
    }

    Listener listener;
    private Activity activity;
    /**
     * Held from the moment the chooser opens until its result; null when no file input is waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public ZenvelixWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        // The platform's download callback has no referer, so the page's current URL is passed as
        // one. The listener receives contentLength before mimetype, the reverse of the platform's
        // order.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                listener.onDownloadRequested(url, userAgent, contentDisposition, contentLength, mimetype, getUrl()));
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A newer request replaces any callback still waiting here.
                filePathCallback = callback;
                ZenvelixWebView.this.activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_CODE);
                // Returning true tells the WebView the chooser is handled, so this class must call
                // the callback once; onActivityResult does that.
                return true;
            }
        });
    }

    /**
     * Goes back in the history while it can and returns false; returns true when the activity
     * should handle back itself.
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    /**
     * Hands the chosen file (none when cancelled) to the page's file input. Other request codes
     * are left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_CODE || filePathCallback == null) {
            return;
        }
        // A cancelled chooser, or one that returns no Intent or no data URI, gives null, which the
        // page reads as no file chosen.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        // Cleared so that a later result with the same code cannot answer a file input twice.
        filePathCallback = null;
    }
}
