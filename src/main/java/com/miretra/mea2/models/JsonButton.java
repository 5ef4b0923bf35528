/*
 * Exposes one button's JSON record through the Button interface, reading each property on demand
 * from the wrapped object through the base class's typed getters. Nested data is wrapped in
 * further models: filters become JsonButtonFilter objects, detail buttons become JsonDetailButton
 * objects, and the shared config value is handed to a config wrapper for each function or parsed
 * by Gson. Only the target list is cached, so isAndroidButton reuses what getTargets built on its
 * first call, while every other getter re-reads the JSON each time.
 */
package com.miretra.mea2.models;

import android.graphics.Color;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.GsonMapButtonConfig;
import com.miretra.mea2.models.configurations.GsonPageListButtonConfig;
import com.miretra.mea2.models.configurations.JsonArtezButtonConfig;
import com.miretra.mea2.models.configurations.JsonCalendarButtonConfig;
import com.miretra.mea2.models.configurations.JsonLinkButtonConfig;
import com.miretra.mea2.models.configurations.JsonPageButtonConfig;
import com.miretra.mea2.models.configurations.JsonQuizButtonConfig;
import com.miretra.mea2.models.configurations.JsonRssButtonConfig;
import com.miretra.mea2.models.configurations.JsonScannerButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.configurations.RssButtonConfig;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonButton extends AbstractJsonObject implements Button {

     public static final String JSON_KEY_POSITION = "position";
     public static final String JSON_KEY_CONFIG = "config";
     public static final String JSON_KEY_DETAIL_BUTTONS = "detailButtons";
     public static final String JSON_KEY_FAVORITES_LABEL = "favoritesLabel";
     public static final String JSON_KEY_DISPLAY_FIRST_PHOTO_INLINE = "displayFirstPhotoInline";
     public static final String JSON_KEY_AUTH_USER_TAG_PREFIX = "authUserTagPrefix";
     public static final String JSON_KEY_TARGETS = "targets";

    private static final String TAG = JsonButton.class.getName();
    public static final String JSON_KEY_SEARCHABLE = "searchable";
    public static final String JSON_KEY_ACCESS_CODE = "accessCode";
    public static final String JSON_KEY_CONNECTIONS = "connections";
    public static final String JSON_KEY_DISPLAY_TO = "displayTo";
    /**
     * Parsed targets, null until the first getTargets call builds the list, which later calls then
     * reuse.
     */
    private List<Target> targetList;

    public JsonButton(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public Image getIcon() {
        return getImage("image");
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public Function getFunction() {
        // Top-level buttons map their function text through Function.fromFunctionName, whereas
        // detail buttons use Function.fromCmsJsonKey.
        String fname = getString("function");
        Function res = Function.fromFunctionName(fname);
        return res;
    }

    @Override
    public long getWeight() {
        // A missing weight counts as 0.
        return getLong("weight", 0L);
    }

    @Override
    public int getHeaderBackground() throws IllegalArgumentException {
        String bg = getString("headerBackground");
        if (bg.isEmpty()) {
            throw new IllegalArgumentException("headerBackground color not found");
        }
        // The stored color has no leading hash, so one is prepended before parsing; for example
        // "FF8800" becomes "#FF8800". Callers must handle IllegalArgumentException, thrown here
        // for an empty value and by Color.parseColor for text it cannot parse.
        bg = '#' + bg;
        return Color.parseColor(bg);
    }

    @Override
    public boolean hasLandscapeSlideshow() {
        // Flags are stored as integers, and only 1 means true; any other value reads as false.
        return getInt("landscapeSlideshow") == 1;
    }

    @Override
    public List<ButtonFilter> getFilters() {
        List<ButtonFilter> res = new ArrayList<ButtonFilter>();
        try {
            // Absent filters give an empty list, and a JSONException part way through keeps the
            // filters already added.
            if (json.has("filters")) {
                for (JSONObject filterJson : new JsonObjectArrayIterator(json.getJSONArray("filters"))) {
                    res.add(new JsonButtonFilter(filterJson, appData));
                }
            }
        } catch (JSONException joe) {
            Log.e(TAG, "Error Parsing filters from button");
            Crashlytics.logException(joe);
        }
        return res;
    }

    @Override
    public CalendarButtonConfig getCalendarConfig() {
        // Every function shares the same config key, and each getter wraps it in the shape its own
        // function expects. The cast assumes the value is a JSONObject, and unlike the quiz and
        // scanner getters there is no null check.
        return new JsonCalendarButtonConfig((JSONObject) get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public PageButtonConfig getPageConfig() {
        return new JsonPageButtonConfig((JSONObject) get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public PageListButtonConfig getPageListConfig() {
        GsonPageListButtonConfig res = null;
        Gson g = new Gson();
        // The config is read as text and parsed by Gson into the typed class. The result is null
        // when the property is not valid or either parse step fails, with the exception reported
        // to Crashlytics.
        if (hasValidProperty(JSON_KEY_CONFIG)) {
            try {
                String configJson = json.getString(JSON_KEY_CONFIG);
                res = g.fromJson(configJson, GsonPageListButtonConfig.class);
            } catch (JsonSyntaxException jso) {
                Crashlytics.logException(jso);
            } catch (JSONException jse) {
                Crashlytics.logException(jse);
            }
        }
        return res;
    }

    @Override
    public MapButtonConfig getMapConfig() {
        GsonMapButtonConfig res = null;
        Gson g = new Gson();
        // Follows the same Gson path as getPageListConfig, but parses into the map config class.
        if (hasValidProperty(JSON_KEY_CONFIG)) {
            try {
                String configJson = json.getString(JSON_KEY_CONFIG);
                res = g.fromJson(configJson, GsonMapButtonConfig.class);
            } catch (JsonSyntaxException jso) {
                Crashlytics.logException(jso);
            } catch (JSONException jse) {
                Crashlytics.logException(jse);
            }
        }
        return res;
    }

    @Override
    public LinkButtonConfig getLinkConfig() {
        return new JsonLinkButtonConfig((JSONObject) get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public ArtezButtonConfig getArtezConfig() {
        return new JsonArtezButtonConfig((JSONObject) get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public RssButtonConfig getRssConfig() {
        return new JsonRssButtonConfig((JSONObject) get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public QuizButtonConfig getQuizConfig() {
        JSONObject tmp = (JSONObject) get(JSON_KEY_CONFIG);
        // Returns null instead of wrapping when get yields no config object.
        return tmp == null ? null : new JsonQuizButtonConfig(tmp, appData);
    }

    @Override
    public ScannerButtonConfig getScannerConfig() {
        JSONObject tmp = (JSONObject) get(JSON_KEY_CONFIG);
        return tmp == null ? null : new JsonScannerButtonConfig(tmp, appData);
    }

    @Override
    public Position getPosition() {
        String sres = getString(JSON_KEY_POSITION);
        // Uses Position.parse, while detail buttons use Position.fromCmsJsonKey for a key of the
        // same name.
        return Position.parse(sres);
    }

    @Override
    public String getAccessCode() {
        return getString(JSON_KEY_ACCESS_CODE);
    }

    @Override
    public List<IDetailButton> getDetailButtons() {
        List<IDetailButton> res = new ArrayList<IDetailButton>();
        try {
            // A fresh list is built on every call, and nothing is cached here, unlike getTargets.
            if (hasValidProperty(JSON_KEY_DETAIL_BUTTONS)) {
                for (JSONObject detailButtonJson : new JsonObjectArrayIterator(json.getJSONArray(JSON_KEY_DETAIL_BUTTONS))) {
                    res.add(new JsonDetailButton(detailButtonJson, appData));
                }
            }
        } catch (JSONException e) {
            // malformed detail buttons: return what was parsed so far
        }
        return res;
    }

    @Override
    public String getFavoritesLabel() {
        return getString(JSON_KEY_FAVORITES_LABEL);
    }

    @Override
    public boolean isConnections() {
        return getInt(JSON_KEY_CONNECTIONS) == 1;
    }

    @Override
    public boolean isSearchable() {
        return getInt(JSON_KEY_SEARCHABLE) == 1;
    }

    @Override
    public DisplayTo getDisplayTo() {
        String sres = getString(JSON_KEY_DISPLAY_TO);
        DisplayTo tmp = null;
        tmp = DisplayTo.parse(sres);
        //Default to Everyone if display to not defined
        if (tmp == null) {
            tmp = DisplayTo.EVERYONE;
        }
        return tmp;
    }

    @Override
    public boolean isDisplayFirstPhotoInline() {
        boolean result = getInt(JSON_KEY_DISPLAY_FIRST_PHOTO_INLINE) == 1;
        return result;
    }

    @Override
    public String authUserTagPrefix() {
        // Passes null as the default, so an absent prefix returns null.
        return getString(JSON_KEY_AUTH_USER_TAG_PREFIX, null);
    }

    @Override
    public List<Target> getTargets() {
        try {
            // Built only on the first call, so an absent targets array caches an empty list that
            // later calls return.
            if (targetList == null) {
                targetList = new ArrayList<>();
                JSONArray targetsJArray = getJSONArrayValueOrNull(JSON_KEY_TARGETS);

                if (targetsJArray == null) {
                    return targetList;
                }

                for (int i = 0; i < targetsJArray.length(); ++i) {
                    // Entries that Target.parse maps to null are dropped.
                    Target target = Target.parse(targetsJArray.getString(i));
                    if (target != null) {
                        targetList.add(target);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        // If reading an entry threw, the targets parsed before it stay cached and are returned.
        return targetList;
    }

    @Override
    public boolean isAndroidButton() {
        // Becomes true once any parsed target is Target.ANDROID, so a button with no targets is
        // not an Android button.
        boolean isAndroidButton = false;
        List<Target> targets = getTargets();
        if (targets != null) {
            for (Target target : targets) {
                if (target == Target.ANDROID) {
                    isAndroidButton = true;
                    break;
                }
            }
        }

        return isAndroidButton;
    }
}
