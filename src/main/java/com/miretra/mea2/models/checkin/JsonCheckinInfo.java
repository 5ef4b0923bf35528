/*
 * Exposes a friend's check-in JSON as a CheckinInfo. Each getter reads one key at call time, and
 * the optional ones are given explicit fallbacks.
 */
package com.miretra.mea2.models.checkin;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Check-in read from JSON: "identityId" (the Facebook id), "label", "latitude" and "longitude".
 */
public class JsonCheckinInfo extends AbstractJsonObject implements CheckinInfo {

	public JsonCheckinInfo(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public String getFacebookId() {
		// Null is the fallback passed for a check-in without an identity id.
		return getString("identityId", null);
	}

	@Override
	public String getLabel() {
		return getString("label");
	}

	@Override
	public double getLatitude() {
		// Double.NaN is the fallback passed for both coordinates; test for it with Double.isNaN,
		// since NaN never equals itself.
		return getDouble("latitude", Double.NaN);
	}

	@Override
	public double getLongitude() {
		return getDouble("longitude", Double.NaN);
	}
}
