/*
 * Parses an RSS document from the base class's input stream into RssMessage objects using an XML
 * pull parser. The loop walks events until END_DOCUMENT or the closing channel tag. An item start
 * tag creates a message, its link, description, pubDate and title children fill it, and the item
 * end tag appends it. Any failure is logged, reported and rethrown inside a RuntimeException, and
 * the stream is closed either way.
 */
package com.miretra.mea2.rss;

import android.util.Log;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlPullFeedParser extends BaseFeedParser {

    public XmlPullFeedParser(String feedUrl) {
        super(feedUrl);
    }

    @Override
    public List<RssMessage> parse() {

        List<RssMessage> messages = null;

        XmlPullParser parser = Xml.newPullParser();
        InputStream in = null;

        try {
            in = this.getInputStream();
            // A null encoding lets the pull parser detect the encoding from the document.
            parser.setInput(in, null);

            // Check which Part of the feed to parse
            int eventType = parser.getEventType();
            RssMessage currentMessage = null;
            boolean done = false;

            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                String tagName = null;

                switch (eventType) {
                    // Start of the feed
                    case XmlPullParser.START_DOCUMENT:
                        // The list is created only when START_DOCUMENT, the first event, is seen;
                        // a feed with no items returns it empty.
                        messages = new ArrayList<RssMessage>();
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        // Found new message block
                        if (tagName.equalsIgnoreCase("item")) {
                            // Tag names match case-insensitively, so ITEM or Item also start a
                            // message.
                            currentMessage = new RssMessage();

                        } else if (currentMessage != null) {
                            // Elements before the first item are skipped, because currentMessage
                            // is still null.
                            if (tagName.equalsIgnoreCase("link")) {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, which the next() below steps past. Example:
                                // <title>A</title> sets the title to A.
                                currentMessage.setLink(parser.nextText());
                            } else if (tagName.equalsIgnoreCase("description")) {
                                currentMessage.setDescription(parser.nextText());
                            } else if (tagName.equalsIgnoreCase("pubDate")) {
                                currentMessage.setDate(parser.nextText());
                            } else if (tagName.equalsIgnoreCase("title")) {
                                currentMessage.setTitle(parser.nextText());
                            }
                        }

                        break;
                    // End of a message block
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        // The message is appended only at its closing tag.
                        if (tagName.equalsIgnoreCase("item") && currentMessage != null) {
                            messages.add(currentMessage);
                        }

                        // Stops at the closing channel tag, so nothing after it is read.
                        if (tagName.equalsIgnoreCase("channel")) {
                            done = true;
                        }
                        break;
                    // Other events are skipped
                    default:
                        break;
                }

                // Forward to the next element
                eventType = parser.next();
            }

        } catch (Exception e) {
            Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
            Crashlytics.logException(e);
            // Wrapping makes parse fail with an exception instead of returning a partial list.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return messages;
    }
}
