/*
 * Exposes a JSON object as an InformationPage. Each getter reads one key through the inherited
 * helpers at call time; the body comes back as the stored HTML text, unchanged.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

/**
 * Information page read from JSON: "title", "weight" and "body" (HTML).
 */
public class JsonInformationPage extends AbstractJsonObject implements InformationPage {

	public JsonInformationPage(JSONObject json, AppData appData) {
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
	public String getBody() {
		return getString("body");
	}
}
