/*
 * Exercises the page's JSSetAlarm call against Robolectric's alarm and notification shadows, with
 * MainActivity built and resumed for each test. Alarms are grouped by alarmId, and a new call for
 * a group replaces that group's earlier alarms. A fired alarm's PendingIntent reaches
 * NotificationPublisher, and a tapped notification reopens MainActivity, which tells the page the
 * group's id. Page.idle follows every step that queues work, before anything is asserted.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** JSSetAlarm's groups of alarms, NotificationPublisher posting them, and a tap on one. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Two alarms in the group 'water', at times 1000 and 2000, with the same title.
     */
    private static final String TWO_ALARMS = "{alarmId: 'water', alarms: ["
            + "{icon: 'ic_stat_notification', title: 'Drink', text: 'A glass', time: 1000},"
            + "{icon: 'ic_stat_notification', title: 'Drink', text: 'Another', time: 2000}]}";

    /**
     * setup() creates, starts and resumes the activity, so each test begins with the app in the
     * foreground.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);

    /**
     * Fires every alarm still scheduled, then lets the queued work run so that posted
     * notifications can be counted.
     */
    private void fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        Page.idle();
    }

    @Test
    public void aGroupOfTwoAlarmsPostsItsNotificationsWhenTheyFire() {
        Page.call(activity, "JSSetAlarm", TWO_ALARMS);
        // One scheduled alarm for each entry in the group.
        assertEquals(2, alarms.getScheduledAlarms().size());
        fireAll();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Both alarms fire, yet exactly one notification must be left in the manager afterwards.
        assertEquals(1, posted.size());
        assertEquals("Drink", shadowOf(posted.get(0)).getContentTitle());
        // The icon named in the page's JSON must resolve to the app's drawable of that name.
        assertEquals(R.drawable.ic_stat_notification, posted.get(0).getSmallIcon().getResId());
    }

    @Test
    public void sendingAGroupAgainCancelsItsEarlierAlarms() {
        Page.call(activity, "JSSetAlarm", TWO_ALARMS);
        // The second call for 'water' cancels both earlier alarms and schedules its single one, so
        // one remains, not three.
        Page.call(activity, "JSSetAlarm", "{alarmId: 'water', alarms: [{icon: 'ic_stat_notification', title: 'Once', text: 'x', time: 500}]}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // An empty list cancels the group and schedules nothing.
        Page.call(activity, "JSSetAlarm", "{alarmId: 'water', alarms: []}");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aBackgroundAlarmPostsOnlyOnceTheAppIsStoppedAndItsTapTellsThePageItsOwnGroup() throws Exception {
        Page.call(activity, "JSSetAlarm", "{alarmId: 'walk', notificationTrigger: 'background', alarms: ["
                + "{icon: 'ic_stat_notification', title: 'Walk', text: 'Now', time: 1000}]}");
        // Kept so it can be sent by hand twice, once before and once after the app goes to the
        // background.
        PendingIntent alarm = alarms.getScheduledAlarms().get(0).operation;
        // A second group scheduled later, so the tap must carry its own group's id and not the
        // last one set.
        Page.call(activity, "JSSetAlarm", "{alarmId: 'night-shift', alarms: ["
                + "{icon: 'ic_stat_notification', title: 'Night', text: 'Later', time: 9000}]}");
        alarm.send();
        Page.idle();
        // While the activity is resumed, NotificationPublisher's foreground check holds back the
        // 'background' alarm, so nothing is posted.
        assertEquals(0, shadowOf(notifications).size());

        // Pausing drops the resumed count to 0, so the same alarm sent again is posted.
        controller.pause().stop();
        alarm.send();
        Page.idle();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivering the tap's Intent to the running activity and bringing that activity back to
        // the front is what makes it answer the page.
        controller.newIntent(tap).restart().resume();
        Page.idle();
        // The failure message shows the whole answer when 'walk' is missing from it.
        assertTrue(Page.answer(activity), Page.answer(activity).contains("App.system.notificationArrived({id:'walk'})"));
    }

    @Test
    public void repeatingAlarmsGetTheirIntervalAndAnUnknownRepetitionSchedulesNothing() {
        Page.call(activity, "JSSetAlarm", "{alarmId: 'weekly', repeatingType: 'week', alarms: ["
                + "{icon: 'ic_stat_notification', title: 'Plan', text: 'Sunday', time: 1000}]}");
        // 'week' repeats every seven times AlarmManager.INTERVAL_DAY.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval);
        Page.call(activity, "JSSetAlarm", "{alarmId: 'weekly', repeatingType: 'year', alarms: ["
                + "{icon: 'ic_stat_notification', title: 'Plan', text: 'Sunday', time: 1000}]}");
        // An unknown repetition still cancels the group's weekly alarm but schedules none, leaving
        // zero.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theTappedAlarmsIdIsEscapedForThePage() {
        // The id contains a quote, and a literal backslash followed by n.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("alarmId", "it's\\n"));
        Page.idle();
        // In the answer the quote becomes \' and the backslash is doubled, so the id reads
        // it\'s\\n inside the page's single-quoted string.
        assertEquals("App.system.notificationArrived({id:'it\\'s\\\\n'})", Page.answer(activity));
    }
}
