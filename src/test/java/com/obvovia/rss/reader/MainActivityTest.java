package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.ListView;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsStartFeedAndDrawer() throws Exception {
        ContentValues item = new ContentValues();
        item.put("feed_id", 1);
        item.put("title", "A");
        item.put("pub_date", "2026-12-01 10:00:00");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, item);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < 50 && drawer.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("All articles", activity.getTitle());
        assertEquals(6, drawer.getAdapter().getCount());
    }
}
