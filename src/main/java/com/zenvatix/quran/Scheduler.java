package com.zenvatix.quran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scheduler {
    /**
     * Preferences file name and key under which the schedule is kept as a JSON array string; save
     * writes it and stored reads it.
     */
    static final String PREFS = "alaa";
    static final String KEY = "entries";

    /**
     * Builds the alarm request code from whole seconds, wrapped below 2,000,000,000 so it fits in
     * an int; for example 1,700,000,000,500 ms gives 1,700,000,000. Two triggers in the same
     * second get the same code, so the later PendingIntent replaces the earlier one.
     */
    static int code(long triggerMs) {
        return (int) ((triggerMs / 1000L) % 2_000_000_000L);
    }

    static PendingIntent alarmPi(Context c, long trigger, String key,
                                 String name, String voice) {
        Intent i = new Intent(c, AdhanReceiver.class);
        i.setAction("com.zenvatix.quran.ADHAN");
        i.putExtra("t", trigger);
        i.putExtra("k", key);
        i.putExtra("n", name);
        i.putExtra("v", voice);
        // FLAG_UPDATE_CURRENT refreshes the extras on an existing match. cancelAll finds an armed
        // alarm by rebuilding it with the same trigger, which gives the same code and action.
        return PendingIntent.getBroadcast(c, code(trigger), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the app screen from the alarm clock info. */
    static PendingIntent showPi(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 7, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Rebuilds each old entry's PendingIntent from its stored fields so that AlarmManager can
     * cancel it. A null list, or an element that is not an object, is skipped.
     */
    static void cancelAll(Context c, JSONArray old) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (old == null) return;
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o == null) continue;
            am.cancel(alarmPi(c, o.optLong("t"), o.optString("k"),
                    o.optString("n"), o.optString("v")));
        }
    }

    static JSONArray stored(Context c) {
        try {
            // An unparsable stored string yields an empty array instead of an exception.
            return new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    /** Cancel old, then arm new. Returns count armed, or -1 on bad JSON. */
    static synchronized int save(Context c, String json) {
        JSONArray list;
        try { list = new JSONArray(json); } catch (Exception e) { return -1; }
        // Must run before the new list is written, because stored(c) reads the previous schedule
        // from the same key.
        cancelAll(c, stored(c));
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, list.toString()).apply();
        return arm(c, list);
    }

    static int arm(Context c, JSONArray list) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        int n = 0;
        // Arms at most 400 alarms. Triggers at or before now are skipped and do not count toward
        // the limit.
        int limit = 400;
        for (int i = 0; i < list.length() && n < limit; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            long t = o.optLong("t");
            if (t <= now) continue;
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, showPi(c)),
                    alarmPi(c, t, o.optString("k"), o.optString("n"), o.optString("v")));
            n++;
        }
        return n;
    }

    /** Re-arm the stored schedule. */
    static void rearmStored(Context c) {
        arm(c, stored(c));
    }

    /** Schedule one test adhan after the given number of seconds. */
    static void test(Context c, int seconds, String voice) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
        // overflow int.
        long t = System.currentTimeMillis() + seconds * 1000L;
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, showPi(c)),
                alarmPi(c, t, "dh", "الظهر", voice));
    }

    /** "name|epochMs" of the next scheduled adhan, or "" */
    static String nextInfo(Context c) {
        JSONArray arr = stored(c);
        long now = System.currentTimeMillis();
        long best = Long.MAX_VALUE; String name = "";
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            long t = o.optLong("t");
            // The strict less-than keeps the earlier array entry when two entries share a time.
            if (t > now && t < best) { best = t; name = o.optString("n"); }
        }
        // Returns "" when no stored entry lies in the future.
        return best == Long.MAX_VALUE ? "" : name + "|" + best;
    }
}
