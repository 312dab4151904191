/*
 * Runs a biometric prompt through FingerprintActivity.startActivity, using the activity class
 * passed in and the message supplied by the page. It reports {ok:true} for RESULT_OK and
 * {ok:false} for any other result to App.system.callbackHandler under the request's messageId.
 */
package com.zenvelix.common.JSInterop;

import android.app.Activity;

import com.zenvelix.common.FingerprintActivity;

import org.json.JSONObject;

public class JSCheckBiometric extends JSHandler {
    /**
     * The only constructor overwrites this, so the class passed in is the one launched.
     */
    private Class<?> fingerPrintClass = FingerprintActivity.class;

    public  JSCheckBiometric(Class<?> customFingerClass) {
        this.fingerPrintClass = customFingerClass;
    }

    @Override
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int)obj.get("messageId");

        //parse message that is sent from the frontend.
        JSONObject data = obj.getJSONObject("data");
        String biometricMessage = data.getString("message");


        FingerprintActivity.startActivity(activity,  fingerPrintClass, biometricMessage, (res) -> {
            if ((int)res == Activity.RESULT_OK)
                jsCall("App.system.callbackHandler(" + messageId + ", {ok:true});");
            else
                jsCall("App.system.callbackHandler(" + messageId + ", {ok:false});");

            return null;
        });

        return null;
    }
}
