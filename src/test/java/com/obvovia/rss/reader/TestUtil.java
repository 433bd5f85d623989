/*
 * Builds fixtures for the Robolectric tests on the shared application context: articles are
 * written and read back through the app's content resolver, preferences go through the default
 * shared preferences, and feeds come from a local HTTP server. waitFor lets the test thread wait
 * for work done elsewhere by polling a condition while running the main looper.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Articles, settings and a web server for the tests, and a wait for what the loaders do on their
 * own threads.
 */
public class TestUtil {

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Goes through the provider's insert, so the provider's own insert path runs. Feed 2 gets the
     * name "Feed 2" and each title its own link, and the new id is read from the last segment of
     * the returned URI.
     */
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

    public static void setPref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        // commit writes synchronously, so the next read sees the value. Any value that is not a
        // Boolean is cast to String, so other types throw ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value).commit();
        } else {
            editor.putString(key, (String) value).commit();
        }
    }

    /**
     * Serves each body at its path from 127.0.0.1, in place of the news sites.
     */
    public static HttpServer serve(Map<String, byte[]> bodies) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress. Each body
        // is sent with status 200 and its exact length, and the caller must stop the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, byte[]> body : bodies.entrySet()) {
            server.createContext(body.getKey(), exchange -> {
                exchange.sendResponseHeaders(200, body.getValue().length);
                exchange.getResponseBody().write(body.getValue());
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 10 ms, about two seconds. Each round idles the main looper so
        // queued broadcasts get delivered, and the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
