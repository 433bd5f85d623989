/*
 * Inflates the preferences screen and listens for changes only between onResume and onPause, so a
 * change made while the screen is paused is not acted on here.
 */
package com.obvovia.rss.reader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.news.mma.R;
import com.obvovia.rss.reader.service.alarmmanager.AlarmManagerHelper;
import com.obvovia.rss.reader.theme.ThemeUtils;

/**
 * The settings that PreferenceHandler reads. A theme change restarts the screen in the new theme,
 * a sync change schedules the background sync anew.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.onActivityCreateSetTheme(this, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on the same SharedPreferences the screen writes to; onPause removes it again.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // key is compared with PreferenceHandler's constants, so those must equal the keys in the
        // preferences XML.
        if (PreferenceHandler.THEME.equals(key)) {
            ThemeUtils.changeToTheme(this);
        } else if (PreferenceHandler.SYNC_FROM.equals(key) || PreferenceHandler.SYNC_FREQUENCY.equals(key)) {
            AlarmManagerHelper.setRecurringAlarm(this, true);
        }
    }
}
