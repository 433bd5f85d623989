/*
 * Handles each sync alarm. When the network condition is met and the app is not visible, it starts
 * RssSyncService, and it then always asks AlarmManagerHelper to arm the next alarm.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.service.RssSyncService;

public class RssSyncStartServiceReceiver extends BroadcastReceiver {

    /**
     * Returns false when no ConnectivityManager or no Wi-Fi network info is available.
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // This only checks the Wi-Fi network type; other connections do not count as connected
            // here.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifi != null && wifi.isConnected();
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        int syncFrom = PreferenceHandler.getSyncFromPref(null, context);
        // When syncFrom is 2, a sync needs a connected Wi-Fi network. With any other value, the
        // network state is not checked.
        if (syncFrom != 2 || isWifiConnected(context)) {
            boolean appVisible = PreferenceHandler.isAppVisible(null, context);

            // background sync only runs while the app is not in the foreground
            if (!appVisible) {
                Intent startService = new Intent(context, RssSyncService.class);
                context.startService(startService);
            }
        }

        // Called whether or not the service started. With reschedule false, from M on this arms
        // the next one-shot alarm; below M it returns at once and leaves the repeating alarm
        // running.
        AlarmManagerHelper.setRecurringAlarm(context, false);
    }

}
