/*
 * Uses each URI's first path segment as the table name and hands the call to SQLite through one
 * DbHelper created in onCreate. where and whereArgs add an _id condition when the URI ends in an
 * id, so the id path and a caller's selection combine. The rssfeed_unread URI is a query-only view
 * over rssfeed with a computed column. insert, update and delete all call notifyChange, which
 * reaches the loaders through the notification URI set on each query cursor.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.news.mma.BuildConfig;
import com.news.mma.R;

/**
 * The feeds (table rssfeed) and their articles (table rssitem). A path with an id at its end
 * addresses that one row. Every change notifies the article list and the unread counts.
 */
public class MyContentProvider extends ContentProvider {

    private static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".contentprovider";
    public static final Uri CONTENT_URI_RSS_FEED = Uri.parse("content://" + AUTHORITY + "/rssfeed");
    public static final Uri CONTENT_URI_RSS_ITEM = Uri.parse("content://" + AUTHORITY + "/rssitem");
    /**
     * The feeds, each with its number of unread articles in the column "unread".
     */
    public static final Uri CONTENT_URI_RSS_FEED_WITH_UNREAD = Uri.parse("content://" + AUTHORITY + "/rssfeed_unread");

    private DbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first segment is rssfeed, rssitem or rssfeed_unread; the next lines swap the last
        // for rssfeed. On an id path the second segment is the id.
        String table = uri.getPathSegments().get(0);
        // Only the exact URI matches, so the unread view has no form with an id.
        if (uri.equals(CONTENT_URI_RSS_FEED_WITH_UNREAD)) {
            table = "rssfeed";
            // The caller's projection is ignored for this URI. Example: a feed with five articles,
            // two of them read, gets unread 3.
            projection = new String[]{"_id", "url", "name", "latest_pubdate",
                    "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"};
        }
        // The sort order may carry a LIMIT, which SQLite takes after ORDER BY.
        Cursor cursor = mDbHelper.getReadableDatabase().query(table, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // A notify of a table URI also reaches cursors registered on that table's id paths.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An id in the path is ignored here. SQLiteDatabase.insert returns -1 on failure, and that
        // value is appended to the returned URI as it is.
        long id = mDbHelper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean hasId(Uri uri) {
        // Example: .../rssitem has one segment and .../rssitem/42 has two.
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        // Example: rssitem/42 with "read = 0" gives "(_id = ?) AND (read = 0)"; with no selection
        // it gives just "_id = ?".
        return hasId(uri) ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        // The id goes first so that it binds to the "_id = ?" that where puts first. Example:
        // rssitem/42 with args {"x"} gives {"42", "x"}.
        String[] id = new String[]{uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private void notifyChange() {
        // Both URIs are notified on any change to either table.
        getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_ITEM, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DbHelper(Context context) {
            // The database file is rss.db at version 1. It is opened on the first
            // getReadableDatabase or getWritableDatabase call.
            super(context, "rss.db", null, 1);
            mContext = context;
        }

        /**
         * Creates the tables and stores the feeds that the app ships with.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table rssfeed (_id integer primary key autoincrement, url text not null, name text, latest_pubdate text)");
            db.execSQL("create table rssitem (_id integer primary key autoincrement, feed_id integer, feed_name text, "
                    + "title text, link text, description text, content text, image text, pub_date text, "
                    + "read integer default 0, read_updated_date text, starred integer default 0)");
            // onCreate runs only when the database file is first made, so the shipped feeds are
            // inserted once. Names and URLs are paired by index, so feed_urls needs at least as
            // many entries as feed_names. latest_pubdate stays null.
            String[] names = mContext.getResources().getStringArray(R.array.feed_names);
            String[] urls = mContext.getResources().getStringArray(R.array.feed_urls);
            for (int i = 0; i < names.length; i++) {
                ContentValues values = new ContentValues();
                values.put("name", names[i]);
                values.put("url", urls[i]);
                db.insert("rssfeed", null, values);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
