package com.miretra.mea2.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Function;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in for tests: started once per JVM (Robolectric loads test classes in several class
 * loaders, so the running server is found through a system property and driven through a JDK type).
 * Call {@link #reset()} in @Before: it starts the server if needed and restores the sample data. It also does
 * the host's part for the start and the tests: see {@link #install()}.
 */
public final class Backend
{
	private Backend()
	{
	}

	public static synchronized void start()
	{
		if (control() == null) {
			try {
				String hosts = System.getProperty("jdk.net.hosts.file");
				BackendServer.fromSystemProperties().startOnFreeLoopback(hosts == null ? null : new File(hosts));
			} catch (Exception e) {
				throw new IllegalStateException("Backend stand-in did not start", e);
			}
		}
	}

	/** Starts the server if needed (or reopens its ports); reloads stubs/backend/data, forgets what apps sent,
	 * empties the outbox, clears faults; then {@link #install()}. */
	public static void reset()
	{
		start();
		call("reset");
		install();
	}

	/**
	 * The host's part, as the installer and the device do for the app (it targets SDK 22, install-time
	 * permissions): grants every permission the manifest declares and registers the calendar provider
	 * stand-in as the device's provider, with one calendar.
	 */
	private static void install()
	{
		Application app = RuntimeEnvironment.getApplication();
		try {
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Uri calendars = Uri.parse("content://" + CalendarProvider.AUTHORITY + "/calendars");
		if (ShadowContentResolver.getProvider(calendars) == null) {
			Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
			ContentValues phone = new ContentValues();
			phone.put("name", "Phone");
			app.getContentResolver().insert(calendars, phone);
		}
	}

	/** JSON text of "app" (the whole app data as served), "festival", a section, "stats", "pageData", or a store
	 * ("quiz-responses", "checkins", "messages", "client-android"); null when absent. */
	public static String get(long appId, String name)
	{
		return call("get " + appId + " " + name);
	}

	/** Replaces the festival, a section or a store of an app until the next reset. */
	public static void put(long appId, String name, String json)
	{
		call("put " + appId + " " + name + " " + json);
	}

	/** Until the next reset, requests whose path contains a match of pathRegex get this status and body. */
	public static void fault(int status, String pathRegex, String body)
	{
		call("fault " + status + " " + pathRegex + " " + body);
	}

	/** Drops the faults set by {@link #fault}. */
	public static void clearFaults()
	{
		call("clear");
	}

	/** JSON array of "METHOD /path" for every request received since the last reset. */
	public static String requests()
	{
		return call("requests");
	}

	/** Closes the server's ports (connections are refused) until {@link #restart()}. */
	public static void stop()
	{
		call("stop");
	}

	public static void restart()
	{
		call("start");
	}

	/** The "mails" sent so far (confirmation codes and links). */
	public static String outbox()
	{
		File file = new File(call("outbox"));
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String call(String command)
	{
		start();
		return control().apply(command);
	}

	@SuppressWarnings("unchecked")
	private static Function<String, String> control()
	{
		return (Function<String, String>) System.getProperties().get(BackendServer.CONTROL_PROPERTY);
	}
}
