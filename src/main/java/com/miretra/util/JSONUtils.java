package com.miretra.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for org.json objects and the JSON files of the app's private storage.
 */
public class JSONUtils {

	/**
	 * @return true when the object is not null and holds the key with a value other than
	 *         JSONObject.NULL
	 */
	public static boolean hasValidProperty(JSONObject object, String key) {
		return object != null && object.has(key) && !object.isNull(key);
	}

	/**
	 * @return the object saved in the named private file, or null when it is missing or does not
	 *         hold a JSON object
	 */
	public static JSONObject loadJSONObjectFromFile(Context context, String name) {
		try {
			FileInputStream in = context.openFileInput(name);
			try {
				return new JSONObject(new String(IOUtils.readFullBytes(in)));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static void addAllLong(Set<Long> target, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			target.add(array.getLong(i));
		}
	}

	/**
	 * @return the given array, with the values appended
	 */
	public static JSONArray addAll(JSONArray array, Collection<Long> values) {
		for (Long value : values) {
			array.put(value);
		}
		return array;
	}
}
