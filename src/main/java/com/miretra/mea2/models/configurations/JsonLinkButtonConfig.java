/*
 * Reads link button settings from a JSONObject: whether to open the link internally, and the "url"
 * key, returned either as a URL object or as raw text.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import java.net.URL;

import org.json.JSONObject;

public class JsonLinkButtonConfig extends AbstractJsonObject implements LinkButtonConfig {
	public static final String INTERNAL = "internal";
	public static final String URL = "url";

	public JsonLinkButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public boolean openInternally() {
		return getBoolean(INTERNAL);
	}

	@Override
	public URL getUrl() {
		return getURL(URL);
	}

	@Override
	public String getUrlAsString() {
		return getString(URL);
	}
}
