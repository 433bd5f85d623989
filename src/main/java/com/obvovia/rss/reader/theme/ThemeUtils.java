/*
 * Applies the user's chosen theme to activities and stores the chosen style and color resource IDs
 * in static fields for other code to read. onActivityCreateSetTheme reads the theme preference and
 * picks the default or dark style, in either its preference-screen or app variant, along with
 * matching colors. It then sets the status bar and window background and applies the style. It has
 * to run before the activity inflates its views for setTheme to take effect. changeToTheme
 * restarts an activity with a flag extra so that the theme is applied again.
 */
package com.obvovia.rss.reader.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.obvovia.rss.reader.PreferenceHandler;
import com.news.mma.R;

public class ThemeUtils {

    public static final String INTENT_CHANGE_THEME = "changeTheme";
    /**
     * These fields hold whatever the most recent onActivityCreateSetTheme call chose and are
     * shared across all activities. isDarkTheme and isDefaultTheme read styleId.
     */
    public static int styleId;
    public static int primaryColor;
    public static int primaryColorDark;
    public static int windowBackground;

    public static void changeToTheme(Activity activity) {
        changeToTheme(activity, true);
    }

    public static void changeToTheme(Activity activity, boolean doAnimate) {

        // The same intent is reused, so the restarted activity gets its original extras plus the
        // changeTheme flag.
        activity.finish();
        Intent intent = activity.getIntent();
        intent.putExtra(INTENT_CHANGE_THEME,true);
        activity.startActivity(intent);
        if(!doAnimate) {
            // Zero enter and exit animations make the restart look instantaneous.
            activity.overridePendingTransition(0,0);
        }
    }

    public static int getThemeColor(Activity activity, int id) {

        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so for a color attribute data holds the
        // final color value.
        activity.getTheme().resolveAttribute(id, value, true);
        return value.data;
    }

    public static boolean isDarkTheme() {
        return styleId == R.style.myPreferenceThemeDark || styleId == R.style.myAppThemeDark;
    }

    public static boolean isDefaultTheme() {
        return styleId == R.style.myPreferenceThemeDefault || styleId == R.style.myAppThemeDefault;
    }

    public static void onActivityCreateSetTheme(Activity activity, boolean isPreferenceScreen)
    {

        String currentTheme = PreferenceHandler.getTheme(null, activity);

        if (currentTheme.equals(activity.getString(R.string.theme_default_value))) {
            styleId = isPreferenceScreen ? R.style.myPreferenceThemeDefault : R.style.myAppThemeDefault;
            primaryColor = R.color.primaryColor;
            primaryColorDark = R.color.primaryColorDark;
            windowBackground = R.color.windowBackgroundDefault;
        } else if (currentTheme.equals(activity.getString(R.string.theme_dark_value))) {
            styleId = isPreferenceScreen ? R.style.myPreferenceThemeDark : R.style.myAppThemeDark;
            primaryColor = R.color.primaryColorBlack;
            primaryColorDark = R.color.primaryColorDarkBlack;
            windowBackground = R.color.windowBackgroundDark;
        } else {
            styleId = isPreferenceScreen ? R.style.myPreferenceThemeDefault : R.style.myAppThemeDefault;
            primaryColor = R.color.primaryColor;
            primaryColorDark = R.color.primaryColorDark;
            windowBackground = R.color.windowBackgroundDefault;
        }
        // setStatusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, ThemeUtils.primaryColorDark));
        }
        activity.getWindow().setBackgroundDrawableResource(windowBackground);
        activity.setTheme(styleId);
    }
}
