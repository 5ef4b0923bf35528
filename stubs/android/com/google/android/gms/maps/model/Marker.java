/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps (not served by
 * any registry): a marker GoogleMap.addMarker placed; GoogleMap makes it, draws it at its position and
 * shows its info window.
 */
package com.google.android.gms.maps.model;

public class Marker {

	private final MarkerOptions options;

	/** Made by the stand-in GoogleMap only, which also gives showInfoWindow its effect. */
	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public void showInfoWindow() {
	}
}
