/*
 * Robolectric tests for parts behind the list and detail screens: the cursor wrapper that hides a
 * swiped row, the two HTML filters, and DetailActivity paging over a query passed in its intent.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestUtil.column;
import static com.obvovia.rss.reader.TestUtil.insertItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.news.mma.R;
import com.obvovia.rss.reader.cursor.SwipeToDeleteCursorWrapper;
import com.obvovia.rss.reader.util.HtmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPartsTest {

    @Test
    public void wrapperHidesOneRowAndShiftsTheRest() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (int id = 0; id < 4; id++) {
            cursor.addRow(new Object[]{id});
        }
        // Hides position 1 of ids 0 to 3, so iteration yields 0, 2, 3 and every later position
        // shifts down by one.
        SwipeToDeleteCursorWrapper wrapper = new SwipeToDeleteCursorWrapper(cursor, 1);
        assertEquals(3, wrapper.getCount());
        StringBuilder ids = new StringBuilder();
        while (wrapper.moveToNext()) {
            ids.append(wrapper.getInt(0));
        }
        assertEquals("023", ids.toString());
        assertTrue(wrapper.isAfterLast());
        assertTrue(wrapper.moveToPosition(1));
        assertEquals(2, wrapper.getInt(0));
        // Position 3 is past the reduced count of 3, so the move fails.
        assertFalse(wrapper.moveToPosition(3));
    }

    @Test
    public void htmlUtilsDropImagesAndScriptsAndUnhandledTags() {
        String html = "<p>Hi<img src=\"a.png\"><script>alert(1)</script></p><table><tr><td>A</td><td>B</td></tr></table>";
        String stripped = HtmlUtils.stripTags(html);
        assertEquals("<p>Hi</p><table><tr><td>A</td><td>B</td></tr></table>", stripped);
        // Each dropped table, tr or td tag becomes one space: three before A, two between A and B,
        // three after B, while the renderable p tags survive.
        assertEquals("<p>Hi</p>   A  B   ", HtmlUtils.stripUnhandledTags(stripped));
    }

    @Test
    public void detailShowsTheArticleAtThePositionPagesOnAndMarksBothRead() {
        long older = insertItem(1, "Older", "<b>Old text</b>", "2026-12-01 10:00:00", 0, 0);
        long newer = insertItem(1, "Newer", "New text", "2026-12-02 10:00:00", 0, 0);
        long other = insertItem(2, "Other", "", "2026-12-03 10:00:00", 0, 0);
        // The selection, its arguments and the sort clause, which carries a row limit, go in as
        // extras; in feed 1 sorted newest first, position 1 is the older article.
        Intent intent = new Intent().putExtra("selection", "feed_id = ?").putExtra("selectionArgs", new String[]{"1"})
                .putExtra("sort", "pub_date DESC, _id ASC LIMIT 500").putExtra("position", 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            for (int id : new int[]{R.id.detail_title, R.id.detail_feed, R.id.detail_date, R.id.detail_content}) {
                pages.append(((TextView) pager.getChildAt(i).findViewById(id)).getText()).append('|');
            }
        }
        // The pager builds neighbouring pages too, so the fields of every child page are collected
        // and searched; the content appears as plain text once its bold markup is rendered.
        assertTrue(pages.toString(), pages.toString().contains("Older|Feed 1|2026-12-01 10:00:00|Old text|"));
        assertEquals("1", column(older, "read"));
        assertEquals("0", column(newer, "read"));

        // Paging to the newer article marks it read once the main looper runs; the other feed's
        // article is outside the selection and stays unread.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", column(newer, "read"));
        assertEquals("0", column(other, "read"));
    }
}
