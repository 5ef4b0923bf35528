/*
 * Reads calendar button settings on demand from a JSONObject through the AbstractJsonObject
 * helpers. Chronological order and ascending direction are the fallbacks.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonCalendarButtonConfig extends AbstractJsonObject implements CalendarButtonConfig {
	public static final String ORDERING = "ordering";
	public static final String FILTER_TAG_IDS = "filterTagIds";
	public static final String FEATURED_TAG_IDS = "featuredTagId";
	public static final String DIRECTION = "direction";
	public static final String DIRECTION_ASC = "asc";
	public static final String DIRECTION_DESC = "desc";

	public JsonCalendarButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	@Override
	public CalendarButtonConfig.Ordering getOrdering() {
		// Chronological is passed as the fallback for a missing key, but a present and
		// unrecognised value still makes fromStringValue return null.
		String orderStringValue = getString(ORDERING, CalendarButtonConfig.Ordering.CHRONOLOGICAL.getStringValue());
		return CalendarButtonConfig.Ordering.fromStringValue(orderStringValue);
	}

	@Override
	public long[] getFilterTagIds() {
		return getLongArray(FILTER_TAG_IDS);
	}

	@Override
	public long getFeaturedTagId() {
		return getLong(FEATURED_TAG_IDS);
	}

	@Override
	public boolean isAscending() {
		String orderStringValue = getString(DIRECTION, DIRECTION_ASC);
		// The comparison is exact and case-sensitive: "asc" gives true, while "desc", "ASC" or any
		// other text gives false.
		return orderStringValue.compareTo(DIRECTION_ASC) == 0;
	}

}
