/*
 * Exposes a sponsor level's JSON object as a SponsorLevel, reading only its "id" key.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

/**
 * SponsorLevel read from JSON.
 */
public class JsonSponsorLevel extends AbstractJsonObject implements SponsorLevel {

	public JsonSponsorLevel(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public long getId() {
		return getLong("id");
	}
}
