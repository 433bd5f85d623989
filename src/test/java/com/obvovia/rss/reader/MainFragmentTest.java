/*
 * Robolectric tests of the article list fragment inside MainActivity: row rendering, filters,
 * search, opening articles, starring, long-press and swipe actions, mark-all-read, refresh and
 * cache clearing. Each test inserts articles through TestUtil and sets the remembered start feed
 * before launching, so the activity opens on that feed. Tests poll with waitFor because list loads
 * finish asynchronously. Assertions read database columns through TestUtil.column, so every action
 * is checked in storage and not only on screen, and a null title there means the row was deleted.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.MainActivityTest.list;
import static com.obvovia.rss.reader.MainActivityTest.menu;
import static com.obvovia.rss.reader.MainActivityTest.rows;
import static com.obvovia.rss.reader.MainActivityTest.select;
import static com.obvovia.rss.reader.MainActivityTest.text;
import static com.obvovia.rss.reader.TestUtil.column;
import static com.obvovia.rss.reader.TestUtil.context;
import static com.obvovia.rss.reader.TestUtil.insertItem;
import static com.obvovia.rss.reader.TestUtil.serve;
import static com.obvovia.rss.reader.TestUtil.setPref;
import static com.obvovia.rss.reader.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private static MainActivity launch(long feedId, int rows) throws InterruptedException {
        // Start feed 0 shows articles from every feed; a feed's own id limits the list to that
        // feed.
        PreferenceHandler.setStartWithFeedPref(null, context(), feedId);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> rows(list(activity)) == rows);
        return activity;
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(ListView list, int position, int entry) {
        // Calls the long-click listener directly with a null view, then picks the item at index
        // entry from the dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    @Test
    public void rowsShowTitleSnippetDateFeedStarAndImage() throws Exception {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A local HTTP server serves a 40x40 PNG so image loading can complete without the
        // network; it is stopped in finally even when an assertion fails.
        HttpServer server = serve(Map.of("/a.png", png.toByteArray()));
        try {
            long read = insertItem(1, "Read", "Body <script>x()</script><b>text</b>", "2026-12-01 10:05:00", 1, 1);
            ContentValues values = new ContentValues();
            values.put("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
            // The image column is set through the provider's item URI after insertion.
            context().getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(read)), values, null, null);
            insertItem(1, "Unread", "", "2026-11-30 09:00:00", 0, 0);
            MainActivity activity = launch(0, 2);
            ListView list = list(activity);

            Spanned title = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rss_item_title)).getText();
            // The row text joins title and snippet with a dash; the snippet loses the script and
            // its bold tags.
            assertEquals("Read - Body text", title.toString());
            // Bold style covers exactly the title characters 0 to 4, and a read article's title is
            // grey.
            assertEquals(0, title.getSpanStart(title.getSpans(0, 4, StyleSpan.class)[0]));
            assertEquals(4, title.getSpanEnd(title.getSpans(0, 4, StyleSpan.class)[0]));
            assertEquals(Color.GRAY, title.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
            Spanned unread = (Spanned) ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.rss_item_title)).getText();
            // Unread titles use the theme's textTitleColor instead.
            assertEquals(ThemeUtils.getThemeColor(activity, R.attr.textTitleColor),
                    unread.getSpans(0, 6, ForegroundColorSpan.class)[0].getForegroundColor());
            assertEquals("01 Dec, 10:05", text(list, 0, R.id.rss_item_date));
            assertEquals("Feed 1", text(list, 0, R.id.rss_item_feed));
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(R.drawable.starred, shadowOf(((ImageView) row.findViewById(R.id.rss_item_starred)).getDrawable()).getCreatedFromResId());
            // The image view turns visible only after the asynchronous load finishes.
            waitFor(() -> row.findViewById(R.id.rss_item_image).getVisibility() == View.VISIBLE);

            setPref("title_only", true);
            setPref("show_images", false);
            // Relaunching with title_only on and show_images off shows the bare title and hides
            // the image view.
            ListView titleOnly = list(launch(0, 2));
            assertEquals("Read", text(titleOnly, 0, R.id.rss_item_title));
            assertEquals(View.GONE, titleOnly.getAdapter().getView(0, null, titleOnly).findViewById(R.id.rss_item_image).getVisibility());

            // Feed 2 has no articles, so the empty-list view is shown.
            assertEquals(View.VISIBLE, launch(2, 0).findViewById(R.id.empty_list).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showReadTogglesSettingIconTitleAndList() throws Exception {
        insertItem(1, "Read", "", "2026-12-01 10:00:00", 1, 0);
        insertItem(1, "Unread", "", "2026-12-02 10:00:00", 0, 0);
        MainActivity activity = launch(0, 2);
        // One selection turns show-read off: the preference, the menu title and icon change, a
        // toast appears, and the read article drops out of the list.
        select(activity, R.id.menu_show_read);
        MenuItem item = menu(activity).findItem(R.id.menu_show_read);
        assertFalse(PreferenceHandler.isShowReadSet(null, activity));
        assertEquals("Unread articles only", item.getTitle());
        assertEquals(R.drawable.ic_radio_button_off_white_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
        assertEquals("Unread articles only", ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows(list(activity)) == 1);

        select(activity, R.id.menu_show_read);
        // A second selection switches it back on.
        assertEquals(R.drawable.ic_radio_button_on_white_24dp, shadowOf(item.getIcon()).getCreatedFromResId());
        waitFor(() -> rows(list(activity)) == 2);
    }

    @Test
    public void searchFiltersTitleAndDescriptionAndHidesItems() throws Exception {
        insertItem(1, "Alpha", "x", "2026-12-01 10:00:00", 0, 0);
        insertItem(1, "Beta", "has alpha", "2026-12-02 10:00:00", 0, 0);
        insertItem(1, "Gamma", "y", "2026-12-03 10:00:00", 0, 0);
        MainActivity activity = launch(0, 3);
        Menu menu = menu(activity);
        MenuItem search = menu.findItem(R.id.action_search);
        // Expanding search hides the show-read and mark-all-read actions until it collapses.
        search.expandActionView();
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_mark_all_read).isVisible());
        ((SearchView) search.getActionView()).setQuery("alpha", false);
        // The query matches title or description regardless of case, so Alpha and Beta remain;
        // Beta comes first because it is newer, and split strips the snippet appended to its
        // title.
        waitFor(() -> rows(list(activity)) == 2);
        assertEquals("Beta", text(list(activity), 0, R.id.rss_item_title).split(" ")[0]);

        search.collapseActionView();
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible());
    }

    @Test
    public void tapOpensTheArticleAndTheReturnRefreshesListAndCounts() throws Exception {
        insertItem(1, "Older", "", "2026-12-01 10:00:00", 0, 0);
        long newer = insertItem(1, "Newer", "", "2026-12-02 10:00:00", 0, 0);
        MainActivity activity = launch(0, 2);
        ListView list = list(activity);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // The detail screen is started for a result with the article id, its list position and the
        // list's sort clause, so it can page through the same query.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newer, detail.getLongExtra("_id", 0));
        assertEquals(0, detail.getIntExtra("position", -1));
        assertEquals("pub_date DESC, _id ASC LIMIT 500", detail.getStringExtra("sort"));

        // What DetailActivity writes, without the provider's notifications
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("rss.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update rssitem set read = 1, title = 'Read'");
        db.close();
        // Waits for the drawer so its unread counts exist before the result arrives; after the
        // result, both the first feed's count and the list title refresh from the database.
        ListView drawer = activity.findViewById(R.id.left_drawer);
        waitFor(() -> drawer.getAdapter().getCount() == 6);
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, null);
        waitFor(() -> "0".equals(text(drawer, 2, android.R.id.text2)) && text(list, 0, R.id.rss_item_title).startsWith("Read"));
    }

    @Test
    public void starTogglesStarred() throws Exception {
        long id = insertItem(1, "A", "", "2026-12-01 10:00:00", 0, 0);
        ListView list = list(launch(0, 1));
        // Each click on the star writes the column at once, so no wait is needed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rss_item_starred).performClick();
        assertEquals("1", column(id, "starred"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.rss_item_starred).performClick();
        assertEquals("0", column(id, "starred"));
    }

    @Test
    public void longPressMenuMarksAndDeletes() throws Exception {
        long a = insertItem(1, "A", "", "2026-12-01 10:00:00", 0, 0);
        long b = insertItem(1, "B", "", "2026-12-02 10:00:00", 0, 0);
        long c = insertItem(1, "C", "", "2026-12-03 10:00:00", 0, 0);
        long other = insertItem(2, "Other", "", "2026-12-02 10:00:00", 0, 0);
        // Feed 1 lists C, B, A newest first, so position 1 is B.
        MainActivity activity = launch(1, 3);
        ListView list = list(activity);
        // Entry 0 toggles read on the pressed article: the first press marks B read, the second
        // marks it unread again.
        longPress(list, 1, 0);
        assertEquals("1", column(b, "read"));
        waitFor(() -> ((Cursor) list.getItemAtPosition(1)).getInt(((Cursor) list.getItemAtPosition(1)).getColumnIndex("read")) == 1);
        longPress(list, 1, 0);
        assertEquals("0", column(b, "read"));
        // Entry 1 marks the pressed article and those below it read, here B and A, and leaves the
        // newer C and feed 2 alone.
        longPress(list, 1, 1);
        waitFor(() -> "1".equals(column(a, "read")) && "1".equals(column(b, "read")));
        assertEquals("0", column(c, "read"));
        assertEquals("0", column(other, "read"));

        // Entry 2 deletes only the pressed article.
        longPress(list, 0, 2);
        waitFor(() -> rows(list) == 2);
        assertNull(column(c, "title"));
        insertItem(1, "D", "", "2026-12-04 10:00:00", 0, 0);
        waitFor(() -> rows(list) == 3);
        // With D, B, A listed, entry 3 on B deletes B and the older A and keeps D.
        longPress(list, 1, 3);
        waitFor(() -> rows(list) == 1);
        assertEquals("Other", column(other, "title"));

        // Entry 4 deletes every article in the shown feed after confirmation; feed 2 keeps its
        // article.
        longPress(list, 0, 4);
        yes();
        waitFor(() -> rows(list) == 0);
        assertEquals("Other", column(other, "title"));

        long undated = insertItem(1, "Undated", "", null, 0, 0);
        // In the all-feeds list the undated article sorts after Other, since SQLite puts nulls
        // last in descending order; entry 3 on it deletes it without touching Other.
        longPress(list(launch(0, 2)), 1, 3);
        waitFor(() -> column(undated, "title") == null);
        assertEquals("Other", column(other, "title"));
    }

    @Test
    public void markAllReadAsksAndMovesToTheNextFeedWithUnreadArticles() throws Exception {
        long fighting = insertItem(1, "A", "", "2026-12-01 10:00:00", 0, 0);
        insertItem(2, "B", "", "2026-12-01 10:00:00", 1, 0);
        long mania = insertItem(4, "C", "", "2026-12-01 10:00:00", 0, 0);
        setPref("show_next_feed", true);
        MainActivity activity = launch(1, 1);
        // Mark all read asks first, so nothing changes until yes; afterwards the view skips feed
        // 2, whose only article is already read, and moves to feed 4, which also becomes the
        // remembered start feed.
        select(activity, R.id.menu_mark_all_read);
        assertEquals("0", column(fighting, "read"));
        yes();
        waitFor(() -> "MMA Mania".equals(activity.getTitle()));
        assertEquals("1", column(fighting, "read"));
        assertEquals(4, PreferenceHandler.getStartWithFeedPref(null, activity));

        setPref("mark_all_read_confirm", false);
        ListView list = list(activity);
        waitFor(() -> rows(list) == 1);
        // With mark_all_read_confirm off, clicking the view at the last adapter index, past the
        // one article row that rows counts, marks feed 4 read without a dialog; the title stays on
        // feed 4 with no other feed holding unread articles.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        waitFor(() -> "1".equals(column(mania, "read")));
        assertEquals("MMA Mania", activity.getTitle());
    }

    private static void swipe(ListView list) {
        // Sends a down, two moves and an up 100 ms apart along the middle of the first row; the
        // moves carry the drag past the touch slop with no vertical travel, and the release near
        // the right edge is past half the width, so an enabled listener dismisses the row.
        long time = SystemClock.uptimeMillis();
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        float[] xs = {10, 60, 200, list.getWidth() - 5};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, action, xs[i], y, 0));
        }
        // Runs a second of main-thread time so the slide-out and any collapse animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipeDeletesOrMarksReadPerSetting() throws Exception {
        long older = insertItem(1, "Older", "", "2026-12-01 10:00:00", 0, 0);
        long newer = insertItem(1, "Newer", "", "2026-12-02 10:00:00", 0, 0);
        // With swipe_action -1, the swipe leaves the newest article in row 0 unread.
        setPref("swipe_action", "-1");
        ListView list = list(launch(0, 2));
        swipe(list);
        assertEquals("0", column(newer, "read"));

        setPref("swipe_action", "2");
        MainActivity activity = launch(0, 2);
        ListView marking = list(activity);
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A touch-scroll state disables the swipe listener, so the first swipe changes nothing;
        // once the state is back to idle, the same swipe marks the row read under setting 2.
        fragment.onScrollStateChanged(marking, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        swipe(marking);
        assertEquals("0", column(newer, "read"));
        fragment.onScrollStateChanged(marking, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        swipe(marking);
        assertEquals("1", column(newer, "read"));

        setPref("swipe_action", "1");
        ListView deleting = list(launch(0, 2));
        // Setting 1 deletes the swiped newest article and keeps the older one.
        swipe(deleting);
        assertEquals(1, rows(deleting));
        assertNull(column(newer, "title"));
        assertEquals("Older", column(older, "title"));
    }

    @Test
    public void refreshStartsTheSyncAndItsEndStopsTheSpinner() throws Exception {
        MainActivity activity = launch(0, 0);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_container);
        // Refresh starts RssSyncService, shows the spinner and sets the refresh preference.
        select(activity, R.id.actionbar_refresh);
        assertEquals(RssSyncService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(spinner.isRefreshing());
        assertTrue(PreferenceHandler.isRefreshSet(null, activity));

        // The sync's completion broadcast, reporting new articles, stops the spinner and shows a
        // toast.
        activity.sendBroadcast(new Intent(RssSync.NOTIFICATION).putExtra("result", Activity.RESULT_OK).putExtra("new_articles", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinner.isRefreshing());
        assertEquals("New articles", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheEmptiesTheImageCacheAfterYes() throws Exception {
        MainActivity activity = launch(0, 0);
        // Seeds the image memory cache; clearing waits for the confirmation dialog, so the cache
        // is still full until yes.
        ImageLoader.getInstance().getMemoryCache().put("a", Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565));
        select(activity, R.id.menu_clear_cache);
        assertFalse(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        yes();
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
    }
}
