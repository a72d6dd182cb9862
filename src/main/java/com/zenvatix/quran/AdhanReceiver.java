/*
 * Turns two kinds of broadcast into actions. A boot-completed broadcast only re-arms the saved
 * schedule through Scheduler.rearmStored. Any other intent is treated as a fired adhan alarm, and
 * its extras "v", "k", "n" and "t" become the sound, tag, title and time of a high-importance
 * notification. Tapping that notification opens Scheduler.showPi.
 */
package com.zenvatix.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.provider.Settings;

/** Posts the adhan when its alarm fires; re-arms the schedule after a reboot. */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // The boot check runs first because a boot broadcast carries none of the alarm extras read
        // below.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) {
            Scheduler.rearmStored(c);
            return;
        }
        String v = i.getStringExtra("v");
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // A channel's sound is fixed once made, so each voice has its own channel.
        NotificationChannel ch = new NotificationChannel("adhan " + v, "Adhan",
                NotificationManager.IMPORTANCE_HIGH);
        // An empty voice falls back to the system default notification sound, and USAGE_ALARM
        // plays the sound as an alarm.
        ch.setSound(v.isEmpty() ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(v),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        nm.createNotificationChannel(ch);
        // The tag comes from "k" and the id is always 0, so a new alarm with the same tag replaces
        // the earlier notification while different tags stack; "t" defaults to 0 when absent.
        nm.notify(i.getStringExtra("k"), 0, new Notification.Builder(c, ch.getId())
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(i.getStringExtra("n"))
                .setWhen(i.getLongExtra("t", 0)).setShowWhen(true)
                .setAutoCancel(true).setContentIntent(Scheduler.showPi(c)).build());
    }
}
