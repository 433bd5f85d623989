/*
 * Runs the sync service against feeds served locally, then checks the articles it stores and the
 * broadcasts it sends; a second test checks the receivers that schedule and start it. sync blocks
 * until two NOTIFICATION broadcasts arrive. items reads the rows back as pipe-joined lines, so one
 * assert compares a whole row. Feed rows 1 to 4 already exist with names, and the tests change
 * only their URLs.
 */
package com.obvovia.rss.reader.service;

import static com.obvovia.rss.reader.TestUtil.context;
import static com.obvovia.rss.reader.TestUtil.serve;
import static com.obvovia.rss.reader.TestUtil.setPref;
import static com.obvovia.rss.reader.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncScheduleReceiver;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncStartServiceReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RssSyncTest {

    /**
     * Holds one RSS item with description, content:encoded, pubDate and a jpeg enclosure, and one
     * with no date or content whose description holds an image with a relative src.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>T</title>"
            + "<item><title>First</title><link>http://127.0.0.1/first</link><description>Short</description>"
            + "<content:encoded><![CDATA[<p>Long</p>]]></content:encoded><pubDate>Tue, 01 Dec 2026 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/first.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>Second</title><link>http://127.0.0.1/second</link>"
            + "<description><![CDATA[<img src=\"/second.png\"> Text]]></description></item></channel></rss>";
    /**
     * Holds one Atom entry with summary, published and media:thumbnail in place of the RSS fields.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<entry><title>Entry</title><link rel=\"alternate\" href=\"http://127.0.0.1/entry\"/><summary>Sum</summary>"
            + "<published>2026-12-02T10:00:00Z</published><media:thumbnail url=\"http://127.0.0.1/entry.jpg\"/></entry></feed>";

    private static void setUrl(long feedId, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        context().getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(feedId)), values, null, null);
    }

    /**
     * The stored articles, a line each: feed, title, description, content, image and date.
     */
    private static List<String> items() {
        List<String> rows = new ArrayList<>();
        // Sorts by feed_id, then title. With feeds 2, 3 and 4 holding two, one and two articles,
        // the rows run First, Second, Entry, First, Second.
        Cursor cursor = context().getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM,
                new String[]{"feed_name", "title", "description", "content", "image", "pub_date"}, null, null, "feed_id, title");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                // A null column appends the text "null", and the expectations for content rely on
                // it.
                row.append('|').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private static List<Intent> sync(List<Intent> broadcasts) throws InterruptedException {
        int before = broadcasts.size();
        // startCommand starts a fresh service instance. Its broadcasts reach the receiver only as
        // the main looper runs, so waitFor polls, and the returned view holds only this run's two
        // broadcasts.
        Robolectric.buildService(RssSyncService.class).create().startCommand(0, 1);
        waitFor(() -> broadcasts.size() == before + 2);
        return broadcasts.subList(before, before + 2);
    }

    @Test
    public void syncStoresNewArticlesOnceAndSkipsAFailingFeed() throws Exception {
        HttpServer server = serve(Map.of("/rss", RSS.getBytes(StandardCharsets.UTF_8), "/atom", ATOM.getBytes(StandardCharsets.UTF_8)));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // This path has no server context, so the server answers 404 and feed 1 fails. Feeds 2 and
        // 4 share the RSS body, and feed 3 gets the Atom one.
        setUrl(1, base + "/missing");
        setUrl(2, base + "/rss");
        setUrl(3, base + "/atom");
        setUrl(4, base + "/rss");
        List<Intent> broadcasts = new ArrayList<>();
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(RssSync.NOTIFICATION));
        // The refresh flag is set first, so the later assertion shows that the sync clears it.
        PreferenceHandler.setRefreshInPref(null, context(), true);
        try {
            List<Intent> first = sync(broadcasts);
            // The first broadcast's result is compared with a fixed code. RESULT_OK is -1, so the
            // default of 0 cannot pass by accident.
            assertEquals(11, first.get(0).getIntExtra("result", 0));
            assertEquals(Activity.RESULT_OK, first.get(1).getIntExtra("result", 0));
            assertTrue(first.get(1).getBooleanExtra("new_articles", false));
            assertFalse(PreferenceHandler.isRefreshSet(null, context()));

            List<String> items = items();
            assertEquals(5, items.size());
            // Dates are formatted through RssItemDb.sdf from the UTC instant, so the expectation
            // follows that formatter's pattern and zone. Content comes from the CDATA and the
            // image from the enclosure.
            assertEquals("MMA Junkie|First|Short|<p>Long</p>|http://127.0.0.1/first.jpg|"
                    + RssItemDb.sdf.format(Date.from(Instant.parse("2026-12-01T10:00:00Z"))), items.get(0));
            // With no content the column is null, and the image is the description's img src, kept
            // relative. The item has no pubDate, so only the first character of its stored date is
            // checked.
            assertTrue(items.get(1).startsWith("MMA Junkie|Second|<img src=\"/second.png\"> Text|null|/second.png|2"));
            // The Atom summary becomes the description and media:thumbnail becomes the image.
            assertEquals("Sherdog|Entry|Sum|null|http://127.0.0.1/entry.jpg|"
                    + RssItemDb.sdf.format(Date.from(Instant.parse("2026-12-02T10:00:00Z"))), items.get(2));
            // Feed 4 keeps its own copy of the article that feed 2 also stores.
            assertTrue(items.get(3).startsWith("MMA Mania|First|"));

            // A second run over the same bodies reports no new articles and changes no row. The
            // default of true makes a missing extra fail.
            assertFalse(sync(broadcasts).get(1).getBooleanExtra("new_articles", true));
            assertEquals(items, items());
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theAlarmStartsTheSyncOnlyWhenTheAppIsHidden() {
        AlarmManager alarms = context().getSystemService(AlarmManager.class);
        // With no sync_from preference the boot broadcast schedules no alarm; with "1" it sets
        // one.
        new RssSyncScheduleReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        setPref("sync_from", "1");
        new RssSyncScheduleReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // While the app is marked visible, the start receiver starts no service.
        PreferenceHandler.setAppVisible(null, context(), true);
        new RssSyncStartServiceReceiver().onReceive(context(), new Intent());
        assertNull(shadowOf(context()).getNextStartedService());
        PreferenceHandler.setAppVisible(null, context(), false);
        new RssSyncStartServiceReceiver().onReceive(context(), new Intent());
        assertEquals(RssSyncService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());

        setPref("sync_from", "2");
        // With sync_from "2" and Wi-Fi reported disconnected, no service starts.
        // getNextStartedService already took the earlier intent off Robolectric's queue, so this
        // null reflects only this call.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        new RssSyncStartServiceReceiver().onReceive(context(), new Intent());
        assertNull(shadowOf(context()).getNextStartedService());

        // SDK_INT is lowered through reflection so the receivers run under API 22. The test then
        // only checks that an alarm is still scheduled.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        new RssSyncScheduleReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        new RssSyncStartServiceReceiver().onReceive(context(), new Intent());
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
