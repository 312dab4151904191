// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), whose ids come from Google
// Play services and Google's servers: the token is an id made once on this device and kept in
// the application's preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        final String id = token;
        InstanceIdResult result = () -> id;
        // Already complete here; Firebase's task completes later, once the token is fetched.
        return new Task<>(result, null);
    }
}
