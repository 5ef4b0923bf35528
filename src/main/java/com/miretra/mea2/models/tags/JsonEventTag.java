/*
 * Event tag with id-based equality inherited from JsonTag, which also requires the same class, so
 * equal ids alone do not match across tag kinds.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Event tag read from JSON.
 */
public class JsonEventTag extends JsonTag implements EventTag {

    public JsonEventTag(JSONObject json, AppData appData) {
        super(json, appData);
    }
}
