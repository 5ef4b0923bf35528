/*
 * Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps (not served by
 * any registry). Keeps the setting; the plain map view draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}
}
