/*
 * Adapts an RssMessage to the NewsItem interface and makes it parcelable. Getters read through to
 * the wrapped message; writeToParcel writes title, description, link text and date text, and the
 * Parcel constructor reads them back in that order into a new RssMessage.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.rss.RssMessage;

import java.net.URL;
import java.util.Date;

import org.json.JSONException;

public class RssNewsItem implements NewsItem {

    private final RssMessage rssMessage;

    /**
     * Rejects null so every getter can dereference the message.
     */
    public RssNewsItem(RssMessage rssMessage) {
        if (rssMessage == null) {
            throw new IllegalArgumentException("rssMessage is null");
        }

        this.rssMessage = rssMessage;
    }

    /**
     * Reads the four strings in the exact order writeToParcel writes them; changing one side alone
     * shifts every field.
     */
    public RssNewsItem(Parcel pc) throws JSONException {
        RssMessage message = new RssMessage();
        message.setTitle(pc.readString());
        message.setDescription(pc.readString());
        message.setLink(pc.readString());
        message.setDate(pc.readString());

        this.rssMessage = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        // A missing link is written as null so the field count stays at four.
        dest.writeString(getSourceUrl() == null ? null : getSourceUrl().toString());
        dest.writeString(rssMessage.getStringDate());
    }

    @Override
    public long getId() {
        // There's no ID property in the RSS channel.
        return 0;
    }

    @Override
    public Date getPublicationDate() {
        return rssMessage.getDate();
    }

    @Override
    public String getTitle() {
        return rssMessage.getTitle();
    }

    @Override
    public String getDescription() {
        return rssMessage.getDescription();
    }

    @Override
    public URL getSourceUrl() {
        return rssMessage.getLink();
    }

    public static final Parcelable.Creator<RssNewsItem> CREATOR = new Parcelable.Creator<RssNewsItem>() {
        public RssNewsItem createFromParcel(Parcel in) {
            RssNewsItem result;
            try {
                // A JSONException from the Parcel constructor yields null instead of an item.
                result = new RssNewsItem(in);
            } catch (JSONException e) {
                result = null;
            }
            return result;
        }

        public RssNewsItem[] newArray(int size) {
            return new RssNewsItem[size];
        }
    };
}
