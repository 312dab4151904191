/*
 * Keeps the activity it was built with, and the ZenvelixWebView given later through setWebView,
 * which stays null until then.
 */
package com.zenvelix.common;

import com.zenvelix.common.util.ActivityWithCallback;

/**
 * The object the activities register in the page as "JSInterface".
 */
public class JSInterface {
    private ActivityWithCallback activity;
    private ZenvelixWebView webView;

    public JSInterface(ActivityWithCallback activity) {
        this.activity = activity;
    }

    public void setWebView(ZenvelixWebView webView) {
        this.webView = webView;
    }
}
