/*
 * Sets up the inherited web-view activity as a bridge between page script and native features. The
 * constructor registers the JavaScript handlers, passing the custom camera and recorder activities
 * to the picture and video handlers. onCreate sets up the Facebook SDK before the parent's
 * onCreate, creates the notification channel, logs the Firebase instance token and hooks the login
 * handler's callback into a callback manager. onNewIntent passes notification arrivals to the
 * page. onActivityResult gives each result to the callback manager before the parent.
 */
package com.norvazo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenvelix.common.ZenvelixWebViewClient;
import com.zenvelix.common.ZenvelixWebViewClientSSL2;
import com.zenvelix.common.JSInterop.JSCloseDialog;
import com.zenvelix.common.JSInterop.JSFcm;
import com.zenvelix.common.JSInterop.JSGenericBluetooth;
import com.zenvelix.common.JSInterop.JSGetInfo;
import com.zenvelix.common.JSInterop.JSGetPermissions;
import com.zenvelix.common.JSInterop.JSGetPicture;
import com.zenvelix.common.JSInterop.JSGetVideo;
import com.zenvelix.common.JSInterop.JSHandler;
import com.zenvelix.common.JSInterop.JSLoginFacebook;
import com.zenvelix.common.JSInterop.JSLogoutFacebook;
import com.zenvelix.common.JSInterop.JSLsInternalFiles;
import com.zenvelix.common.JSInterop.JSOpenApp;
import com.zenvelix.common.JSInterop.JSOpenFile;
import com.zenvelix.common.JSInterop.JSOpenInBrowser;
import com.zenvelix.common.JSInterop.JSSaveFileInternal;
import com.zenvelix.common.JSInterop.JSSavePicture;
import com.zenvelix.common.JSInterop.JSSavePictureInternal;
import com.zenvelix.common.JSInterop.JSSendEmail;
import com.zenvelix.common.JSInterop.JSSetAlarm;
import com.zenvelix.common.JSInterop.JSShareInstagram;
import com.zenvelix.common.JSInterop.JSShowDialog;
import com.zenvelix.common.JSInterop.JSShowNotification;
import com.zenvelix.common.WebMainActivity2;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;

public class MainActivity extends WebMainActivity2 {
    private CallbackManager callbackManager;
    private JSLoginFacebook loginFacebook;
    
    /**
     * The handlers are added while the object is built, so all of them are registered before the
     * parent's onCreate runs.
     */
    public MainActivity() {
        super();
        addJSHandler(new JSOpenInBrowser());
        addJSHandler(new JSShowNotification());
        addJSHandler(new JSOpenApp());
        addJSHandler(new JSOpenFile());
        addJSHandler(new JSGetInfo());
        addJSHandler(new JSGetPicture(CustomCameraActivity.class));
        addJSHandler(new JSSetAlarm());
        addJSHandler(new JSShareInstagram());
        addJSHandler(new JSSavePicture());
        addJSHandler(new JSSavePictureInternal());
        addJSHandler(new JSSaveFileInternal());
    	addJSHandler(new JSLsInternalFiles());
        addJSHandler(new JSShowDialog());
        addJSHandler(new JSCloseDialog());
        addJSHandler(new JSGetVideo(CustomRecorderActivity.class));
        addJSHandler(new JSGetPermissions());
        addJSHandler(new JSSendEmail());
        addJSHandler(new JSGenericBluetooth());
        // loginFacebook is kept in a field because onCreate needs its callback.
        loginFacebook = new JSLoginFacebook();
        addJSHandler(loginFacebook);
        addJSHandler(new JSLogoutFacebook());
        addJSHandler(new JSFcm());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK gets its application id and is initialized before super.onCreate, so it is ready
        // before the parent's setup runs.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        
        // Same channel id as ZenvelixFirebaseMessagingService, but at IMPORTANCE_LOW. Whichever
        // creates it first fixes its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);

            NotificationChannel channel = new NotificationChannel("firebase_channel_default",
                    "firebase_channel_default",
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }

        // The token is only logged here; it is neither stored nor sent anywhere.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    // On failure the exception is logged and the listener returns without a token.
                    if (!task.isSuccessful()) {
                        Log.w("MAIN", "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                     String token = task.getResult().getToken();
                     Log.d("MAIN", "new Token:" + token);
                });

        // onActivityResult uses this field, so it must be set here before any result can arrive.
        callbackManager = CallbackManager.Factory.create();
        // Facebook login results reach loginFacebook's callback through this manager, which
        // onActivityResult feeds.
        LoginManager.getInstance().registerCallback(callbackManager, loginFacebook.getCallback());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // The bundle is null when the intent has no extras, for example the one built by
        // ZenvelixFirebaseMessagingService. Without "alarmId", the id is "".
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Escape the id so it stays inside the JS string literal
            String alarmId = bundle.getString("alarmId","")
                    .replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes are doubled before the quote and line-break escapes, so the backslashes
            // those add are not doubled again; an id a'b is sent as
            // App.system.notificationArrived({id:'a\'b'}).
            JSHandler.jsCall(mWebView, "App.system.notificationArrived({id:'"+alarmId+"'})");
        }
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its requestCode, goes first to the Facebook manager and then to
        // the parent.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected ZenvelixWebViewClient getWebViewClient() {
        // Each call builds a new client, passing three string resources to its constructor.
        return new ZenvelixWebViewClientSSL2(this,
                getString(R.string.ssl_error_text),
                getString(R.string.ssl_error_continue),
                getString(R.string.ssl_error_cancel));
    }

}
