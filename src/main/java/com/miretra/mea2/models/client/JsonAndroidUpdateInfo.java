/*
 * Exposes the server's Android update JSON as an AndroidUpdateInfo. Each getter reads one key at
 * call time.
 */
package com.miretra.mea2.models.client;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Update info read from JSON: "version", "versionCode", "title", "message" and "url".
 */
public class JsonAndroidUpdateInfo extends AbstractJsonObject implements AndroidUpdateInfo {

	public JsonAndroidUpdateInfo(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public String getVersion() {
		return getString("version");
	}

	@Override
	public long getVersionCode() {
		// The numeric version code is read as a long.
		return getLong("versionCode");
	}

	@Override
	public String getTitle() {
		return getString("title");
	}

	@Override
	public String getMessage() {
		return getString("message");
	}

	@Override
	public String getUrl() {
		// The address is returned as the raw string rather than through getURL, so it is not
		// parsed here.
		return getString("url");
	}
}
