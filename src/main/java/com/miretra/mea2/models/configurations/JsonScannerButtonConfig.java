/*
 * Reads scanner button settings from a JSONObject: three optional colours, sound, a duplicate
 * timeout, title and bottom text, required vCard fields and URL-opening flags. Like the quiz
 * config, it is Parcelable by writing only the JSON text, and CREATOR yields null when the parcel
 * constructor throws JSONException.
 */
package com.miretra.mea2.models.configurations;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonScannerButtonConfig extends AbstractJsonObject implements ScannerButtonConfig {
	private static final String TOP_TITLE_COLOR = "topTitleColor";
	private static final String BOTTOM_TEXT_COLOR = "bottomTextColor";
	private static final String BG_COLOR = "bgColor";
	private static final String SOUND = "sound";
	private static final String DUPLICATE_TIMEOUT = "duplicateTimeout";
	private static final String TOP_TITLE = "topTitle";
	private static final String BOTTOM_TEXT = "bottomText";
	private static final String VCARD_FIELDS = "vcardFields";
	private static final String OPEN_URLS = "openUrls";
	private static final String OPEN_URLS_EXTERNAL = "openUrlsExternal";

	public static final Parcelable.Creator<JsonScannerButtonConfig> CREATOR = new Parcelable.Creator<JsonScannerButtonConfig>() {
		@Override
		public JsonScannerButtonConfig createFromParcel(Parcel in) {
			JsonScannerButtonConfig result = null;

			try {
				result = new JsonScannerButtonConfig(in);
			} catch (JSONException e) {}

			return result;
		}

		@Override
		public JsonScannerButtonConfig[] newArray(int size) {
			return new JsonScannerButtonConfig[size];
		}
	};

	public JsonScannerButtonConfig(JSONObject json, AppData appData) {
		super(json, appData);
	}

	protected JsonScannerButtonConfig(Parcel parcel) throws JSONException {
		super(parcel);
	}

	@Override
	public Integer getTopTitleColor() {
		// Null or empty text gives null. Otherwise Color.parseColor turns the text into an ARGB
		// int, for example "#FF0000" into 0xFFFF0000, and throws IllegalArgumentException for text
		// it cannot parse. The other two colour getters follow the same rule.
		String strValue = getString(TOP_TITLE_COLOR);
		return (strValue != null && !strValue.isEmpty()) ? Color.parseColor(strValue) : null;
	}

	@Override
	public Integer getBottomTextColor() {
		String strValue = getString(BOTTOM_TEXT_COLOR);
		return (strValue != null && !strValue.isEmpty()) ? Color.parseColor(strValue) : null;
	}

	@Override
	public Integer getBgColor() {
		String strValue = getString(BG_COLOR);
		return (strValue != null && !strValue.isEmpty()) ? Color.parseColor(strValue) : null;
	}

	@Override
	public boolean isSoundEnabled() {
		// The fallback is true, so sound plays unless the key turns it off.
		return getBoolean(SOUND, true);
	}

	@Override
	public Integer getDuplicateTimeout() {
		return getInteger(DUPLICATE_TIMEOUT);
	}

	@Override
	public String getTopTitle() {
		return getString(TOP_TITLE);
	}
	
	@Override
	public String getBottomText() {
		return getString(BOTTOM_TEXT);
	}

	@Override
	public List<String> getVcardFields() {
		String val = getString(VCARD_FIELDS, null);

		// The text is split at commas along with any spaces beside them, so "name , email,phone"
		// gives [name, email, phone]. Only spaces next to commas are dropped, so a leading space
		// on the first item stays. An empty string gives a one-item list holding "". The list from
		// Arrays.asList has a fixed size.
		return val == null ? null : Arrays.asList(val.split("[ ]*,[ ]*"));
	}

	@Override
	public boolean openUrlsEnabled() {
		return getBoolean(OPEN_URLS, false);
	}

	@Override
	public boolean openUrlsExternally() {
		return getBoolean(OPEN_URLS_EXTERNAL, false);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// As in the quiz config, a null json writes nothing to the parcel, and AppData is never
		// written.
		if (json != null) {
			dest.writeString(json.toString());
		}
	}
}
