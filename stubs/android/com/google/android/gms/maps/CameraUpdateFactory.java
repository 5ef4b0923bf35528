/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Play services maps (not
 * served by any registry).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position, null, 0, null);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, padding, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, null, 0, zoom);
	}
}
