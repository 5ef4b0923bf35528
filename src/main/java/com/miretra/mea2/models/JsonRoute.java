/*
 * Exposes a route's JSON object as a Route: the title and the address of the KML file that draws
 * it, both read at call time.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

/**
 * Route read from JSON: "title" and "kmlUrl".
 */
public class JsonRoute extends AbstractJsonObject implements Route {

	public JsonRoute(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public String getTitle() {
		return getString("title");
	}

	@Override
	public URL getKmlURL() {
		return getURL("kmlUrl");
	}
}
