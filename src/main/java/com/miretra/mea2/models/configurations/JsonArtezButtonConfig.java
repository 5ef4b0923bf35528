/*
 * Wraps an Artez button's JSON object; there is nothing to read, as ArtezButtonConfig declares no
 * getters.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Artez config, read from JSON.
 */
public class JsonArtezButtonConfig extends AbstractJsonObject implements ArtezButtonConfig {

	public JsonArtezButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}
}
