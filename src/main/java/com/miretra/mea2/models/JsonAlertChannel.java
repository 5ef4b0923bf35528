/*
 * An alert channel backed by a JSONObject, exposing its id, its name, and a Type that Type.parse
 * builds from the "type" string on every call.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonAlertChannel extends AbstractJsonObject implements AlertChannel {
    public static String KEY_ID = "id";
    public static String KEY_TYPE = "type";
    public static String KEY_NAME = "name";

    public JsonAlertChannel(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong(KEY_ID);
    }

    @Override
    public Type getType() {
        return Type.parse(getString(KEY_TYPE));
    }

    @Override
    public String getName() {
        return getString(KEY_NAME);
    }
}
