/*
 * Checks the reminder the game arms when it goes to the background, the hour it is set for, and
 * the notifications its alarm posts. leaveAt fixes the time zone and clock, starts the game with
 * three reminder strings and a title, then pauses and stops it and returns the alarm that leaving
 * armed. The tests then fire the alarm's or notification's PendingIntent by hand, as the system
 * would, and inspect the shadows.
 */
package com.ixberen.grandpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class ReminderTest extends GameTestBase {
    /**
     * One week in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604,800,000; the leading 7L keeps the
     * product in long arithmetic.
     */
    private static final long s_week = 7L * 24 * 60 * 60 * 1000;

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Leaves the game at the given time, UTC, and returns the alarm it armed. */
    private ShadowAlarmManager.ScheduledAlarm leaveAt(String time) {
        // This sets the JVM-wide default zone, so every reminder hour is judged in UTC. The
        // setting also stays in force for whatever runs later in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // This sets Robolectric's wall clock, which is the "now" the game reads when it arms the
        // reminder.
        SystemClock.setCurrentTimeMillis(Instant.parse(time).toEpochMilli());
        start().setNotificationStrings(new String[] { "a", "b", "c" }, "Grandpa");
        controller.pause().stop();
        return alarms().getNextScheduledAlarm();
    }

    @Test
    public void leavingArmsAWeeklyReminderWhoseTapReopensTheGame() throws Exception {
        putExpansionFile();
        final ShadowAlarmManager.ScheduledAlarm alarm = leaveAt("2030-03-04T12:34:56Z");
        assertEquals(s_week, alarm.interval);
        // Sending the alarm's PendingIntent runs the receiver; the first reminder shows the first
        // string.
        alarm.operation.send();
        idle();
        final Notification shown = notifications().getNotification(0);
        assertEquals("a", text(shown));

        shown.contentIntent.send();
        // Tapping the notification opens CheckDataActivity. Set up with that intent, it starts the
        // game, whose intent is then passed to start().
        final Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckDataActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(CheckDataActivity.class, launch).setup();
        start(shadowOf(app).getNextStartedActivity());
        // A start from the reminder logs normal=0, while a plain launch logs normal=1.
        assertTrue(log("Flurry").contains("event _start {normal=0}"));
        // Coming back cancels the reminder and what it showed.
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void reminderKeepsTheMinuteAndTheHourWithinNineToTwentyOne() {
        // The minute and second are kept, the hour is clamped into 9 to 21, and a week is added.
        // Leaving at 23:40:10 gives 21:40:10; 05:40:10 gives 09:40:10; 12:40:10 stays as it is.
        assertEquals(Instant.parse("2030-03-04T21:40:10Z").toEpochMilli() + s_week, leaveAt("2030-03-04T23:40:10Z").triggerAtTime);
        assertEquals(Instant.parse("2030-03-05T09:40:10Z").toEpochMilli() + s_week, leaveAt("2030-03-05T05:40:10Z").triggerAtTime);
        assertEquals(Instant.parse("2030-03-06T12:40:10Z").toEpochMilli() + s_week, leaveAt("2030-03-06T12:40:10Z").triggerAtTime);
    }

    @Test
    public void notificationsTakeTheStringsInTurn() {
        final Intent alarm = new Intent(app, MyNotifAlarmReceiver.class)
                .putExtra(MyUtils.s_paramNotificationStrings, new String[] { "a", "b", "c" })
                .putExtra(MyUtils.s_paramNotificationTitle, "Grandpa");
        final MyNotifAlarmReceiver receiver = new MyNotifAlarmReceiver();
        // There are four alarms but only three strings and three notifications: the turn wraps
        // after the last string, and the fourth post replaces one already shown rather than adding
        // another.
        for (int i = 0; i < 4; i++) {
            receiver.onReceive(app, alarm);
        }
        assertEquals("a", text(notifications().getNotification(0)));
        assertEquals("b", text(notifications().getNotification(1)));
        assertEquals("c", text(notifications().getNotification(2)));
        assertEquals(3, notifications().getAllNotifications().size());
        assertEquals("Grandpa", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
