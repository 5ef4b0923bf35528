/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of Google Play services maps (not served
 * by any registry): a line GoogleMap.addPolyline placed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final PolylineOptions options;

	/** Made by the stand-in GoogleMap only. */
	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}
}
