/*
 * Web view client variant built with a message and continue and cancel labels, which it stores in
 * private fields; its certificate error handling is inherited behaviour.
 */
package com.zenvelix.common;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.zenvelix.common.util.ActivityWithCallback;

public class ZenvelixWebViewClientSSL2 extends ZenvelixWebViewClient{

    /**
     * Private with no getter, so only this class can read these texts.
     */
    private String textMessage, continueMessage,cancelMessage;

    /**
     * Texts are stored as given, with no null check.
     */
    public ZenvelixWebViewClientSSL2(ActivityWithCallback activity, String textMessage, String continueMessage, String cancelMessage) {
        super(activity);
        this.textMessage=textMessage;
        this.continueMessage=continueMessage;
        this.cancelMessage=cancelMessage;
    }

    @Override
    public void onReceivedSslError(WebView view,
                                   final SslErrorHandler handler, SslError error) {
        // Defers to the default WebViewClient handling, which cancels the load, so this behaves
        // like ZenvelixWebViewClientSSL.
        super.onReceivedSslError(view, handler, error);
    }
}
