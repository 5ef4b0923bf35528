package com.android.providers.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (authority "com.android.calendar"), for hosts that
 * have none, such as Robolectric: the start and the tests register it there (testutil.Backend) with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY).
 * It keeps the calendars, events and reminders tables (the columns the app reads and writes) in an
 * in-memory database and, like the real provider, needs READ_CALENDAR to read and WRITE_CALENDAR to
 * write. Deleting an event deletes its reminders.
 */
public class CalendarProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.android.calendar";

	private static final String[] TABLES = {"calendars", "events", "reminders"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		for (int i = 0; i < TABLES.length; i++)
		{
			MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
			MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelper database;

	@Override
	public boolean onCreate()
	{
		// A null name makes the database in-memory, so the rows last only as long as this provider
		// instance, unlike the device's provider, which keeps them on disk.
		database = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT, visible INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventLocation TEXT, eventTimezone TEXT, eventStatus INTEGER, hasAlarm INTEGER, visibility INTEGER, transparency INTEGER)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	private String table(Uri uri)
	{
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match / 2];
	}

	/** The selection, narrowed to the row id when the URI names one. */
	private String where(Uri uri, String selection)
	{
		if (MATCHER.match(uri) % 2 == 0)
		{
			return selection;
		}
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	private void enforce(String permission)
	{
		if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
		{
			throw new SecurityException("Permission denial: requires " + permission);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		enforce(Manifest.permission.READ_CALENDAR);
		return database.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		enforce(Manifest.permission.WRITE_CALENDAR);
		long id = database.getWritableDatabase().insertOrThrow(table(uri), null, values);
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table(uri)), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		enforce(Manifest.permission.WRITE_CALENDAR);
		return database.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		enforce(Manifest.permission.WRITE_CALENDAR);
		SQLiteDatabase db = database.getWritableDatabase();
		String table = table(uri);
		String where = where(uri, selection);
		if (table.equals("events"))
		{
			db.delete("reminders", "event_id IN (SELECT _id FROM events" + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
		}
		// This stub deletes event rows outright, whereas the platform's provider, for callers that
		// are not sync adapters, only marks an event as deleted.
		return db.delete(table, where, selectionArgs);
	}

	@Override
	public void shutdown()
	{
		database.close();
	}

	@Override
	public String getType(Uri uri)
	{
		return "vnd.android.cursor.dir/" + table(uri);
	}
}
