package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Image;

import org.json.JSONObject;

/**
 * Place tag read from JSON, with the map marker icon in "icon".
 */
public class JsonPlaceTag extends JsonTag implements PlaceTag {

    public JsonPlaceTag(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public Image getIcon() {
        return getImage("icon");
    }
}
