/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (not served by
 * any registry). Holds one of: a camera position, bounds with padding, or a zoom level; GoogleMap
 * applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final CameraPosition position;
	final LatLngBounds bounds;
	final int padding;
	final Float zoom;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding, Float zoom) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
		this.zoom = zoom;
	}
}
