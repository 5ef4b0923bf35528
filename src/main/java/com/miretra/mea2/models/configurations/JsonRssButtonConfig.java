/*
 * Holds RSS button settings, reading the feed address as plain text from the "feedUrl" key of its
 * JSONObject.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonRssButtonConfig extends AbstractJsonObject implements RssButtonConfig {
	public static final String FEED_URL = "feedUrl";

	public JsonRssButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public String getFeedUrl() {
		return getString(FEED_URL);
	}
}
