package com.miretra.mea2.delegates;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.testutil.SampleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Callable;

/** What the delegate tests share: the sample app with delegates tagged for login, and waiting for background work. */
final class Delegates
{
	static final long APP_ID = SampleData.APP_ID;
	/** The "Delegates" page tag of the sample data. */
	static final long DELEGATES_TAG = 301;

	private Delegates()
	{
	}

	/** Resets the backend, sets festival keys (e.g. "authPageTagId", 301) and installs the sample app. */
	static void install(Object... festivalKeysAndValues) throws JSONException
	{
		Backend.reset();
		JSONObject festival = new JSONObject(Backend.get(APP_ID, "festival"));
		for (int i = 0; i < festivalKeysAndValues.length; i += 2) {
			festival.put((String) festivalKeysAndValues[i], festivalKeysAndValues[i + 1]);
		}
		Backend.put(APP_ID, "festival", festival.toString());
		SampleData.install(APP_ID);
	}

	/** Sets a key of one sample page on the backend and installs the sample app again. */
	static void setPageField(long pageId, String key, Object value) throws JSONException
	{
		JSONArray pages = new JSONArray(Backend.get(APP_ID, "pages"));
		for (int i = 0; i < pages.length(); i++) {
			if (pages.getJSONObject(i).getLong("id") == pageId) {
				pages.getJSONObject(i).put(key, value);
			}
		}
		Backend.put(APP_ID, "pages", pages.toString());
		SampleData.install(APP_ID);
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile); fails after 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		Wait.until(10000, () -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
