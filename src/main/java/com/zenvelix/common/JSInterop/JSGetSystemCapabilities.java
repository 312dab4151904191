/*
 * Answers the page with its biometric capabilities: both "biometric" and "touchId" when
 * FingerprintActivity.canUseFingerprint allows it for this activity, otherwise an empty array.
 */
package com.zenvelix.common.JSInterop;

import com.zenvelix.common.FingerprintActivity;

import org.json.JSONObject;

public class JSGetSystemCapabilities extends JSHandler {

    public JSGetSystemCapabilities() {

    }

    @Override
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int)obj.get("messageId");

        String canUseFingerprint = FingerprintActivity.canUseFingerprint(activity)? "[\"biometric\", \"touchId\"]":"[]";
        jsCall("App.system.callbackHandler(" + messageId + ", " + canUseFingerprint + ");");
        return null;
    }
}
