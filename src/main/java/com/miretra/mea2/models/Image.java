package com.miretra.mea2.models;

import java.net.URL;

/**
 * An image of the app data: its address and its size in pixels.
 */
public interface Image {

	URL getURL();

	/**
	 * The address of a copy small enough to be shown as a bitmap.
	 */
	URL getSafeURL();

	int getWidth();

	int getHeight();

	/**
	 * The address of a copy resized to the given size; -1 leaves that side unconstrained.
	 */
	URL getResizedURL(int newWidth, int newHeight);
}
