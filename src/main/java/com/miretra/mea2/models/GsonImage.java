package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;

public class GsonImage implements Image {
	@SerializedName("url")
	private String url;

	@SerializedName("width")
	private int width;

	@SerializedName("height")
	private int height;
	
	public GsonImage() {
	}
	
	public GsonImage(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	@Override
	public URL getURL() {
		try {
			// Returns null both when url is absent and when it does not parse, so callers cannot
			// tell the two cases apart.
			return this.url != null ? new URL(this.url) : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public URL getSafeURL() {	
		// May be null. Every branch below passes it on to buildResizedURL unchecked.
		URL result = getURL();
		// Largest bitmap size assumed to be displayable.
		final int maxBitmapWidth = 2048;
		final int maxBitmapHeight = 2048;
		final int width = getWidth();
		final int height = getHeight();
		// Both sides are over 2048, so resize by the side that overshoots more. For example,
		// 3000x2500 overshoots by 952 against 452, so the width is pinned to 2048 and the height
		// is passed as -1.
		if (width > maxBitmapWidth && height > maxBitmapHeight) {
			if (width - maxBitmapWidth > height - maxBitmapHeight) {
				// The width exceeds its limit more than the height does, use that as the anchor during scaling. 
				result = JsonImage.buildResizedURL(result, maxBitmapWidth, -1);
			} else {
				// The height exceeds its limit at least as much as the width does, use that as the anchor during scaling.
				result = JsonImage.buildResizedURL(result, -1, maxBitmapHeight);
			}
		} else if (width > maxBitmapWidth) {
			// The width exceeds the allowed width, use that as the scale anchor.
			result = JsonImage.buildResizedURL(result, maxBitmapWidth, -1);
		} else if (height > maxBitmapHeight) {
			// The height exceeds the allowed height, use that as the scaling anchor.
			result = JsonImage.buildResizedURL(result, -1, maxBitmapHeight);
		}
		return result;
	}
	
	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public URL getResizedURL(int newWidth, int newHeight) {
		// getURL may hand a null URL to buildResizedURL.
		return JsonImage.buildResizedURL(getURL(), newWidth, newHeight);
	}

}
