/*
 * Serializes a feed list as OPML 1.0 into the caller's writer through Android's XmlSerializer: an
 * empty head and one self-closing outline per feed. Each feed's name fills both text and title,
 * and its URL goes in xmlUrl. The writer is not closed here.
 */
package com.obvovia.rss.reader.opml.parser;

import android.util.Xml;

import com.obvovia.rss.reader.rss.domain.RssFeed;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes feeds as an OPML document, one outline per feed.
 */
public class OpmlWriter {

    public void writeDocument(List<RssFeed> feeds, Writer writer) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(writer);
        // A null standalone flag leaves the standalone attribute out of the XML declaration.
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, "opml").attribute(null, "version", "1.0");
        serializer.startTag(null, "head").endTag(null, "head");
        serializer.startTag(null, "body");
        for (RssFeed feed : feeds) {
            serializer.startTag(null, "outline")
                    .attribute(null, "text", feed.getName())
                    .attribute(null, "title", feed.getName())
                    .attribute(null, "type", "rss")
                    .attribute(null, "xmlUrl", feed.getUrl())
                    .endTag(null, "outline");
        }
        // endTag returns the serializer, so the chain closes body and then opml.
        serializer.endTag(null, "body").endTag(null, "opml");
        serializer.endDocument();
    }
}
