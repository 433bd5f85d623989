/*
 * Runs one blocking pass over all feeds. It copies the feed rows into memory, then for each feed
 * downloads the XML and turns each item or entry into ContentValues keyed by rssitem column names.
 * It inserts those not already stored. parse drives an XmlPullParser, with readElement filling the
 * current item and finish adding defaults at its end tag. A feed that fails to download or parse
 * is logged and skipped, so the rest still sync.
 */
package com.obvovia.rss.reader.service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches every feed, parses its RSS 2.0 items or Atom entries and stores the articles that are
 * new. It broadcasts NOTIFICATION with "result" 11 when it starts and Activity.RESULT_OK with
 * "new_articles" when it ends.
 */
public class RssSync {

    public static final String NOTIFICATION = "com.obvovia.rss.reader.service.RssSync.NOTIFICATION";
    /**
     * Captures in group 1 the src value of an img tag, in double or single quotes, ignoring case.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * RFC 822 dates as RSS pubDate uses, then ISO 8601 with a zone offset as Atom uses; parseDate
     * tries them in this order.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private final Context mContext;
    /**
     * A per-instance clone, because SimpleDateFormat keeps state while it works. Parsed dates are
     * rewritten in this form, so every stored pub_date compares correctly as a string.
     */
    private final SimpleDateFormat mSdf = (SimpleDateFormat) RssItemDb.sdf.clone();

    public RssSync(Context context) {
        mContext = context;
    }

    public void sync() {
        broadcast(11, false);
        // The rows are copied and the cursor closed before any network work, so no cursor stays
        // open during downloads.
        List<RssFeed> feeds = new ArrayList<>();
        Cursor cursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null, null, null, null);
        while (cursor.moveToNext()) {
            feeds.add(RssFeedDb.cursorToRssFeed(cursor));
        }
        cursor.close();

        boolean newArticles = false;
        for (RssFeed feed : feeds) {
            try {
                // |= keeps the result true once any feed has added an article.
                newArticles |= syncFeed(feed);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                Log.w("RssSync", "Skipping " + feed.getUrl(), e);
            }
        }
        // Cleared after every pass, whether or not some feeds failed.
        PreferenceHandler.setRefreshInPref(null, mContext, false);
        broadcast(Activity.RESULT_OK, newArticles);
    }

    private void broadcast(int result, boolean newArticles) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        // Every broadcast carries both extras; in the start broadcast new_articles is false.
        intent.putExtra("new_articles", newArticles);
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns whether the feed had articles that were not stored yet.
     */
    private boolean syncFeed(RssFeed feed) throws IOException, XmlPullParserException {
        List<ContentValues> items;
        HttpURLConnection connection = (HttpURLConnection) new URL(feed.getUrl()).openConnection();
        // Both limits are 15 seconds, so a stalled server holds up a feed for at most that long
        // per wait.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The stream is closed before the connection is disconnected, and both also happen when
        // parsing fails.
        try (InputStream in = connection.getInputStream()) {
            items = parse(in);
        } finally {
            connection.disconnect();
        }

        // Starts from the stored latest date and keeps the greatest pub_date among the inserted
        // items; the string comparison works because every pub_date is in the sdf form.
        String latest = feed.getLatestPubDate();
        boolean added = false;
        for (ContentValues item : items) {
            if (isStored(feed.getId(), item)) {
                continue;
            }
            item.put("feed_id", feed.getId());
            item.put("feed_name", feed.getName());
            // New articles start unread and unstarred.
            item.put("read", 0);
            item.put("starred", 0);
            // Each insert makes the provider notify the article and unread URIs, so open lists
            // update item by item.
            mContext.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, item);
            added = true;
            String pubDate = item.getAsString("pub_date");
            // pubDate is never null here, because finish always sets it.
            if (latest == null || pubDate.compareTo(latest) > 0) {
                latest = pubDate;
            }
        }
        // The feed row is updated only when something was inserted.
        if (added) {
            ContentValues values = new ContentValues();
            values.put("latest_pubdate", latest);
            mContext.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED,
                    String.valueOf(feed.getId())), values, null, null);
        }
        return added;
    }

    /**
     * An article is stored when the feed has one with the same link, or, lacking a link, the same
     * title.
     */
    private boolean isStored(long feedId, ContentValues item) {
        String link = item.getAsString("link");
        String selection = link != null ? "feed_id = ? and link = ?" : "feed_id = ? and link is null and title = ?";
        // String.valueOf keeps the argument from being null when the title is missing too.
        String[] args = {String.valueOf(feedId), link != null ? link : String.valueOf(item.getAsString("title"))};
        Cursor cursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, new String[]{"_id"},
                selection, args, null);
        // Only the count matters, so the query fetches just _id.
        boolean stored = cursor.getCount() > 0;
        cursor.close();
        return stored;
    }

    private List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        // nextText inside readElement moves the parser to that element's end tag, so the loop's
        // next event comes after it.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // The event type is tested before name.equals, so TEXT events, whose name is null,
            // never reach it. Elements outside an item or entry, such as the channel's own title,
            // are skipped because item is null then.
            if (event == XmlPullParser.END_TAG && item != null && (name.equals("item") || name.equals("entry"))) {
                finish(item);
                items.add(item);
                item = null;
            } else if (event == XmlPullParser.START_TAG && (name.equals("item") || name.equals("entry"))) {
                item = new ContentValues();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                // The parser splits off namespace prefixes such as content: and media:
                readElement(parser, parser.getPrefix() == null ? name : parser.getPrefix() + ":" + name, item);
            }
        }
        return items;
    }

    private void readElement(XmlPullParser parser, String name, ContentValues item) throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
                // nextText reads the element's text and leaves the parser on its end tag.
                item.put("title", parser.nextText());
                break;
            case "link":
                // Atom names the link in href; only its alternate (or unnamed) link is the article
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                if (href == null) {
                    // An RSS link holds the URL as its text. A later link element overwrites an
                    // earlier one.
                    item.put("link", parser.nextText().trim());
                } else if (rel == null || rel.equals("alternate")) {
                    item.put("link", href);
                }
                break;
            case "description":
            case "summary":
                // Atom summary and RSS description share one column; content:encoded and Atom
                // content share another.
                item.put("description", parser.nextText());
                break;
            case "content:encoded":
            case "content":
                item.put("content", parser.nextText());
                break;
            case "pubDate":
            case "published":
            case "updated":
                String date = parseDate(parser.nextText().trim());
                // The first date that parses wins, so in Atom whichever of published or updated
                // comes first is kept. A date in neither form is dropped, and finish supplies one
                // if none is left.
                if (date != null && !item.containsKey("pub_date")) {
                    item.put("pub_date", date);
                }
                break;
            case "enclosure":
                String type = parser.getAttributeValue(null, "type");
                // Only enclosures whose MIME type starts with image count, so audio and video
                // enclosures are ignored.
                if (type != null && type.startsWith("image")) {
                    putImage(item, parser.getAttributeValue(null, "url"));
                }
                break;
            case "media:content":
            case "media:thumbnail":
                putImage(item, parser.getAttributeValue(null, "url"));
                break;
        }
    }

    private static void putImage(ContentValues item, String url) {
        // The first image found is kept, and later candidates never replace it.
        if (url != null && !item.containsKey("image")) {
            item.put("image", url);
        }
    }

    /**
     * Falls back on the first image of the description or content, and on now for the date.
     */
    private void finish(ContentValues item) {
        // The description is searched before the content, and an image from the item's own
        // elements beats both, since putImage keeps the first.
        for (String column : new String[]{"description", "content"}) {
            String html = item.getAsString(column);
            Matcher matcher = IMG_SRC.matcher(html != null ? html : "");
            if (matcher.find()) {
                putImage(item, matcher.group(1));
            }
        }
        if (!item.containsKey("pub_date")) {
            // An item with no usable date gets the time of this sync, which keeps pub_date
            // non-null for syncFeed.
            item.put("pub_date", mSdf.format(new Date()));
        }
    }

    private String parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                // Parses in the given form and rewrites the result in mSdf's form and the default
                // time zone; for example, a date with zone +0000 is stored as local time. A
                // ParseException moves on to the next form, and null means neither form matched.
                return mSdf.format(new SimpleDateFormat(format, Locale.ENGLISH).parse(text));
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
