package com.miretra.mea2.models;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Image read from JSON: "url", "width" and "height".
 */
public class JsonImage extends AbstractJsonObject implements Image {

	public JsonImage(JSONObject json, AppData appData) {
		super(json, appData);
	}

	/**
	 * Adds the wanted size as "width"/"height" query parameters, leaving out a side given as -1 or
	 * less. The result names the resized copy and is also its cache key. A null url gives null.
	 */
	public static URL buildResizedURL(URL url, int width, int height) {
		if (url == null) {
			return null;
		}
		Uri.Builder builder = Uri.parse(url.toExternalForm()).buildUpon();
		if (width > 0) {
			builder.appendQueryParameter("width", Integer.toString(width));
		}
		if (height > 0) {
			builder.appendQueryParameter("height", Integer.toString(height));
		}
		try {
			return new URL(builder.build().toString());
		} catch (MalformedURLException e) {
			return url;
		}
	}

	@Override
	public URL getURL() {
		return getURL("url");
	}

	@Override
	public URL getSafeURL() {
		// Same limits as GsonImage: a side over 2048 pixels is scaled down to 2048.
		final int max = 2048;
		final int width = getWidth();
		final int height = getHeight();
		if (width > max && height > max) {
			return width - max > height - max ? buildResizedURL(getURL(), max, -1) : buildResizedURL(getURL(), -1, max);
		} else if (width > max) {
			return buildResizedURL(getURL(), max, -1);
		} else if (height > max) {
			return buildResizedURL(getURL(), -1, max);
		}
		return getURL();
	}

	@Override
	public int getWidth() {
		return getInt("width");
	}

	@Override
	public int getHeight() {
		return getInt("height");
	}

	@Override
	public URL getResizedURL(int newWidth, int newHeight) {
		return buildResizedURL(getURL(), newWidth, newHeight);
	}
}
