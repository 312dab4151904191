/*
 * Covers the messaging side of the app. JSFcm login calls switch the subscribed topic so that only
 * the latest one remains, and logout leaves no topic at all. A message intent delivered to
 * ZenvelixFirebaseMessagingService must become a posted notification with the message's title and
 * text, and tapping it must open MainActivity.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JSFcm's topics and a push message reaching ZenvelixFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @Test
    public void loginMovesToTheNewTopicAndLogoutLeavesIt() {
        MainActivity main = Page.start();
        Page.call(main, "JSFcm", "{action: 'login', topic: 'a'}");
        Page.call(main, "JSFcm", "{action: 'login', topic: 'b'}");
        // Logging in to b after a must leave only b, so the handler drops the earlier topic rather
        // than adding to it.
        assertEquals(Set.of("b"), FirebaseMessaging.getInstance().getSubscribedTopics());
        Page.call(main, "JSFcm", "{action: 'logout'}");
        assertEquals(Set.of(), FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    @Test
    public void aPushMessageIsPostedAndOpensMainActivity() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/b").putExtra("title", "Hello").putExtra("text", "A new plan");
        // The service is created and then started with the message intent, using flags 0 and
        // startId 1.
        Robolectric.buildService(ZenvelixFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The test expects this notification under id 0.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Hello", shadowOf(posted).getContentTitle());
        assertEquals("A new plan", shadowOf(posted).getContentText());
        // The target is read from the PendingIntent's saved intent, which must name MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
