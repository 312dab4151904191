/*
 * Starts the app the way a launcher does and checks what it sets up: the launcher activity is read
 * from the manifest, built inside the real application class, and must load the page with the
 * expected URL and user agent suffix, register every JavaScript handler, create the default
 * Firebase notification channel and log a new push token.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.zenvelix.common.WebMainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app as its host starts it: the manifest's launcher activity inside the application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityLoadsThePageWithEveryHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof NorvaZoApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        // asSubclass throws ClassCastException if the launcher is not a WebMainActivity2, which
        // fails the test before any WebView check.
        WebMainActivity2 activity = (WebMainActivity2) Robolectric.buildActivity(launcher.asSubclass(WebMainActivity2.class), launch).setup().get();

        String url = shadowOf(activity.mWebView).getLastLoadedUrl();
        // \w* lets lang and reg be empty, as in app.html?lang=&reg=.
        assertTrue(url, url.matches("file:///android_asset/app\\.html\\?lang=\\w*&reg=\\w*"));
        assertTrue(activity.mWebView.getSettings().getUserAgentString().endsWith(" zenvelixDeviceAndroid zenvelixBuild(pro)"));
        for (String name : new String[]{"JSInterface", "JSOpenInBrowser", "JSShowNotification", "JSOpenApp", "JSOpenFile",
                "JSGetInfo", "JSGetPicture", "JSSetAlarm", "JSShareInstagram", "JSSavePicture", "JSSavePictureInternal",
                "JSSaveFileInternal", "JSLsInternalFiles", "JSShowDialog", "JSCloseDialog", "JSGetVideo", "JSGetPermissions",
                "JSSendEmail", "JSGenericBluetooth", "JSLoginFacebook", "JSLogoutFacebook", "JSFcm"}) {
            // The first missing name is reported in the failure message.
            assertNotNull(name, shadowOf(activity.mWebView).getJavascriptInterface(name));
        }
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("firebase_channel_default"));
        // Passes only if a DEBUG entry under tag MAIN starting with 'new Token:' was logged during
        // start-up.
        assertTrue(ShadowLog.getLogsForTag("MAIN").stream().anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith("new Token:")));
    }
}
