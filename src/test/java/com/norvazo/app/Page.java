/*
 * Robolectric helpers that drive the app the way its page does. start builds MainActivity up to
 * resumed, handler pulls a named JavaScript interface out of the shadow WebView, and call sends it
 * a message, runs the main looper, then reads the last script the WebView evaluated as the reply.
 * Reading an answer before idle has run can miss a reply the handler posted to the looper.
 */
package com.norvazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.zenvelix.common.WebMainActivity2;
import com.zenvelix.common.JSInterop.JSHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * Drives the app as its page does: a handler registered in the WebView is called with
 * {messageId, data}, and the answer is the script that the handler ran last.
 */
final class Page {
    /** A 1x1 PNG, as the page sends images and as a camera would take one. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private Page() {
    }

    /** Gives the shadow camera the front camera that the camera screens open. */
    static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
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
        // data is pasted in as script text, so callers pass an object literal such as {name:
        // 'clip'}.
        handler(activity, name).call("{messageId: 7, data: " + data + "}");
        idle();
        return answer(activity);
    }

    static String answer(WebMainActivity2 activity) {
        return shadowOf(activity.mWebView).getLastEvaluatedJavascript();
    }
}
