package com.obvovia.rss.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.obvovia.rss.reader.db.MyContentProvider;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Articles for the tests, and a wait for what the loaders do on their own threads.
 */
public class TestUtil {

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static long insertItem(long feedId, String title, String description, String pubDate, int read, int starred) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("feed_name", "Feed " + feedId);
        values.put("title", title);
        values.put("link", "http://127.0.0.1/" + title);
        values.put("description", description);
        values.put("pub_date", pubDate);
        values.put("read", read);
        values.put("starred", starred);
        Uri uri = context().getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * A column of the article with that id, or null when it is gone.
     */
    public static String column(long id, String column) {
        Cursor cursor = context().getContentResolver().query(
                Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id)), null, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        cursor.close();
        return value;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
