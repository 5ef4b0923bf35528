/*
 * Exposes a ticket package's JSON object as a TicketPackage, reading only its "id" key.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

/**
 * TicketPackage read from JSON.
 */
public class JsonTicketPackage extends AbstractJsonObject implements TicketPackage {

	public JsonTicketPackage(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public long getId() {
		return getLong("id");
	}
}
