/*
 * Exposes a JSON object as an InformationLink. Each getter reads one key through the inherited
 * AbstractJsonObject helpers at the time of the call, so the link needs only the wrapped object
 * and its AppData.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

/**
 * Information link read from JSON: "title", "weight" and "url".
 */
public class JsonInformationLink extends AbstractJsonObject implements InformationLink {

	public JsonInformationLink(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public long getId() {
		return getLong("id");
	}

	@Override
	public String getTitle() {
		return getString("title");
	}

	@Override
	public int getWeight() {
		return getInt("weight");
	}

	@Override
	public URL getURL() {
		return getURL("url");
	}
}
