/*
 * Wraps one detail button from a button's detailButtons array, as created by
 * JsonButton.getDetailButtons, and each getter reads its value from the JSON on every call.
 */
package com.miretra.mea2.models;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDetailButton extends AbstractJsonObject implements IDetailButton {
    public static final String JSON_KEY_POSITION = "position";
    public static final String JSON_KEY_FUNCTION = "function";
    public static final String JSON_KEY_WEIGHT = "weight";
    public static final String JSON_KEY_TITLE = "title";

    /**
     * Protected, so instances come from same-package code such as JsonButton or from subclasses.
     */
    protected JsonDetailButton(JSONObject json, AppData appData) {
        super(json, appData);
    }


    @Override
    public Function getFunction() {
        String sfunc = getString(JSON_KEY_FUNCTION);
        // Detail buttons map their function text through fromCmsJsonKey, not the fromFunctionName
        // used by JsonButton.
        return Function.fromCmsJsonKey(sfunc);

    }

    @Override
    public Position getPosition() {
        Position position = null;
        String spos = null;
        try {
            // Reads the key directly, so a missing position throws JSONException, which is
            // reported to Crashlytics before null is returned.
            spos = json.getString(JSON_KEY_POSITION);
            position = Position.fromCmsJsonKey(spos);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return position;
    }

    @Override
    public int getWeight() {
        return getInt(JSON_KEY_WEIGHT);
    }

    @Override
    public String getTitle() {
        return getString(JSON_KEY_TITLE);
    }

    @Override
    public int compareTo(IDetailButton another) {
        // Uses the same ordering as JsonButtonFilterItem: ascending weight, and greater than null.
        if(another == null) {
            return 1;
        }
        else {
            return getWeight() - another.getWeight();
        }
    }
}
