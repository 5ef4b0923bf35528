/*
 * Page tag using JsonTag's equality: same class and same id, so a page tag never equals a place
 * tag.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Page tag read from JSON.
 */
public class JsonPageTag extends JsonTag implements PageTag {

    public JsonPageTag(JSONObject json, AppData appData) {
        super(json, appData);
    }
}
