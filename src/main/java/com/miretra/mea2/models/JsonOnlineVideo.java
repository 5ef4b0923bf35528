/*
 * Exposes a video JSON object as an OnlineVideo: the video link, thumbnail link, weight and hash
 * come from the keys "vid", "thumb", "weight" and "hash" through the inherited typed getters.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonOnlineVideo extends AbstractJsonObject implements OnlineVideo {

    public JsonOnlineVideo(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public URL getURL() {
        return getURL("vid");
    }

    @Override
    public URL getThumbURL() {
        return getURL("thumb");
    }

    @Override
    public long getWeight() {
        return getLong("weight");
    }

    @Override
    public String getHash() {
        return getString("hash");
    }

}
