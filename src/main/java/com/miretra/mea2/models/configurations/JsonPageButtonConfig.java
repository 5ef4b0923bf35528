/*
 * Exposes a page button's JSON as a PageButtonConfig, whose single value is the id of the page to
 * open.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Page config. The page id is read from "pageId".
 */
public class JsonPageButtonConfig extends AbstractJsonObject implements PageButtonConfig {
	/**
	 * Public so other code can read or write the same key.
	 */
	public static final String PAGE_ID = "pageId";

	public JsonPageButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public long getPageId() {
		return getLong(PAGE_ID);
	}
}
