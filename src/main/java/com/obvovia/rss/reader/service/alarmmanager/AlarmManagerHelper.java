/*
 * Arms the periodic feed-sync alarm, which broadcasts to RssSyncStartServiceReceiver, using the
 * sync settings stored in preferences. Below Android M a single repeating alarm is set. From M on,
 * a one-shot exact alarm is set each time, and the receiver calls back here after each firing to
 * arm the next one.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.obvovia.rss.reader.PreferenceHandler;

public class AlarmManagerHelper {

    /**
     * Cancels the previous alarm first, except below M without reschedule, where the repeating
     * alarm is left as it is. It schedules a new one only when syncFrom is not -1 and the
     * frequency is positive.
     */
    public static void setRecurringAlarm(Context context, boolean reschedule) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !reschedule) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, RssSyncStartServiceReceiver.class);
        // Request code 0 with the same explicit intent always yields the same PendingIntent, so
        // cancel removes any alarm set by an earlier call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        int syncFrom = PreferenceHandler.getSyncFromPref(null, context);
        int syncFrequency = PreferenceHandler.getSyncFrequencyFromPref(null, context);

        if (syncFrom != -1 && syncFrequency > 0 && alarmManager != null) {

            // The frequency is in minutes. For example, 15 becomes 15 × 60 × 1000 = 900000 ms.
            int recurringTimeMillis = syncFrequency * 60 * 1000;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if(reschedule) {
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + recurringTimeMillis, recurringTimeMillis, pendingIntent);
                }
            }
            else {
                long triggerTime = SystemClock.elapsedRealtime() + recurringTimeMillis;
                // An exact alarm that may fire during Doze, but it does not repeat, so it relies
                // on the receiver calling back with reschedule false.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            }
        }
    }

}
