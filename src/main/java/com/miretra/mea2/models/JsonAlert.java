/*
 * An alert backed by a JSONObject; each getter reads its key through the AbstractJsonObject
 * helpers on every call, and the key names are kept in public constants.
 */
package com.miretra.mea2.models;

import java.util.Date;

import org.json.JSONObject;

public class JsonAlert extends AbstractJsonObject implements Alert {
	public static String KEY_ID = "id";
	public static String KEY_WEIGHT = "weight";
	public static String KEY_LAST_UPDATED = "lastUpdated";
	public static String KEY_TITLE = "title";
	public static String KEY_DESCRIPTION = "description";
	public static String KEY_ACTION = "action";
	public static String KEY_INTERNAL = "internal";
	public static String KEY_AUDIENCE = "audience";
	public static String KEY_CHANNEL_IDS = "channelIds";

	public JsonAlert(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public long getId() {
		return getLong(KEY_ID);
	}

	@Override
	public long getWeight() {
		return getLong(KEY_WEIGHT);
	}

	@Override
	public Date getLastUpdated() {
		return getDatetime(KEY_LAST_UPDATED);
	}

	@Override
	public String getTitle() {
		return getString(KEY_TITLE);
	}

	@Override
	public String getDescription() {
		return getString(KEY_DESCRIPTION);
	}

	@Override
	public String getUrl() {
		// The link comes from the "action" key; there is no "url" key.
		return getString(KEY_ACTION);
	}

	@Override
	public boolean isInternal() {
		// Only the number 1 marks an alert as internal; 0 or any other value gives false.
		return getLong(KEY_INTERNAL) == 1;
	}

	@Override
	public Audience getAudience() {
		// Default to all if unspecified.
		Audience audience = Audience.parse(getString(KEY_AUDIENCE));
		if (audience == null) {
			audience = Audience.ALL;
		}
		return audience;
	}

	@Override
	public long[] getChannelIds() {
		// Read on every call from the array under "channelIds".
		return getLongArray(KEY_CHANNEL_IDS);
	}
}
