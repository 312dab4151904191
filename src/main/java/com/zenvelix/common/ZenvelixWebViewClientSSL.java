/*
 * Web view client variant that cancels any load hitting an SSL certificate error, so no page is
 * shown over a connection whose certificate failed.
 */
package com.zenvelix.common;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.zenvelix.common.util.ActivityWithCallback;

public class ZenvelixWebViewClientSSL extends ZenvelixWebViewClient{

    public ZenvelixWebViewClientSSL(ActivityWithCallback activity) {
        super(activity);
    }

    @Override
    public void onReceivedSslError(WebView view,
                                   SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
