/*
 * Turns one rssfeed row into an RssFeed.
 */
package com.obvovia.rss.reader.db;

import android.database.Cursor;

import com.obvovia.rss.reader.rss.domain.RssFeed;

public class RssFeedDb {

    /**
     * Reads the feed at the cursor's current row.
     */
    public static RssFeed cursorToRssFeed(Cursor cursor) {
        // Needs the columns _id, url, name and latest_pubdate, which both a null projection on
        // rssfeed and the unread view give.
        return new RssFeed(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("latest_pubdate")));
    }
}
