package com.miretra.mea2.rss;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of an RSS feed. The date is kept both as the feed's text and, when that text is in
 * RFC 822 form, as a Date.
 */
public class RssMessage {

    private static final String RFC_822_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    private String title;
    private String description;
    private URL link;
    private String stringDate;
    private Date date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? null : title.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public URL getLink() {
        return link;
    }

    /**
     * A missing or malformed address leaves the link null.
     */
    public void setLink(String link) {
        try {
            this.link = link == null ? null : new URL(link.trim());
        } catch (MalformedURLException e) {
            this.link = null;
        }
    }

    public String getStringDate() {
        return stringDate;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Text in RFC 822 form, e.g. "Mon, 01 Jul 2024 10:00:00 +0000", gives the date; other text, e.g.
     * "2024-07-01T10:00:00+0000", leaves it null.
     */
    public void setDate(String date) {
        this.stringDate = date;
        try {
            this.date = date == null ? null : new SimpleDateFormat(RFC_822_FORMAT, Locale.US).parse(date.trim());
        } catch (ParseException e) {
            this.date = null;
        }
    }
}
