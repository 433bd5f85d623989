/*
 * Gives each setting a typed getter and, where the app changes it in code, a setter, with a
 * default for when the key was never written. The prefs helper picks between the given preferences
 * and the default ones, so a caller that already holds a SharedPreferences can pass it in. Setters
 * use apply, which changes the in-memory values at once and writes to disk in the background.
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.news.mma.R;

/**
 * Reads and writes the settings. Every method takes the preferences to use, or null for the
 * default shared preferences. List settings are stored as strings, as the settings screen writes
 * them.
 */
public class PreferenceHandler {

    /**
     * The first three keys are public so that SettingsActivity can tell which setting changed.
     */
    public static final String THEME = "theme";
    public static final String SYNC_FROM = "sync_from";
    public static final String SYNC_FREQUENCY = "sync_frequency";
    private static final String SWIPE_ACTION = "swipe_action";
    private static final String SHOW_IMAGES = "show_images";
    private static final String TITLE_ONLY = "title_only";
    private static final String MARK_ALL_READ_CONFIRM = "mark_all_read_confirm";
    private static final String SHOW_NEXT_FEED = "show_next_feed";
    private static final String SHOW_READ = "show_read";
    private static final String REFRESH = "refresh";
    private static final String APP_VISIBLE = "app_visible";
    private static final String START_WITH_FEED = "start_with_feed";

    /**
     * When prefs is null, context must not be null, because it supplies the default shared
     * preferences.
     */
    private static SharedPreferences prefs(SharedPreferences prefs, Context context) {
        return prefs != null ? prefs : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * -1 never, 1 any network, 2 Wi-Fi only.
     */
    public static int getSyncFromPref(SharedPreferences prefs, Context context) {
        // Integer.parseInt throws NumberFormatException if the stored string is not a number.
        return Integer.parseInt(prefs(prefs, context).getString(SYNC_FROM, "-1"));
    }

    /**
     * In minutes.
     */
    public static int getSyncFrequencyFromPref(SharedPreferences prefs, Context context) {
        return Integer.parseInt(prefs(prefs, context).getString(SYNC_FREQUENCY, "60"));
    }

    public static boolean isAppVisible(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(APP_VISIBLE, false);
    }

    /**
     * MainActivity sets this in onResume and clears it in onPause.
     */
    public static void setAppVisible(SharedPreferences prefs, Context context, boolean visible) {
        prefs(prefs, context).edit().putBoolean(APP_VISIBLE, visible).apply();
    }

    public static String getTheme(SharedPreferences prefs, Context context) {
        // The default comes from a string resource, so this needs a context even when prefs is
        // given.
        return prefs(prefs, context).getString(THEME, context.getString(R.string.theme_default_value));
    }

    public static boolean isShowImagesInListSet(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(SHOW_IMAGES, true);
    }

    public static boolean showTitleOnly(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(TITLE_ONLY, false);
    }

    /**
     * -1 off, 1 delete, 2 mark read.
     */
    public static int getSwipeActionFromPref(SharedPreferences prefs, Context context) {
        return Integer.parseInt(prefs(prefs, context).getString(SWIPE_ACTION, "1"));
    }

    public static boolean isShowReadSet(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(SHOW_READ, true);
    }

    public static void setShowReadInPref(SharedPreferences prefs, Context context, boolean showRead) {
        prefs(prefs, context).edit().putBoolean(SHOW_READ, showRead).apply();
    }

    public static boolean isRefreshSet(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(REFRESH, false);
    }

    /**
     * RssSync clears this at the end of every sync pass.
     */
    public static void setRefreshInPref(SharedPreferences prefs, Context context, boolean refresh) {
        prefs(prefs, context).edit().putBoolean(REFRESH, refresh).apply();
    }

    public static boolean isMarkAllReadConfirmDialogEnabled(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(MARK_ALL_READ_CONFIRM, true);
    }

    public static boolean showNextFeed(SharedPreferences prefs, Context context) {
        return prefs(prefs, context).getBoolean(SHOW_NEXT_FEED, false);
    }

    /**
     * 0 all articles, -1 starred, else a feed id.
     */
    public static long getStartWithFeedPref(SharedPreferences prefs, Context context) {
        // setStartWithFeedPref stores it as a long. MainActivity reads it on a fresh start and
        // writes it each time it shows a list.
        return prefs(prefs, context).getLong(START_WITH_FEED, 0);
    }

    public static void setStartWithFeedPref(SharedPreferences prefs, Context context, long feedId) {
        prefs(prefs, context).edit().putLong(START_WITH_FEED, feedId).apply();
    }
}
