/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps (not
 * served by any registry): the image a marker is given.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
