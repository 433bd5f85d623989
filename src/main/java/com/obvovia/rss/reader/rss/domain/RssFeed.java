/*
 * Holds a feed's id, URL, name and latest article date as read from the database; it has getters
 * only, so an instance never changes once built.
 */
package com.obvovia.rss.reader.rss.domain;

/**
 * One row of the rssfeed table.
 */
public class RssFeed {
    private long id;
    private String url;
    private String name;
    /**
     * Null until a sync stores articles for the feed; RssSync compares new dates with it as
     * strings.
     */
    private String latestPubDate;

    public RssFeed(long id, String url, String name, String latestPubDate) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.latestPubDate = latestPubDate;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getLatestPubDate() {
        return latestPubDate;
    }
}
