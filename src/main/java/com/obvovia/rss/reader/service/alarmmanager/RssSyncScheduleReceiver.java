/*
 * Re-arms the sync alarm whenever this broadcast arrives, passing reschedule as true so it is
 * recreated on every Android version.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RssSyncScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmManagerHelper.setRecurringAlarm(context, true);
    }

}
