/*
 * Holds map button settings that Gson fills from the "ordering" and "direction" JSON keys, exposed
 * through MapButtonConfig.
 */
package com.miretra.mea2.models.configurations;

import com.google.gson.annotations.SerializedName;

public class GsonMapButtonConfig implements MapButtonConfig {

	@SerializedName("ordering")
	private String ordering;

	@SerializedName("direction")
	private boolean direction;

	@Override
	public MapButtonConfig.Ordering getOrdering() {
		// The text is converted on each call, and unknown or missing text yields null.
		return MapButtonConfig.Ordering.fromStringValue(this.ordering);
	}

	@Override
	public boolean isAscending() {
		return this.direction;
	}
}
