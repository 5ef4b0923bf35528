/*
 * Exposes a news item's JSON object through the NewsItem getters, each reading one key when
 * called. For Parcel transport, writeToParcel writes only the JSON text, and CREATOR rebuilds an
 * item from that text through the protected Parcel constructor.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * News item of the app data that crosses Parcel boundaries as its raw JSON text, like JsonMedia.
 */
public class JsonNewsItem extends AbstractJsonObject implements NewsItem {

	public JsonNewsItem(JSONObject json, AppData appData) {
		super(json, appData);
	}

	protected JsonNewsItem(Parcel pc) throws JSONException {
		super(pc);
	}

	@Override
	public long getId() {
		return getLong("id");
	}

	@Override
	public URL getSourceUrl() {
		return getURL("sourceUrl");
	}

	@Override
	public String getTitle() {
		return getString("title");
	}

	@Override
	public Date getPublicationDate() {
		return getDatetime("publicationDate");
	}

	@Override
	public String getDescription() {
		return getString("description");
	}

	public static final Parcelable.Creator<JsonNewsItem> CREATOR = new Parcelable.Creator<JsonNewsItem>() {
		@Override
		public JsonNewsItem createFromParcel(Parcel in) {
			try {
				return new JsonNewsItem(in);
			} catch (JSONException e) {
				// Text that no longer parses yields null instead of an exception, so arrays built
				// by this creator may hold null entries.
				return null;
			}
		}

		@Override
		public JsonNewsItem[] newArray(int size) {
			return new JsonNewsItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON text goes into the parcel; the AppData reference is not written.
		dest.writeString(json.toString());
	}
}
