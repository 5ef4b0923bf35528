/*
 * Wraps one media item's JSON for the Media interface and makes it Parcelable by writing its JSON
 * text, which the Parcel constructor reads back through CREATOR. Tags are looked up in appData by
 * numeric id. The image list is taken from per-language objects nested under language-code keys.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMedia extends AbstractJsonObject implements Media
{
	private static final String TAG_IDS = "tagIds";
	private static final String TAG = JsonMedia.class.getName();

	private static final String IMAGES = "images";

	public JsonMedia(JSONObject json, AppData appData)
	{
		super(json, appData);
	}

	protected JsonMedia(Parcel pc) throws JSONException
	{
		super(pc);
	}

	@Override
	public long getId()
	{
		return getLong("id");
	}

	@Override
	public String getRole()
	{
		return getString("role");
	}

	@Override
	public List<MediaTag> getTags()
	{
		// Ids that appData cannot resolve are skipped. A JSONException stops the loop and keeps
		// the tags found before it, so the result is never null.
		List<MediaTag> tags = new ArrayList<MediaTag>();
		if(JSONUtils.hasValidProperty(json, TAG_IDS))
		{
			try
			{
				JSONArray tagIdArray = json.getJSONArray(TAG_IDS);
				if(tagIdArray.length() > 0)
				{
					for(int i=0,n=tagIdArray.length();i<n;i++)
					{
						MediaTag tag = appData.getMediaTag(tagIdArray.getInt(i));
						if(tag != null)
						{
							tags.add(tag);
						}
					}
				}
			}
			catch(JSONException e)
			{
				Log.e(TAG, "Error Parsing tagIds from media");
				Crashlytics.logException(e);
			}
		}
		
		return tags;
	}

	@Override
	public String getTitle()
	{
		return getString("title");
	}

	@Override
	public String getDescription()
	{
		return getString("description");
	}

	@Override
	public List<Image> getImageList() 
	{
		// Languages are tried in appData's order, and the first language object with a non-empty
		// images array wins. Example: with languages en, fr and an empty "en" images array, fr's
		// images are returned. Null, not an empty list, is returned when no language has images.
		List<Image> res = null;
		for(String language: appData.getLanguages())
		{
			if(hasValidProperty(language))
			{
				try
				{
					JSONObject langObject = json.getJSONObject(language);
					if(JSONUtils.hasValidProperty(langObject, IMAGES))
					{
						JSONArray imageArrayJson = langObject.getJSONArray(IMAGES);
						if(imageArrayJson.length() >= 1)
						{
							res = new ArrayList<Image>();
							for(JSONObject imageJObj: new JsonObjectArrayIterator(imageArrayJson))
							{
								if(imageJObj != null)
								{
									res.add(new JsonImage(imageJObj, appData));
								}
							}
							
							return res;
						}
					}
				}
				catch(JSONException e)
				{
					//Continue looking for that localized iamge
				}
			}
		}
		
		return res;
	}

	/**
	 * Returns null instead of throwing when the parcelled JSON text cannot be parsed.
	 */
	public static final Parcelable.Creator<JsonMedia> CREATOR = new Parcelable.Creator<JsonMedia>()
	{
		@Override
		public JsonMedia createFromParcel(Parcel in)
		{
			try
			{
				return new JsonMedia(in);
			}
			catch(JSONException e)
			{
				return null;
			}
		}

		@Override
		public JsonMedia[] newArray(int size)
		{
			return new JsonMedia[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Only the JSON text is written to the parcel, and nothing at all is written when json is
		// null.
		if(json != null)
		{
			dest.writeString(json.toString());
		}
	}
}
