/*
 * Checks the article store through the content provider: read marking for the starred set, for all
 * feeds or for one feed, with a date cutoff and a text filter; the per-feed unread counts that
 * follow; and the change notification on the article URI.
 */
package com.obvovia.rss.reader.db;

import static com.obvovia.rss.reader.TestUtil.column;
import static com.obvovia.rss.reader.TestUtil.context;
import static com.obvovia.rss.reader.TestUtil.insertItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssItemDbTest {

    /**
     * Returns each feed row's unread count as text, ordered by _id so that index 0 is feed 1. The
     * assertions expect four feed rows.
     */
    private static List<String> unreadCounts() {
        List<String> counts = new ArrayList<>();
        Cursor cursor = context().getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null, null, null, "_id");
        while (cursor.moveToNext()) {
            counts.add(cursor.getString(cursor.getColumnIndex("unread")));
        }
        cursor.close();
        return counts;
    }

    @Test
    public void updateFeedReadMarksStarredAllOrOneFeedUpToADateAndMatchingAFilter() {
        // Two rows are starred, two match the filter word in the title and one in the description,
        // and two are dated after the cutoff used below. Each call can therefore be told apart by
        // which rows change.
        long starredOld = insertItem(1, "Fight A", "", "2026-12-01 10:00:00", 0, 1);
        long starredNew = insertItem(2, "Fight B", "", "2026-12-03 10:00:00", 0, 1);
        long matching = insertItem(2, "C", "a fight", "2026-12-01 10:00:00", 0, 0);
        long other = insertItem(2, "News D", "", "2026-12-01 10:00:00", 0, 0);
        long feedOne = insertItem(1, "News E", "", "2026-12-03 10:00:00", 0, 0);

        // Feed id -1 marks only starred rows. starredOld is older than the cutoff and matches, so
        // it turns read and gets a read_updated_date, while the unstarred matching row stays
        // unread.
        RssItemDb.updateFeedRead(context(), true, -1, "2026-12-02 00:00:00", "Fight");
        assertEquals("1", column(starredOld, "read"));
        assertNotNull(column(starredOld, "read_updated_date"));
        assertEquals("0", column(matching, "read"));

        // Feed id 0 spans every feed. matching turns read through its description, starredNew is
        // still past the cutoff and other lacks the word, which leaves 1 unread in feed 1 and 2 in
        // feed 2.
        RssItemDb.updateFeedRead(context(), true, 0, "2026-12-02 00:00:00", "fight");
        assertEquals("1", column(matching, "read"));
        assertEquals("0", column(starredNew, "read"));
        assertEquals("0", column(other, "read"));
        assertEquals(List.of("1", "2", "0", "0"), unreadCounts());

        // With a positive id and a null date and filter, all of feed 1 is marked, so feedOne turns
        // read even though it is past the earlier cutoff.
        RssItemDb.updateFeedRead(context(), true, 1, null, null);
        assertEquals("1", column(feedOne, "read"));
        assertEquals(List.of("0", "2", "0", "0"), unreadCounts());
    }

    @Test
    public void aChangeNotifiesTheItemUri() {
        long id = insertItem(1, "A", "", "2026-12-01 10:00:00", 0, 0);
        boolean[] changed = {false};
        // With a null handler, onChange runs on the notifying thread, so the flag is already set
        // when updateRead returns. The one-element array lets the inner class write it.
        context().getContentResolver().registerContentObserver(MyContentProvider.CONTENT_URI_RSS_ITEM, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        RssItemDb.updateRead(context(), id, true);
        assertTrue(changed[0]);
        assertEquals("1", column(id, "read"));
    }
}
