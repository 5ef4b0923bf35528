/*
 * Exposes a sponsor's JSON object as a Sponsor. Each getter reads one key at call time; getWeight
 * feeds Sponsor.SORT_WEIGHT, which puts the lightest weight first.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

/**
 * Sponsor read from JSON.
 */
public class JsonSponsor extends AbstractJsonObject implements Sponsor {

	public JsonSponsor(JSONObject json, AppData appData) {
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
	public String getDescription() {
		return getString("description");
	}

	@Override
	public int getWeight() {
		return getInt("weight");
	}
}
