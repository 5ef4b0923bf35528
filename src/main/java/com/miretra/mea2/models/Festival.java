/*
 * Declares the read-only contract for a festival app's settings: branding, sharing texts,
 * ticketing, login screen labels, check-in timing, child apps, landing images and theme. Feature
 * switches are queried through featureEnabled, and each nested child entry exposes its own
 * backgrounds and averaged place coordinates. The enums AuthType, Feature and Theme each map a
 * lowercase key to a constant, using a case-insensitive parse that returns null for null or
 * unknown input. getChildrenPlaces is the only member that needs an Android Context.
 */
package com.miretra.mea2.models;

import android.content.Context;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeZone;

public interface Festival
{
    public static final long DEFAULT_CHILD_CLOSEST = -1;

    long getId();
	String getPackage();
    String getTitle();
    String getShortTitle();
    String getSubtitle();
    String getDescription();
    String getAdmission();
    int getAppAutoselectTimeout();
    Image getIcon();
    URL getURL();
    String getDirections();
    String getTicketDescription();
    String getTicketPhoneNumber();
    URL getTicketURL();
    URL getExternalMapURL();
    URL getRssURL();

    String getFacebookShareMessage();
    URL getFacebookShareURL();
    String getTweetMessage();
    String getFacebookAppId();

    Festival getParent();

    boolean featureEnabled(Feature feature);

    AuthType getAuthType();
    String getAuthLoginPreamble();
    String getAuthWelcomeMessage();
    String getAuthUsernameLabel();
    String getAuthPasswordLabel();
    String getAuthLoginLabel();
    String getAuthGuestLabel();
    String getAuthFacebookLabel();
    String getAuthLinkedInLabel();
    String getAuthFailureMessage();
    String getAuthSelfChoiceMessage();
    String getAuthSelfChoiceConfirmMessage();
    String getAuthLogoutLabel();
    String getAuthShowMeLabel();
    String getAuthUploadAvatarLabel();
    boolean isAuthSkip();
    boolean isAuthAskForEmail();

    long getAuthPageTagId();

    long getCheckinLifetime();
    long getCheckinMovingInterval();
    long getCheckinStationaryInterval();
    Image getCheckinAnonymousMarker();
    String getCheckinAnonymousMessage();
    String getCheckinFacebookMessage();

	String getCheckinFacebookShareMessage();
	URL getCheckinFacebookShareUrl();

    String getCheckinUnavailable();
    String getCheckinNotCheckedIn();

    String getAlertCode();

    boolean isCheckinEnabled();
    List<TimeRange> getCheckinTimeRanges();

    boolean shouldDisplayButtonLabels();
    int getWelcomeAutoContinueSeconds();
    boolean isActiveWelcomePageEnabled();

    DateTimeZone getTimezone();

    String getPasswordAlertTitle();
    String getPassword();

    String getSouvenirCamContestEmailSubject();
    String getSouvenirCamContestEmailBody();
    String getSouvenirCamContestButtonText();
    String getSouvenirCamContestDestinationEmail();
    boolean isSouvenirCamContestEnabled();

    String getPhotoShareMessage();

    boolean isAlwaysChooseChildrenOnStartup();
    String getChildSelectionHeading();
    String getChildSelectionDescription();
    long getDefaultChildApp();
    boolean isAlwaysChooseDefaultChildApp();
    List<Child> getChildren();
    List<IFestivalPlacesCoordinates> getChildrenPlaces(Context context);

    Date getWhamCityLightsStart();
    Date getWhamCityLightsEnd();
    String getWhamCityLightsUnavailableMessageEnglish();
    String getWhamCityLightsUnavailableMessageFrench();

    long getLandingScreenBackgroundsHash();
    List<Image> getLandingScreenBackgrounds();
    List<Image> getSplashScreenBackgrounds();

    List<LeaderboardItem> getLeaderboard();

    List<Image> getMaps();

    boolean isChatAuthByTrustEnabled();
    String getAndroidSequentialPageControlsPosition();

    /**
     * Returns a boxed Integer, so unlike the int getters it can hold null.
     */
    Integer getButtonTitleColour();

    String getArtezEventId();

    /**
     * One child app entry, with its own landing and splash backgrounds and a single averaged place
     * position as latitude and longitude.
     */
    public interface Child
    {
        long getId();
        String getTitle();
        List<Image> getLandingScreenBackgrounds();
        List<Image> getSplashScreenBackgrounds();
        double getAveragePlaceLatitude();
        double getAveragePlaceLongitude();
    }

    Theme getTheme();

	String[] getLanguages();
	
	public enum AuthType
    {
        NONE("none"),
        INTERNAL("internal"),
        EXTERNAL("external");

		private String jsonKey;

        private AuthType(String jsonKey)
		{
			this.jsonKey = jsonKey;
		}

		public String getJsonKey()
		{
			return jsonKey;
		}

		/**
		 * Unlike the other parse methods, this loop has no break and checks every constant; the
		 * keys are distinct, so at most one matches: "Internal" gives INTERNAL and "sso" gives
		 * null.
		 */
		public static AuthType parse(String jsonKey)
		{
			AuthType result = null;
			if(jsonKey != null)
			{
				for(AuthType value : AuthType.values())
				{
					if(jsonKey.equalsIgnoreCase(value.jsonKey))
						result = value;
				}
			}
			return result;
		}
	}

	/**
	 * Switchable features with hyphenated keys; SLIDESHOW, for instance, is keyed
	 * "slideshow-rotation". No getter exposes the key, so parse is the only way to map text to a
	 * constant.
	 */
	public enum Feature
	{
		FAVORITE_PAGES("favorite-pages"),
		FAVORITE_EVENTS("favorite-events"),
		FAVORITE_PLACES("favorite-places"),
		MOBILE_NOTES("mobile-notes"),
		SLIDESHOW("slideshow-rotation"),
		API_LOCKDOWN("api-lockdown"),
		PHOTO_TAKING_SHAKE("photo-taking-shake"),
		CUSTOM_LANDING_IMAGE("custom-landing-image"),
		CUSTOM_LANDING_IMAGE_W_FULLSCREEN("custom-landing-image-w-fullscreen"),
		MAP_GOOGLE("map-google"),
		MOBILE_IPHONE("mobile-iphone"),
		MOBILE_WEBSITE("mobile-website"),
		MOBILE_ANDROID("mobile-android"),
		MOBILE_BLACKBERRY("mobile-blackberry"),
		SHARING_FACEBOOK("sharing-facebook"),
		SHARING_TWITTER("sharing-twitter"),
		PUSH_LOCATION_FOR_NOTIFICATIONS("push-location-for-notifications"),
        QUIZ("quiz");
		
		private String jsonKey;
		
		private Feature(String jsonKey)
		{
			this.jsonKey = jsonKey;
		}
		
		/**
		 * Case-insensitive and stops at the first match: "MAP-GOOGLE" gives MAP_GOOGLE, while
		 * "map_google" gives null.
		 */
		public static Feature parse(String jsonKey)
		{
			Feature result = null;
			if(jsonKey != null)
			{
				for(Feature feature : Feature.values())
				{
					if(jsonKey.equalsIgnoreCase(feature.jsonKey))
					{
						result = feature;
						break;
					}
				}
			}
			return result;
		}
	}

    /**
     * Colour theme, which can only be resolved from its key through parse because there is no key
     * getter.
     */
    public enum Theme
    {
        BLACK("black"),
        WHITE("white"),
        GREY("grey"),
        WINTERLUDE("winterlude");

        private String jsonKey;

        private Theme(String jsonKey)
        {
            this.jsonKey = jsonKey;
        }

        /**
         * Same lookup: "Grey" gives GREY, but "gray" gives null.
         */
        public static Theme parse(String jsonKey)
        {
            Theme result = null;
            if(jsonKey != null)
            {
                for(Theme theme : Theme.values())
                {
                    if(jsonKey.equalsIgnoreCase(theme.jsonKey))
                    {
                        result = theme;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
