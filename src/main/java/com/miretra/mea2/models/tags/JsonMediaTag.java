/*
 * Media tag using JsonTag's equality: same class and same id, so a media tag never equals an event
 * tag.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Media tag read from JSON.
 */
public class JsonMediaTag extends JsonTag implements MediaTag {

    public JsonMediaTag(JSONObject json, AppData appData) {
        super(json, appData);
    }
}
