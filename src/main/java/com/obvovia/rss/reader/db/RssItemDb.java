/*
 * Marks articles read or unread through the provider, either one by id or many by a built
 * selection, and stamps each change with the current time in the shared date form.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RssItemDb {

    /**
     * The form of pub_date and read_updated_date. Other threads format with a clone of it.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public static void updateRead(Context context, long id, boolean read) {
        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id));
        // The id path makes the provider add "_id = ?", so only that row changes.
        context.getContentResolver().update(uri, readValues(read), null, null);
    }

    /**
     * feedId -1 marks the starred items, 0 all items, else the items of that feed. A pubDate limits
     * it to items published up to then, a filter to items whose title or description contains it.
     */
    public static void updateFeedRead(Context context, boolean read, long feedId, String pubDate, String filter) {
        List<String> args = new ArrayList<>();
        // "1 = 1" lets every later clause begin with " and". Example: feed 5 with a pubDate p and
        // filter "x" gives "feed_id = ? and pub_date <= ? and (description like ? or title like
        // ?)" with args 5, p, "%x%", "%x%".
        String selection = "1 = 1";
        if (feedId == -1) {
            selection = "starred = 1";
        } else if (feedId != 0) {
            selection = "feed_id = ?";
            args.add(String.valueOf(feedId));
        }
        if (pubDate != null) {
            selection += " and pub_date <= ?";
            args.add(pubDate);
        }
        if (filter != null) {
            selection += " and (description like ? or title like ?)";
            // A % or _ inside the filter also acts as a LIKE wildcard.
            args.add("%" + filter + "%");
            args.add("%" + filter + "%");
        }
        context.getContentResolver().update(MyContentProvider.CONTENT_URI_RSS_ITEM, readValues(read), selection,
                args.toArray(new String[args.size()]));
    }

    private static ContentValues readValues(boolean read) {
        ContentValues values = new ContentValues();
        values.put("read", read ? 1 : 0);
        // A clone per call, because SimpleDateFormat keeps state while it formats.
        values.put("read_updated_date", ((SimpleDateFormat) sdf.clone()).format(new Date()));
        return values;
    }
}
