package com.parse;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.parse.ParseInstallation (Parse push service). The served parse-android 1.13.1
 * needs Parse.initialize() with an app id, a client key and a Parse server before
 * getCurrentInstallation() works; the app never calls it (its parse_app_id / parse_client_key only
 * name the stand-in, so push counts as configured). This one keeps the
 * installation's values (e.g. its push "channels") in memory; saving only logs them.
 */
public class ParseInstallation {

    private static final String TAG = "ParseInstallation";

    private static ParseInstallation current;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getList(String key) {
        Object value = values.get(key);
        return value instanceof List ? new ArrayList<T>((List<T>) value) : null;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void saveInBackground() {
        Log.d(TAG, "Saved installation " + values);
    }
}
