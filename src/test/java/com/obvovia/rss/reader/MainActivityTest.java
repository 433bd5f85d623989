/*
 * Robolectric tests for the main screen's start feed, navigation drawer, settings screen and OPML
 * export. Its static helpers, which MainFragmentTest reuses, reach the article list, count article
 * rows, render one row and drive the toolbar menu.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestUtil.context;
import static com.obvovia.rss.reader.TestUtil.insertItem;
import static com.obvovia.rss.reader.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.news.mma.R;
import com.obvovia.rss.reader.theme.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The article list belongs to the fragment hosted in content_frame.
     */
    static ListView list(MainActivity activity) {
        return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    static int rows(ListView list) {
        // Footer views count in getCount, so subtracting them leaves only article rows.
        return list.getCount() - list.getFooterViewsCount();
    }

    static String text(ListView list, int position, int viewId) {
        // Builds a fresh row view from the adapter with no convertView, so it reads what the
        // adapter binds without depending on on-screen children.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    static Menu menu(MainActivity activity) {
        // Runs main-thread work queued within the next 100 ms before reading the toolbar's menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    static void select(MainActivity activity, int id) {
        // Routes the item through onMenuItemSelected, as the options panel would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id));
    }

    @Test
    public void launchShowsStartFeedAndDrawer() throws Exception {
        insertItem(1, "Unread", "", "2026-12-01 10:00:00", 0, 0);
        insertItem(1, "Starred", "", "2026-12-02 10:00:00", 1, 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.style.myAppThemeDefault, ThemeUtils.styleId);
        assertEquals("All articles", activity.getTitle());
        // The list fills asynchronously, so the test polls until both inserted articles appear.
        waitFor(() -> rows(list(activity)) == 2);

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Six entries: All articles, Starred, then the feeds; the first feed shows an unread count
        // of 1 because its starred article is already read.
        waitFor(() -> drawer.getAdapter().getCount() == 6);
        assertEquals("All articles", text(drawer, 0, android.R.id.text1));
        assertEquals("Starred", text(drawer, 1, android.R.id.text1));
        assertEquals("MMA Fighting", text(drawer, 2, android.R.id.text1));
        assertEquals("1", text(drawer, 2, android.R.id.text2));

        drawer.performItemClick(null, 1, drawer.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Starred", activity.getTitle());
        waitFor(() -> rows(list(activity)) == 1);
        // Choosing Starred is remembered as start feed -1, so a new MainActivity opens on Starred.
        assertEquals(-1, PreferenceHandler.getStartWithFeedPref(null, activity));
        assertEquals("Starred", Robolectric.setupActivity(MainActivity.class).getTitle());
    }

    @Test
    public void settingsStoreEverySettingAndAThemeChangeRestartsTheScreens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        for (String key : new String[]{"theme", "sync_from", "sync_frequency", "swipe_action", "show_images", "title_only",
                "mark_all_read_confirm", "show_next_feed"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("swipe_action")).setValue("2");
        // The ListPreference string value is read back as an int.
        assertEquals(2, PreferenceHandler.getSwipeActionFromPref(null, settings));
        ((ListPreference) settings.findPreference("sync_from")).setValue("1");
        // Changing sync_from leaves an alarm scheduled with AlarmManager.
        assertNotNull(shadowOf(context().getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        ((ListPreference) settings.findPreference("theme")).setValue("dark");
        // A theme change finishes SettingsActivity and starts a replacement; building that
        // replacement applies the dark preference style, recorded in the static
        // ThemeUtils.styleId.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        Robolectric.buildActivity(SettingsActivity.class, restart).setup();
        assertEquals(R.style.myPreferenceThemeDark, ThemeUtils.styleId);

        // Pausing and resuming MainActivity makes it notice the new theme, finish, and start
        // itself again with the dark app style.
        main.onPause();
        main.onResume();
        assertTrue(main.isFinishing());
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(R.style.myAppThemeDark, ThemeUtils.styleId);
        assertFalse(dark.isFinishing());
    }

    @Test
    public void exportWritesOpmlAndOffersItToShare() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        File file = new File(Environment.getExternalStorageDirectory(), "MMANewsFeeds.opml");
        // With storage unmounted, export only shows a toast and writes no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, R.id.menu_export);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(activity, R.id.menu_export);
        // Export finishes asynchronously; the chooser it starts wraps a share intent whose stream
        // is a content URI for the exported file.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.news.mma.paid.provider/external/MMANewsFeeds.opml",
                share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String opml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Splitting on the outline tag gives one more piece than there are occurrences, so four
        // feed outlines are expected.
        assertEquals(4, opml.split("<outline ").length - 1);
        assertTrue(opml.contains("<outline text=\"Sherdog\" title=\"Sherdog\" type=\"rss\" xmlUrl=\"https://www.sherdog.com/rss/news.xml\""));
    }
}
