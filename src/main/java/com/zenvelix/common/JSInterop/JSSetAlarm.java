/*
 * Schedules a group of notifications as broadcast alarms to NotificationPublisher and records the
 * group's alarm request codes in SharedPreferences. doCall parses the request and builds each
 * Notification with JSShowNotification.getNotification. It then cancels the codes saved for the
 * same group and picks new codes above those held by every other group. Finally it hands the list
 * to scheduleNotifications. "AppAlarmSets" lists the group keys, and each group key maps to its
 * codes as strings, so a later call can find and cancel them.
 */
package com.zenvelix.common.JSInterop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvelix.common.NotificationPublisher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSSetAlarm extends JSHandler {
    /**
     * Raw resource id given to getNotification as the sound; null means the notifications get no
     * custom sound.
     */
    public Integer sound = null;

    public JSSetAlarm() {

    }

    public JSSetAlarm(int soundId) {
        sound = soundId;
    }

    @Override
    public String doCall(String data) throws Exception {
        List<NotificationHolder> notifications = new ArrayList<>();
        JSONObject o = new JSONObject(data);
        // The payload is either an object with settings and an "alarms" array, or a bare array
        // that uses group "appAlarm" and the defaults above: not precise, not repeating, trigger
        // "always".
        Object d = o.get("data");
        String alarmId = null;
        String repeating = null;
        boolean precise = false;
        String notificationTrigger = "always";
        JSONArray notificationsData = null;

        if (d instanceof  JSONObject) {
            JSONObject jsonObject = (JSONObject)d;
            alarmId = jsonObject.getString("alarmId");
            precise = jsonObject.optBoolean("isPrecise", false);
            repeating = jsonObject.optString("repeatingType", null);
            notificationTrigger = jsonObject.optString("notificationTrigger", "always");

            if (alarmId == null) {
                alarmId = "appAlarm";
            }
            notificationsData = jsonObject.getJSONArray("alarms");
        }
        else if (d instanceof JSONArray) {
            notificationsData = (JSONArray) d;
            alarmId = "appAlarm";
        }

        // Group key for this call's codes, so calls with the same alarmId replace each other's
        // alarms.
        String alarmSetPref = "AppAlarm_" + alarmId;

        for (int i = 0; i < notificationsData.length(); i++) {
            JSONObject notificationData = notificationsData.getJSONObject(i);
            String icon = notificationData.getString("icon");
            String title = notificationData.getString("title");
            String text = notificationData.getString("text");
            // Delay in milliseconds from now, read as a long.
            long timeMs = notificationData.getLong("time");

            // All notifications are built before anything is cancelled, so a malformed entry
            // throws here and leaves the group's earlier alarms in place.
            NotificationHolder holder = new NotificationHolder();
            holder.notification = JSShowNotification.getNotification(activity, alarmId, title, text, icon, sound);
            holder.delay = timeMs;
            notifications.add(holder);
        }

        SharedPreferences prefs = activity.getSharedPreferences("GLO_internal_settings", Context.MODE_PRIVATE);
        Set<String> oldCodes = prefs.getStringSet(alarmSetPref, new HashSet<String>());
        // Cancels the alarms this group set last time before new ones are scheduled.
        cancelCurrentNotifications(oldCodes);

        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> alarmsSet = new HashSet<>(prefs.getStringSet("AppAlarmSets", new HashSet<String>()));
        int maxNum = 0;

        // Finds the highest code held by any other group, skipping this group so its cancelled
        // codes can be reused. Example: another group {"2","3"} and this group {"5"} give maxNum
        // 3, start 4 and first new code 5.
        for (String s: alarmsSet) {
            Set<String> groupCodes = prefs.getStringSet(s, new HashSet<String>());
            if (!s.equals(alarmSetPref)) {
                for (String code: groupCodes) {
                    maxNum = Math.max(maxNum, Integer.parseInt(code));
                }
            }
        }

        Set<String> numbers = scheduleNotifications(notifications, precise, repeating, notificationTrigger, maxNum + 1);
        Log.d("ALARM", "setting alarm: " + alarmSetPref + " " + numbers + "; precise:" + precise + "; mode:" + notificationTrigger);

        // A group that scheduled nothing leaves the group list, though its key is still written
        // below with an empty set.
        if (numbers.size() == 0) {
            alarmsSet.remove(alarmSetPref);
        }
        else {
            alarmsSet.add(alarmSetPref);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("AppAlarmSets", alarmsSet);
        editor.putStringSet(alarmSetPref, numbers);
        editor.apply();

        return null;
    }

    /**
     * Pending intents match on request code and on the intent filter, which ignores extras, so a
     * bare intent to NotificationPublisher finds the alarm that carried a notification. Each code
     * must parse as an int.
     */
    private void cancelCurrentNotifications(Set<String> alarmsNumbers) {
        if (alarmsNumbers.size() > 0) {
            Log.d("ALARM", "removing alarms: " + alarmsNumbers);

            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            Intent notifyIntent = new Intent(activity, NotificationPublisher.class);

            for (String s: alarmsNumbers) {
                int alarmIdentifier = Integer.parseInt(s);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, alarmIdentifier, notifyIntent, 0);
                alarmManager.cancel(pendingIntent);
            }
        }
    }

    /**
     * Sets one alarm per notification and returns their request codes, which run upward from
     * startAlarmNumber + 1 in list order. precise gives an exact one-shot alarm and ignores
     * repeating. Otherwise a null repeating gives an inexact one-shot alarm, and "day", "week",
     * "hour" or "minute" give a repeating one.
     */
    private Set<String> scheduleNotifications(List<NotificationHolder> notifications, boolean precise, String repeating, String notificationTrigger, int startAlarmNumber) {
        Set<String> numbers = new HashSet<>();

        for (int i = 0; i < notifications.size(); i++) {
            int notificationId = startAlarmNumber + 1 + i;
            NotificationHolder holder = notifications.get(i);
            Notification notification = holder.notification;
            long delay = holder.delay;

            Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
            // Same notification id that JSShowNotification passes to notify.
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 34535);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TRIGGER, notificationTrigger);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with this
            // code, so a reused code carries the new notification.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d("ALARM", "setting alarm in " + delay + " ms");
            // RTC_WAKEUP takes wall-clock time, so the delay becomes an absolute time; a delay of
            // 60000 fires one minute from now and wakes the device.
            long futureWallInMillis = System.currentTimeMillis() + delay;
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

            if (precise) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureWallInMillis, pendingIntent);
            }
            else {
                if (repeating == null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, futureWallInMillis, pendingIntent);
                }
                else {
                    Long duration = null;

                    if (repeating.equals("day")) {
                        duration = AlarmManager.INTERVAL_DAY;
                    }
                    else if (repeating.equals("week")) {
                        duration = AlarmManager.INTERVAL_DAY * 7;
                    }
                    else if (repeating.equals("hour")) {
                        duration = AlarmManager.INTERVAL_HOUR;
                    }
                    else if (repeating.equals("minute")) {
                        // One minute: 3,600,000 / 60 = 60,000 ms.
                        duration = AlarmManager.INTERVAL_HOUR / 60;
                    }

                    if (duration != null) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, futureWallInMillis, duration, pendingIntent);
                    }
                    else {
                        // No alarm is set for an unknown repeatingType, but the code is still
                        // added to the returned set below.
                        Log.e("JS", "Bad repeatingType setting alarm");
                    }
                }
            }

            numbers.add(notificationId + "");
        }

        return numbers;
    }

    /**
     * Pairs a built notification with its delay in milliseconds.
     */
    class NotificationHolder {
        Notification notification;
        long delay = 0;
    }
}
