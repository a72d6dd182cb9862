/*
 * Drives MainActivity through its own views under Robolectric and checks the results through
 * ShadowAlarmManager and the notification shadows. The shared schedule `two` holds three entries
 * timed from `now`, out of order and with one already past. Save and boot should arm only the two
 * future ones, and "first" should be shown as the next adhan. Each test gets its own activity and
 * alarm shadow from the field initializers.
 */
package com.zenvatix.quran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    long now = System.currentTimeMillis();
    /**
     * Offsets: "later" is at +9,000,000 ms (150 min), "past" at -60,000 ms (one minute ago) and
     * "first" at +6,000,000 ms (100 min), which makes "first" the earliest future entry.
     */
    String two = "[{\"t\":" + (now + 9_000_000) + ",\"n\":\"later\"},{\"t\":" + (now - 60_000)
            + ",\"n\":\"past\"},{\"t\":" + (now + 6_000_000) + ",\"n\":\"first\"}]";
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));

    /**
     * Children are counted from the layout that holds the editor: 1 is Save and 3 is Test.
     */
    void click(int b) {
        ((ViewGroup) a.json.getParent()).getChildAt(b).performClick();
    }

    @Test
    public void showsStored() {
        Scheduler.save(a, two);
        // The activity is rebuilt so that onCreate reads the schedule that was just saved.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.json.getText().toString().contains("later"));
    }

    @Test
    public void saveArmsFutureShowsNextAndBadJsonKeepsThem() {
        a.json.setText(two);
        click(1);
        assertEquals(2, am.getScheduledAlarms().size());
        assertEquals("first " + new SimpleDateFormat("yyyy-MM-dd HH:mm")
                .format(new Date(now + 6_000_000)), a.next.getText().toString());
        // "[{" is malformed, so Save must flag the error and leave both armed alarms in place.
        a.json.setText("[{");
        click(1);
        assertNotNull(a.json.getError());
        assertEquals(2, am.getScheduledAlarms().size());
    }

    ScheduledAlarm test() {
        a.voice.setText("content://v");
        click(3);
        return am.peekNextScheduledAlarm();
    }

    @Test
    public void testArmsOneInTenSeconds() {
        ScheduledAlarm s = test();
        assertEquals(1, am.getScheduledAlarms().size());
        // The 2,000 ms tolerance absorbs the time between setting `now` and the click.
        assertEquals(now + 10_000, s.triggerAtTime, 2_000);
        assertEquals("content://v", shadowOf(s.operation).getSavedIntent().getStringExtra("v"));
    }

    @Test
    public void firedAlarmPostsAdhan() {
        // Firing the alarm sends its PendingIntent as a broadcast, and idling the main looper lets
        // onReceive run before the checks.
        am.fireAlarm(test());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The expected title is whatever Scheduler.test puts in the "n" extra that the receiver
        // uses as the title.
        assertEquals("الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.parse("content://v"), nm.getNotificationChannel(n.getChannelId()).getSound());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootRearmsStored() {
        // The schedule is written straight into the preferences, skipping save, so only the boot
        // broadcast can arm the alarms; commit makes the write finish before the broadcast is
        // sent.
        a.getSharedPreferences(Scheduler.PREFS, 0).edit().putString(Scheduler.KEY, two).commit();
        a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, am.getScheduledAlarms().size());
    }
}
