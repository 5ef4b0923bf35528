/*
 * Fetches a feed and turns each rss/channel/item element into an RssMessage. parse opens a fresh
 * stream through BaseFeedParser, registers android.sax listeners on the item path, then runs a SAX
 * reader over the stream. Listeners share one current-message slot: the item start fills it, the
 * child text listeners set fields on it, and the item end appends it to the result list. Any
 * failure surfaces as a RuntimeException.
 */
package com.miretra.mea2.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads the items of an RSS 2.0 feed (rss/channel/item) with android.sax. Only the title, link,
 * description and pubDate of each item are read.
 */
public class AndroidSaxFeedParser extends BaseFeedParser {

    public AndroidSaxFeedParser(String feedUrl) {
        super(feedUrl);
    }

    @Override
    public List<RssMessage> parse() {
        final List<RssMessage> messages = new ArrayList<RssMessage>();
        // A one-element array serves as a mutable slot, because the anonymous listeners can only
        // capture final locals but must replace the current message at each item.
        final RssMessage[] currentMessage = new RssMessage[1];

        RootElement root = new RootElement("rss");
        // Only items directly under rss/channel are matched; elements anywhere else, including
        // channel-level title and link, fire no listener.
        Element item = root.getChild("channel").getChild("item");
        item.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each item starts a new message, so fields from one item never carry over to the
                // next.
                currentMessage[0] = new RssMessage();
            }
        });
        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Child text listeners fire before their parent's end, so the message is complete
                // when it is added; a missing child leaves that field null.
                messages.add(currentMessage[0]);
            }
        });
        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // RssMessage trims the title and turns the link into a URL, or null if it is
                // malformed.
                currentMessage[0].setTitle(body);
            }
        });
        item.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentMessage[0].setLink(body);
            }
        });
        item.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentMessage[0].setDescription(body);
            }
        });
        item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The pubDate text is stored as is; the Date is set only for RFC 822 text.
                currentMessage[0].setDate(body);
            }
        });

        // Each call opens a new connection, so every parse downloads the feed again.
        InputStream in = getInputStream();
        try {
            // The platform's SAX parser, namespace aware as android.sax matches local names.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(root.getContentHandler());
            reader.parse(new InputSource(in));
            in.close();
        } catch (Exception e) {
            // Any I/O, configuration or XML error is wrapped unchecked, and the messages collected
            // so far are discarded.
            throw new RuntimeException(e);
        }
        // A feed without items gives an empty list, not null.
        return messages;
    }
}
