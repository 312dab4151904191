/*
 * Keeps the app subscribed to at most one Firebase Cloud Messaging topic chosen by the page. A
 * login action swaps the current topic for data.topic, while any other action unsubscribes and
 * clears it. No callback is sent back to the page.
 */
package com.zenvelix.common.JSInterop;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class JSFcm extends JSHandler {

    private String currentTopic = null;

    public  JSFcm() {
    }

    @Override
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int)obj.get("messageId");

        JSONObject data = obj.getJSONObject("data");

        String action = data.getString("action");
        if (action.equals("login")) {
            if (currentTopic != null)
                FirebaseMessaging.getInstance().unsubscribeFromTopic(currentTopic);
            currentTopic = data.getString("topic");
            Log.d("JSFcm","Logging to topic:"+currentTopic);
            // A failed subscription is only logged. currentTopic is already set, so a later logout
            // still unsubscribes from it.
            FirebaseMessaging.getInstance().subscribeToTopic(currentTopic).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.d("JSFcm", "could not subscribe to topic");
                }
            });

        } else {
            if (currentTopic != null)
                FirebaseMessaging.getInstance().unsubscribeFromTopic(currentTopic);

            currentTopic = null;
        }

        return null;
    }
}
