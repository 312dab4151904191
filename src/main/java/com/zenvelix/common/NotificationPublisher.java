/*
 * Receives the alarm broadcast. The notification, its id and its trigger travel as extras under
 * the three keys below, and the scheduling side must use the same keys.
 */
package com.zenvelix.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that JSSetAlarm scheduled, when its alarm fires. Trigger "always" posts
 * it; any other trigger posts it only while none of the app's activities is in the foreground.
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_TRIGGER = "notification-trigger";

    @Override
    public void onReceive(Context context, Intent intent) {
        String trigger = intent.getStringExtra(NOTIFICATION_TRIGGER);
        // A missing trigger is null and counts as not "always", so such an alarm is held back
        // while the app is in the foreground.
        if (!"always".equals(trigger) && ZenvelixLifecycleHandler.isApplicationInForeground()) {
            return;
        }
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id replaces any earlier notification with that id; a missing id extra
        // means 0.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
    }
}
