/*
 * Builds notifications that reopen the app's current activity class and posts them.
 * getNotification, also used when scheduling alarms, makes the content intent and ensures a
 * high-importance channel exists on Android O and later. It also resolves the icon by name and
 * attaches an optional raw sound. doCall resolves a sound by name and posts the result at once.
 */
package com.zenvelix.common.JSInterop;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

public class JSShowNotification extends JSHandler {

    @Override
    public String doCall(String data) throws Exception {
        JSONObject o = new JSONObject(data);
        o = o.getJSONObject("data");
        String alarmId = o.getString("alarmId");
        String title = o.getString("title");
        String text = o.getString("text");
        String icon = o.getString("icon");
        String soundName = o.getString("sound");

        // getIdentifier returns 0 when no raw resource has that name, and getNotification then
        // adds no sound.
        Integer soundId = activity.getResources().getIdentifier(soundName.toLowerCase(), "raw", activity.getPackageName());

        Notification n = getNotification(activity, alarmId, title, text, icon, soundId);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each notification posted here replaces the one shown before it.
        notificationManager.notify(34535, n);
        return null;
    }

    static private Uri getSound(Activity activity, Integer soundId) {
        // Builds an android.resource URI from the numeric resource id.
        return Uri.parse("android.resource://" + activity.getPackageName() + "/" + soundId);
    }

    static public Notification getNotification(Activity activity, String alarmId, String title, String text, String icon, Integer soundId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setClass(activity, activity.getClass());
        // Brings an existing instance of the activity forward instead of starting another on top
        // of it.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notifyIntent.putExtra("alarmId", alarmId);

        // Each alarmId has a request code of its own, so every notification keeps its alarmId.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(activity, alarmId.hashCode(),
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification.Builder notificationBuilder = new Notification.Builder(activity);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        String CHANNEL_ID = "setAlarmNotification3";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

            // The channel is created only when missing, so its name (the title of the first
            // notification), sound and vibration keep the values from that first call.
            if (channel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(CHANNEL_ID, title, importance);

                if (soundId != null && soundId > 0) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    channel.setSound(getSound(activity, soundId), audioAttributes);
                }

                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mNotificationManager.createNotificationChannel(channel);
            }

            notificationBuilder.setChannelId(CHANNEL_ID); // Channel ID
        }

        // Icon names are matched in lower case against drawable resources.
        notificationBuilder.setSmallIcon(activity.getResources().getIdentifier(icon.toLowerCase(), "drawable", activity.getPackageName()));

        notificationBuilder.setContentIntent(notificationPendingIntent);
        Notification n = notificationBuilder.build();

        if (soundId != null && soundId > 0) {
            // Below Android O no channel is used, so the sound is also set on the notification
            // itself.
            n.sound = getSound(activity, soundId);
        }

        // The notification is dismissed when the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        return n;
    }
}
