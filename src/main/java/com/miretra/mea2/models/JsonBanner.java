/*
 * A banner read lazily from a JSONObject. Scalar getters read one key per call through the
 * AbstractJsonObject helpers, while sponsors and buttons are resolved by looking up their ids in
 * AppData. Both lookups log a parse failure to Logcat and Crashlytics and return whatever was
 * matched before the failure, instead of throwing. Each call to getImages wraps the images in new
 * JsonImage objects.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBanner extends AbstractJsonObject implements Banner 
{
	private static final String TAG = JsonBanner.class.getName();
	
	private static final String ID = "id";
	private static final String WEIGHT = "weight";
	private static final String DURATION = "duration";
	private static final String SPONSOR_IDS = "sponsorIds";
	private static final String BUTTON_IDS = "buttonIds";
	private static final String TARGET = "target";
	private static final String TITLE = "title";
	private static final String ACTION = "action";
	private static final String INTERNAL = "internal";
	private static final String IMAGES = "images";
	private static final String FOR_HOMESCREEN = "forHomeScreen";
	private static final String FOR_EVERYWHERE = "forEverywhere";
	private static final String STATUS = "status";
	
	public JsonBanner(JSONObject json, AppData appData) {
		super(json, appData);
	}

	public long getId() {
		return getLong(ID);
	}

	public long getWeight() {
		return getLong(WEIGHT);
	}

	public long getDuration() {
		return getLong(DURATION);
	}

	public List<Sponsor> getSponsors() {
		List<Sponsor> sponsors =  new ArrayList<Sponsor>();
		try {
	    	// getJSONArray throws when the key is absent, so a banner with no sponsorIds is logged
	    	// as an error and yields an empty list.
	    	JSONArray sponsorIdArray = this.json.getJSONArray(SPONSOR_IDS);
	    	if (sponsorIdArray.length() > 0) {
	    		int n = sponsorIdArray.length();
		    	for (int i=0;i<n;i++) {
		    		// Ids with no matching sponsor in AppData are dropped without logging.
		    		Sponsor sponsor = this.appData.getSponsor(sponsorIdArray.getInt(i));
		    		if (sponsor != null) {
		    			sponsors.add(sponsor);
		    		}
		    	}
	    	}
		}
		catch (JSONException e ) {
			Log.e(TAG, "Error Parsing sponsorIds from banner");
			Crashlytics.logException(e);
		}
		
		return sponsors;
	}

    @Override
    public List<Button> getButtons() {
        List<Button> buttons = new ArrayList<Button>();
        try {
            // Checking first lets a banner without buttonIds return an empty list without logging,
            // unlike getSponsors.
            if (JSONUtils.hasValidProperty(this.json, BUTTON_IDS)) {
                JSONArray buttonIdArray = this.json.getJSONArray(BUTTON_IDS);
                List<Button> buttonList = this.appData.getButtons();

                for (int i=0; i<buttonIdArray.length(); i++) {
                    long id = buttonIdArray.getLong(i);
                    // Every id is matched against the whole button list, so the result follows the
                    // order of buttonIds, and a repeated id adds its button again: ids [4, 2, 4]
                    // give buttons 4, 2, 4.
                    for (int j=0; j<buttonList.size(); j++)
                    {
                        Button button = buttonList.get(j);
                        if (button != null && id == button.getId()) {
                            buttons.add(button);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error Parsing buttonIds from banner");
            Crashlytics.logException(e);
        }

        return buttons;
    }

    public Banner.Target getTarget() {
		// Parsed from the stored string on every call.
		return Banner.Target.fromStringValue(getString(TARGET));
	}

	public String getTitle() {
		return getString(TITLE);
	}

	public String getAction() {
		return getString(ACTION);
	}

	public boolean isInternal() {
		// A missing internal value defaults to false; the other flags use the one-argument
		// getBoolean.
		return getBoolean(INTERNAL, false);
	}

	public List<Image> getImages() {
		List<Image> images = new ArrayList<Image>();
		for (JSONObject image : getNonEmptyObjectIteratorProperty(IMAGES)) {
			images.add(new JsonImage(image, this.appData));
		}
		return images;
	}

	public boolean isForEverywhere() {
		return getBoolean(FOR_EVERYWHERE);
	}

	public boolean isForHomeScreen() {
		return getBoolean(FOR_HOMESCREEN);
	}

	public long getStatus() {
		return getLong(STATUS);
	}
}
