package com.norvazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvelix.common.WebMainActivity2;
import com.zenvelix.common.JSInterop.JSHandler;

import org.robolectric.Robolectric;

/**
 * Drives the app as its page does: a handler registered in the WebView is called with
 * {messageId, data}, and the answer is the script that the handler ran last.
 */
final class Page {
    private Page() {
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSHandler handler(WebMainActivity2 activity, String name) {
        return (JSHandler) shadowOf(activity.mWebView).getJavascriptInterface(name);
    }

    /** Calls the handler with messageId 7 and returns what it ran in the page. */
    static String call(WebMainActivity2 activity, String name, String data) {
        handler(activity, name).call("{messageId: 7, data: " + data + "}");
        idle();
        return answer(activity);
    }

    static String answer(WebMainActivity2 activity) {
        return shadowOf(activity.mWebView).getLastEvaluatedJavascript();
    }
}
