/*
 * Wraps a festival's JSON description and exposes it through the Festival interface, reading
 * values by key from the json object and appData held by AbstractJsonObject. Most getters are
 * one-line key lookups through inherited helpers. The rest turn nested arrays into images,
 * children, time ranges or features, and most of them answer JSON or date errors with an empty
 * list, null or a default instead of throwing. Two results are cached on the instance: the parsed
 * feature list, and the children place coordinates that Gson loads from an app asset named after
 * the festival id. JsonChild wraps each entry of the "children" array in the same way.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFestival extends AbstractJsonObject implements Festival
{
	private static final String ALERT_CODE = "alertCode";
	
	public static final String ADHOC_DEFAULT_CHILD_APP = "defaultChildApp";
	public static final String ADHOC_ACTIVE_WELCOME_PAGE = "activeWelcomePage";
	public static final String FEATURES = "features";
	public static final String ANDROID_ASSET = "androidAsset";
	public static final String WELCOME_AUTO_CONTINUE_SECONDS = "welcomeAutoContinueSeconds";
	public static final String ADHOC_APP_AUTOSELECT_TIMEOUT = "appAutoselectTimeout";
	public static final String ADHOC_ALWAYS_CHOOSE_CHILDREN_ON_STARTUP = "alwaysChooseChildrenOnStartup";
	public static final String ADHOC_ALWAYS_CHOOSE_DEFAULT_CHILD_APP = "alwaysChooseDefaultChildApp";

	/**
	 * Placeholder replaced by a language code in ADHOC_L_FRAME_IT_CAM_SHARING_MESSAGE, so "en"
	 * gives the key "l.frameItCam.en.sharingMessage"; see getPhotoShareMessage.
	 */
	public static final String ADHOC_LANGUAGE = "{lan}";

	public static final String ADHOC_L_FRAME_IT_CAM_SHARING_MESSAGE = "l.frameItCam.{lan}.sharingMessage";

	public static final String ADHOC_BUTTON_TITLE_COLOR = "ButtonTitleColour";
	public static final String ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION = "AndroidSequentialPageControlsPosition";
	public static final String ADHOC_ENABLE_CHAT_AUTH_BY_TRUST = "enableChatAuthByTrust";
	
	/**
	 * One instance is shared by every festival and is used for both check-in and souvenir cam
	 * contest ranges. The Z pattern letter expects an RFC 822 offset such as
	 * "2015-07-01T18:00:00-0400".
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final String TAG = JsonFestival.class.getName();
	private static final String PASSWORD_ALERT_TITLE = "passwordAlertTitle";
	private static final String AUTH_LOGOUT_LABEL = "authLogoutLabel";
	private static final String AUTH_LOGIN_LABEL = "authLoginLabel";
	private static final String AUTH_WELCOME_MESSAGE = "authWelcomeMessage";
	private static final String AUTH_LINKEDIN_LABEL = "authLinkedInLabel";
	private static final String AUTH_FACEBOOK_LABEL = "authFacebookLabel";
	private static final String AUTH_GUEST_LABEL = "authGuestLabel";
	private static final String AUTH_PASSWORD_LABEL = "authPasswordLabel";
	private static final String AUTH_USERNAME_LABEL = "authUsernameLabel";
	private static final String AUTH_FAILURE_MESAGE = "authFailureMesage";
	private static final String AUTH_LOGIN_PREAMBLE = "authLoginPreamble";
	private static final String AUTH_SHOW_ME_LABEL = "authShowMeLabel";
	private static final String AUTH_SELF_CHOICE_MESSAGE = "authSelfChoiceMessage";
	private static final String AUTH_SELF_CHOICE_CONFIRM_MESSAGE = "authSelfChoiceConfirmMessage";
	private static final String AUTH_UPLOAD_AVATAR_LABEL = "authUploadAvatarLabel";
	private static final String AUTH_PAGE_TAG_ID = "authPageTagId";
	private static final String AUTH_SKIP = "authSkip";
	private static final String AUTH_TYPE = "authType";
	private static final String MAPS = "maps";
	private static final String LANDING_SCREENS = "landingScreens";
	
	private static final String LEADERBOARD = "leaderboard";
	
	private static final String PARENT = "parent";
	/**
	 * Sentinel compared by reference in getChildrenPlaces to remember that the places asset could
	 * not be read, so it is not reopened on every call. It is never handed to callers.
	 */
	private static final List<IFestivalPlacesCoordinates> NO_CHILDREN_PLACES_DEFINED = new ArrayList<IFestivalPlacesCoordinates>();
	private static final String AUTH_ASK_FOR_EMAIL = "authAskForEmail";
	public static final String ARTEZ_EVENT_ID = "artezEventId";
	
	
	
	/**
	 * Null until getFestivalFeatures first runs, then holds the parsed list for the life of this
	 * object.
	 */
	private List<Festival.Feature> featureList;
	
	/**
	 * Three states: null means not loaded yet, NO_CHILDREN_PLACES_DEFINED means loading failed,
	 * and anything else is the Gson result.
	 */
	private List<IFestivalPlacesCoordinates> childrenPlaces;

	public JsonFestival(JSONObject json, AppData appData)
	{
		super(json, appData);
	}

	public long getId()
	{
		return getLong("id");
	}

	@Override
	public Integer getButtonTitleColour()
	{
		Integer result = null;
		// Returns null when the property is absent, or when it is not a plain hex number that fits
		// an int.
		if (JSONUtils.hasValidProperty(json, ADHOC_BUTTON_TITLE_COLOR))
		{
			try
			{
				String colorHex = json.getString(ADHOC_BUTTON_TITLE_COLOR);
				// Parsed as base 16 with no prefix: "FF0000" gives 16711680. A leading "#", or a
				// value above 7FFFFFFF such as "FFFFFFFF", throws NumberFormatException and leaves
				// result null.
				result = Integer.valueOf(colorHex, 16);
			}
			catch (JSONException e)
			{
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		return result;
	}

	@Override
	public String getAndroidSequentialPageControlsPosition()
	{
		String result = null;
		if (JSONUtils.hasValidProperty(json, ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION))
		{
			try
			{
				result = json.getString(ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION);
			}
			catch (JSONException e)
			{
			}
		}
		
		return result;
	}

	@Override
	public String[] getLanguages()
	{
		try
		{
			// If "localizations" is missing or cannot be read as an array of strings, the catch
			// below falls back to English and French.
			JSONArray locArray = json.getJSONArray("localizations");
			String[] locals = new String[locArray.length()];
			for (int i = 0; i < locals.length; i++)
			{
				locals[i] = locArray.getString(i);
			}

			return locals;
		}
		catch (JSONException e)
		{
			return new String[] { "en", "fr" };
		}
	}

	@Override
	public Festival.Theme getTheme()
	{
		String value = getString("theme");
		return Festival.Theme.parse(value);
	}

	@Override
	public List<Image> getSplashScreenBackgrounds()
	{
		return getFilteredAndroidImages("splashScreens");
	}

	/**
	 * Keeps only entries whose androidAsset property is the integer 1. Null entries, entries
	 * without a valid androidAsset and entries whose androidAsset cannot be read as an int are
	 * left out, so the result may be empty but is never null.
	 */
	private List<Image> getFilteredAndroidImages(String imageListKey) 
	{
		List<Image> resImageList = new ArrayList<Image>();
		for(JSONObject imageJObject: getObjectIteratorProperty(imageListKey))
		{
			if(imageJObject == null)
			{
				continue;
			}
			
			if(JSONUtils.hasValidProperty(imageJObject, ANDROID_ASSET))
			{
				try
				{
					// Any other value, such as 0, marks an asset that is not for Android and is
					// skipped.
					if(imageJObject.getInt(ANDROID_ASSET) == 1) //Add only android assets
					{
						resImageList.add(new JsonImage(imageJObject, appData));
					}
				}
				catch(JSONException e)
				{
					Log.w(TAG, "Failed to check 'androidAsset' image property", e);
				}
			}
		}
		
		return resImageList;
	}

	@Override
	public Image getIcon()
	{
		return getImage("icon");
	}

	@Override
	public List<Image> getLandingScreenBackgrounds()
	{
		return getFilteredAndroidImages(LANDING_SCREENS);
	}

	@Override
	public URL getRssURL()
	{
		return getURL("rssFeed");
	}

	@Override
	public String getPackage()
	{
		return getString("package");
	}
	
	@Override
	public boolean featureEnabled(Festival.Feature value)
	{
		boolean result = false;
		if(getFestivalFeatures() != null)
		{
			for(Festival.Feature feature: getFestivalFeatures())
			{
				if(feature == value)
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Built once and then cached. Names that Feature.parse maps to null are dropped. Because
	 * featureList is assigned before parsing starts, a JSONException part-way through leaves a
	 * partial list that later calls keep returning.
	 */
	public List<Festival.Feature> getFestivalFeatures() 
	{
		if(featureList == null)
		{
			try 
			{
				featureList = new ArrayList<Festival.Feature>();
				JSONArray featuresJArray = getJSONArrayValueOrNull(FEATURES);
				if(featuresJArray == null)
				{
					return featureList;
				}
				
				for(int i=0;i<featuresJArray.length();i++)
				{
					Festival.Feature feature = Festival.Feature.parse(featuresJArray.getString(i));
					if(feature != null) 
					{
						featureList.add(feature);
					}
				}
			} 
			catch(JSONException e)
			{
				return featureList;
			}
		}
		
		return featureList;
	}

	@Override
	public String getFacebookAppId()
	{
		return getString("facebookAppId");
	}

	@Override
	public long getCheckinMovingInterval()
	{
		// Falls back to 60 when the property is absent. The two intervals below fall back to 300
		// (60 * 5) and 600 (60 * 10).
		return getLong("checkinMovingInterval", 60L);
	}

	@Override
	public long getCheckinStationaryInterval()
	{
		return getLong("checkinStationaryInterval", 60L * 5L);
	}

	@Override
	public long getCheckinLifetime()
	{
		return getLong("checkinLifetime", 60L * 10L);
	}

	@Override
	public List<TimeRange> getCheckinTimeRanges()
	{
		// Parsed again on every call; nothing is cached. Any failure, such as a missing array, a
		// missing start or end, or a date not matching UTC_FORMAT, ends the loop. Ranges parsed
		// before the failure are kept and later ones are lost.
		List<TimeRange> timeRanges = new ArrayList<TimeRange>();
		try
		{
			JSONArray jsonTimeRanges = json.getJSONArray("checkinTimeRanges");

			for (JSONObject timeRange : new JsonObjectArrayIterator(jsonTimeRanges))
			{
				Date start = UTC_FORMAT.parse(timeRange.getString("start"));
				Date end = UTC_FORMAT.parse(timeRange.getString("end"));

				timeRanges.add(new TimeRange(start, end));
			}
		}
		catch (Exception e)
		{
			// do nothing, return empty result set below.
		}

		return timeRanges;
	}

	@Override
	public DateTimeZone getTimezone()
	{
		// A null default makes an absent timezone give null instead of a zone. Joda's forID throws
		// IllegalArgumentException for an id it does not know.
		String timeZone = getString("timezone", null);
		
		return timeZone != null ? 
				DateTimeZone.forID(timeZone) : 
				null;
	}

	@Override
	public List<Child> getChildren()
	{
		// Each call builds new JsonChild wrappers that share this festival's appData. A JSON error
		// midway keeps the children already added.
		List<Festival.Child> children = new ArrayList<Festival.Child>();
		try
		{
			if (json.has("children"))
			{
				for (JSONObject childJson : new JsonObjectArrayIterator(json.getJSONArray("children")))
				{
					children.add(new JsonChild(childJson, appData));
				}
			}
		}
		catch (JSONException e)
		{
			// do nothing, return empty result set below.
		}

		return children;
	}

	@Override
	public String getTitle()
	{
		return getString("title");
	}

	@Override
	public String getSubtitle()
	{
		return getString("subtitle");
	}

	@Override
	public String getShortTitle()
	{
		return getString("shortTitle");
	}

	public String getDescription()
	{
		return getString("description");
	}

	@Override
	public URL getURL()
	{
		return getURL("url");
	}

	@Override
	public String getAdmission()
	{
		return getString("admission");
	}

	@Override
	public String getDirections()
	{
		return getString("directions");
	}

	@Override
	public URL getTicketURL()
	{
		return getURL("ticketUrl");
	}

	@Override
	public String getTicketPhoneNumber()
	{
		return getString("ticketPhoneNumber");
	}

	@Override
	public String getTicketDescription()
	{
		return getString("ticketDescription");
	}

	@Override
	public String getTweetMessage()
	{
		return getString("tweetMessage");
	}

	@Override
	public String getFacebookShareMessage()
	{
		return getString("facebookShareMessage");
	}

	@Override
	public URL getFacebookShareURL()
	{
		return getURL("facebookShareUrl");
	}

	@Override
	public List<Image> getMaps()
	{
		List<Image> resImageList = new ArrayList<Image>();
		for(JSONObject mapJObject: getObjectIteratorProperty(MAPS))
		{
			if(mapJObject != null)
			{
				resImageList.add(new JsonImage(mapJObject, appData));
			}
		}
		
		return resImageList;
	}

	@Override
	public boolean isCheckinEnabled()
	{
		// Both comparisons are strict, so a moment exactly at a range's start or end does not
		// count as inside it. Ranges that fail to parse were already dropped by
		// getCheckinTimeRanges.
		Date today = Calendar.getInstance(Locale.US).getTime();
		for (TimeRange eachTimeRange : getCheckinTimeRanges())
		{
			if (today.after(eachTimeRange.getStart()) && today.before(eachTimeRange.getEnd()))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String getCheckinUnavailable()
	{
		return getString("checkinUnavailable");
	}

	@Override
	public String getCheckinNotCheckedIn()
	{
		return getString("checkinNotCheckedIn");
	}

	@Override
	public String getCheckinAnonymousMessage()
	{
		return getString("checkinAnonymousMessage");
	}

	@Override
	public String getCheckinFacebookMessage()
	{
		return getString("checkinFacebookMessage");
	}

	@Override
	public String getCheckinFacebookShareMessage()
	{
		return getString("checkinFacebookShareMessage");
	}

	@Override
	public URL getCheckinFacebookShareUrl()
	{
		return getURL("checkinFacebookShareUrl");
	}

	@Override
	public boolean isSouvenirCamContestEnabled()
	{
		// The contest is off unless souvenirCamContest holds a positive number, and only then are
		// the time ranges checked.
		int enabled = getInt("souvenirCamContest");
		if (enabled <= 0)
		{
			return false;
		}

		Date today = Calendar.getInstance(Locale.US).getTime();
		// Set as soon as any entry exists, even one that later fails to parse. A single malformed
		// range therefore still makes the method return false rather than true.
		boolean timeRangesAreSpecified = false;
		for (JSONObject eachTimeRange : getObjectIteratorProperty("souvenirCamContestTimeRanges"))
		{
			timeRangesAreSpecified = true;
			try
			{
				// Example: with no souvenirCamContestTimeRanges entries the method returns true.
				// With one range that has already ended, it returns false.
				Date start = UTC_FORMAT.parse(eachTimeRange.getString("start"));
				Date end = UTC_FORMAT.parse(eachTimeRange.getString("end"));

				if (today.after(start) && today.before(end))
				{
					return true;
				}
			}
			catch (ParseException e)
			{
				Log.e(TAG, "Could not parse souvenir cam contest time range", e);
				Crashlytics.logException(e);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Could not parse souvenir cam contest time range", e);
				Crashlytics.logException(e);
			}
		}

		// If any time ranges were in the JSON, then this function will indicate that no contest is currently running.
		// But if no time ranges were in the JSON, then it is indicated that the contest is always running.
		if (timeRangesAreSpecified)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public String getSouvenirCamContestDestinationEmail()
	{
		return getString("souvenirCamContestDestinationEmail");
	}

	@Override
	public String getSouvenirCamContestButtonText()
	{
		return getString("souvenirCamContestButtonText");
	}

	@Override
	public String getSouvenirCamContestEmailSubject()
	{
		return getString("souvenirCamContestEmailSubject");
	}

	@Override
	public String getSouvenirCamContestEmailBody()
	{
		return getString("souvenirCamContestEmailBody");
	}

	public String getChildSelectionHeading()
	{
		return getString("childSelectionHeading");
	}

	public String getChildSelectionDescription()
	{
		return getString("childSelectionDescription");
	}
	
	@Override
	public URL getExternalMapURL() 
	{
		return getURL("externalMapUrl");
	}
	
	@Override
	public Image getCheckinAnonymousMarker() 
	{
		return getImage("checkinAnonymousMarker");
	}
	
	@Override
	public Festival getParent()
	{
		try
		{
			// Both an absent key and an explicit JSON null mean there is no parent. Otherwise each
			// call wraps the nested object in a new JsonFestival that shares this appData.
			if (!json.has(PARENT) || json.isNull(PARENT))
			{
				return null;
			}
			
			return new JsonFestival(json.getJSONObject(PARENT), appData);
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "Error parsing property: " + PARENT);
			Crashlytics.logException(e);
		}
		
		return null;
	}
	/**
	 * Wraps one entry of the parent's "children" array. Unlike the festival's own getters, its
	 * splash and landing lists do not filter by androidAsset, and they only skip null entries.
	 */
	public static class JsonChild extends AbstractJsonObject implements Festival.Child
	{
		protected JsonChild(JSONObject json, AppData appData)
		{
			super(json, appData);
		}

		@Override
		public long getId()
		{
			return getLong("id");
		}

		@Override
		public double getAveragePlaceLatitude()
		{
			return getDouble("avgPlaceLatitude");
		}

		@Override
		public double getAveragePlaceLongitude()
		{
			return getDouble("avgPlaceLongitude");
		}

		
		@Override
		public String getTitle()
		{
			return getString("title");
		}

		@Override
		public String toString()
		{
			// The text form of a child is just its title.
			return getTitle();
		}

		@Override
		public List<Image> getSplashScreenBackgrounds()
		{
			List<Image> splashes = new ArrayList<Image>();
			for(JSONObject eachSplash: getObjectIteratorProperty("splashScreens"))
			{
				if(eachSplash != null)
				{
					splashes.add(new JsonImage(eachSplash, appData));
				}
			}
			
			return splashes;
		}

		@Override
		public List<Image> getLandingScreenBackgrounds()
		{
			List<Image> backgrounds = new ArrayList<Image>();
			for(JSONObject eachBackground: getObjectIteratorProperty(LANDING_SCREENS))
			{
				if(eachBackground != null)
				{
					backgrounds.add(new JsonImage(eachBackground, appData));
				}
			}
			
			return backgrounds;
		}
	}

	@Override
	public boolean shouldDisplayButtonLabels()
	{
		// Only an exact value of 1 turns labels on. If the property is absent the default 0 is
		// used, which gives false.
		return getLong("displayButtonTitles", 0L) == 1L;
	}

	@Override
	public String getPassword()
	{
		// The null default makes an absent password give null.
		return getString("password", null);
	}
	
	@Override
	public Date getWhamCityLightsStart()
	{
		return getDatetime("whamCityLightsStart");
	}

	@Override
	public Date getWhamCityLightsEnd()
	{
		return getDatetime("whamCityLightsEnd");
	}

	@Override
	public String getWhamCityLightsUnavailableMessageEnglish()
	{
		return getString("whamCityLightsUnavailableMessage_en");
	}

	@Override
	public String getWhamCityLightsUnavailableMessageFrench()
	{
		return getString("whamCityLightsUnavailableMessage_fr");
	}
	
	@Override
	public String getArtezEventId()
	{
		return getString(ARTEZ_EVENT_ID, null);
	}
	
	public long getLandingScreenBackgroundsHash()
	{
		return getPropertyHash(LANDING_SCREENS);
	}

	@Override
	public boolean isActiveWelcomePageEnabled()
	{
		return getBoolean(ADHOC_ACTIVE_WELCOME_PAGE, false);
	}

	@Override
	public long getDefaultChildApp()
	{
		String value = getString(ADHOC_DEFAULT_CHILD_APP);
		// Returns -1 when the value is absent, empty or exactly "closest"; otherwise
		// Long.parseLong is used, so "42" gives 42 and any other non-numeric text throws
		// NumberFormatException.
		return value != null && !value.isEmpty() && value.compareTo("closest") != 0 ? Long.parseLong(value): -1L;
	}

	@Override
	public int getAppAutoselectTimeout()
	{
		// Falls back to 0 when the property is absent.
		return getInt(ADHOC_APP_AUTOSELECT_TIMEOUT, 0);
	}

	@Override
	public boolean isAlwaysChooseChildrenOnStartup()
	{
		return getBoolean(ADHOC_ALWAYS_CHOOSE_CHILDREN_ON_STARTUP, false);
	}

	@Override
	public boolean isAlwaysChooseDefaultChildApp()
	{
		return getBoolean(ADHOC_ALWAYS_CHOOSE_DEFAULT_CHILD_APP, false);
	}

	@Override
	public boolean isChatAuthByTrustEnabled() {
		return getBoolean(ADHOC_ENABLE_CHAT_AUTH_BY_TRUST, false);
	}

	
	@Override
	public String getPhotoShareMessage()
	{
		// Tries the app's languages in order and returns the message for the first one whose key
		// holds a valid value. If appData is null or has no languages, only "en" is tried.
		// Example: for languages {"fr", "en"}, "l.frameItCam.fr.sharingMessage" is checked first.
		// The method returns null when no language matches.
		String[] languageList = null;
		if(appData != null)
		{
			languageList = appData.getLanguages();
		}
		
		if(languageList == null || languageList.length < 1)
		{
			languageList = new String[] { "en" };
		}
		
		for(String lanCode: languageList)
		{
			String sharingMessageProperty = JsonFestival.ADHOC_L_FRAME_IT_CAM_SHARING_MESSAGE.replace(JsonFestival.ADHOC_LANGUAGE, lanCode);
			if(hasValidProperty(sharingMessageProperty))
			{
				return getString(sharingMessageProperty);
			}
		}
		
		return null;
	}

	@Override
	public List<IFestivalPlacesCoordinates> getChildrenPlaces(Context context) 
	{
		// Checked first so that an asset that already failed to load is not reopened.
		if(childrenPlaces == NO_CHILDREN_PLACES_DEFINED)
		{
			return null;
		}
				
		if(childrenPlaces == null)
		{
			try
			{
				 Type listType = new TypeToken<ArrayList<GsonFestivalPlacesCoordinates>>(){}.getType();
				 // The asset name comes from the festival id, so id 12 reads
				 // "childrenPlaces12.json".
				 String fileName = String.format("childrenPlaces%s.json", getId());
				 Reader streamReader = new InputStreamReader(context.getAssets().open(fileName));
				 
				 // The finally block closes the reader even when Gson throws while parsing.
				 try {
					 childrenPlaces = new Gson().fromJson(streamReader, listType);
				 } finally {
					 streamReader.close();
				 }
			}
			catch(IOException e)
			{
				// Only an IOException, such as a missing asset, is remembered as the sentinel, and
				// that failure is never retried. Gson parse errors are not caught here.
				childrenPlaces = NO_CHILDREN_PLACES_DEFINED;
			}
		}
		
		// Checked again so that a load that failed during this call returns null instead of the
		// sentinel list.
		if(childrenPlaces == NO_CHILDREN_PLACES_DEFINED)
		{
			return null;
		}
		
		return childrenPlaces;
	}

	@Override
	public String getAlertCode()
	{
		return getString(ALERT_CODE);
	}

	@Override
	public String getAuthLoginPreamble()
	{
		return getString(AUTH_LOGIN_PREAMBLE);
	}

	@Override
	public String getAuthFailureMessage()
	{
		return getString(AUTH_FAILURE_MESAGE);
	}

	@Override
	public String getAuthUsernameLabel()
	{
		return getString(AUTH_USERNAME_LABEL);
	}

	@Override
	public String getAuthPasswordLabel()
	{
		return getString(AUTH_PASSWORD_LABEL);
	}

	@Override
	public String getAuthGuestLabel()
	{
		return getString(AUTH_GUEST_LABEL);
	}

	@Override
	public String getAuthFacebookLabel()
	{
		return getString(AUTH_FACEBOOK_LABEL);
	}

	@Override
	public String getAuthLinkedInLabel()
	{
		return getString(AUTH_LINKEDIN_LABEL);
	}

	@Override
	public String getAuthWelcomeMessage()
	{
		return getString(AUTH_WELCOME_MESSAGE);
	}

	@Override
	public String getAuthLoginLabel()
	{
		return getString(AUTH_LOGIN_LABEL);
	}

	@Override
	public String getAuthLogoutLabel()
	{
		return getString(AUTH_LOGOUT_LABEL);
	}

	@Override
	public String getAuthShowMeLabel()
	{
		return getString(AUTH_SHOW_ME_LABEL);
	}

	@Override
	public String getAuthSelfChoiceMessage()
	{
		return getString(AUTH_SELF_CHOICE_MESSAGE);
	}

	@Override
	public String getAuthSelfChoiceConfirmMessage()
	{
		return getString(AUTH_SELF_CHOICE_CONFIRM_MESSAGE);
	}

	@Override
	public String getAuthUploadAvatarLabel()
	{
		return getString(AUTH_UPLOAD_AVATAR_LABEL);
	}

	@Override
	public long getAuthPageTagId()
	{
		return getLong(AUTH_PAGE_TAG_ID);
	}

	@Override
	public boolean isAuthSkip()
	{
		// Only the value 1 means the login can be skipped; any other number gives false.
		// isAuthAskForEmail below follows the same rule.
		return getInt(AUTH_SKIP) == 1;
	}

	@Override
	public Festival.AuthType getAuthType()
	{
		return Festival.AuthType.parse(getString(AUTH_TYPE));
	}

	@Override
	public String getPasswordAlertTitle()
	{
		return getString(PASSWORD_ALERT_TITLE);
	}
	
	public List<LeaderboardItem> getLeaderboard()
	{
		// The property is read as a string and parsed by Gson as JSON text into
		// GsonLeaderboardItem objects. A new list is built on every call, and null is returned
		// when the value is absent.
		String strValue = getString(LEADERBOARD, null);
		if(strValue == null)
			return null;

		Type listType = new TypeToken<ArrayList<GsonLeaderboardItem>>(){}.getType();
		List<LeaderboardItem> leaderboardList = new Gson().fromJson(strValue, listType);
		return leaderboardList;
	}

	@Override
	public boolean isAuthAskForEmail()
	{
		return getInt(AUTH_ASK_FOR_EMAIL) == 1;
	}

	@Override
	public int getWelcomeAutoContinueSeconds() {
		// Falls back to 3 when the property is absent.
		return getInt(WELCOME_AUTO_CONTINUE_SECONDS, 3);
	}
}
