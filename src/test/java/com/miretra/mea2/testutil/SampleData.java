package com.miretra.mea2.testutil;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Puts an app's sample data where AppData.loadLocalData reads it, so a screen starts from the sample. */
public final class SampleData
{
	public static final long APP_ID = 1561;

	private SampleData()
	{
	}

	/** Writes the app data the backend serves now for appId (full, as after a first download) to app&lt;appId&gt;.json. */
	public static void install(long appId)
	{
		install(RuntimeEnvironment.getApplication(), appId);
	}

	public static void install(Context context, long appId)
	{
		String json = Backend.get(appId, "app");
		if (json == null) {
			throw new IllegalArgumentException("No sample data for app " + appId);
		}
		try (OutputStream out = context.openFileOutput("app" + appId + ".json", Context.MODE_PRIVATE)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
