/*
 * Describes a configurable app button as a read-only contract: what it does (its Function), where
 * it sits (Position and weight), which platforms it targets, who may see it (DisplayTo) and one
 * typed configuration object per kind of button. Each nested enum stores the lowercase text used
 * for it in the data and has a static lookup that turns that text back into the constant. The
 * lookups scan values() in declaration order and ignore case. They return null for null input and
 * for text that matches no constant, so callers must handle null.
 */
package com.miretra.mea2.models;

import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.configurations.RssButtonConfig;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public interface Button
{
	List<Target> getTargets();
	Function getFunction();

	long getId();
	String getTitle();
	Image getIcon();
	
	String getFavoritesLabel();
	
	Position getPosition();
	long getWeight();
	List<ButtonFilter> getFilters();
	int getHeaderBackground();
	List<IDetailButton> getDetailButtons();
	boolean isConnections();
	boolean isDisplayFirstPhotoInline();
	DisplayTo getDisplayTo();
	String authUserTagPrefix();
	boolean isSearchable();
	boolean isAndroidButton();
	boolean hasLandscapeSlideshow();
	String getAccessCode();

    CalendarButtonConfig getCalendarConfig();
    PageButtonConfig getPageConfig();
    LinkButtonConfig getLinkConfig();
    ArtezButtonConfig getArtezConfig();
    PageListButtonConfig getPageListConfig();
    RssButtonConfig getRssConfig();
    MapButtonConfig getMapConfig();
    ScannerButtonConfig getScannerConfig();
    QuizButtonConfig getQuizConfig();

	/**
	 * Platforms a button can be shown on; each constant keeps its lowercase key in the target
	 * field.
	 */
	public enum Target
	{
		ANDROID("android"),
        WEBAPP("webapp"),
        BLACKBERRY("blackberry"),
        APPLE("apple");

		private String target;
		
		private Target(String value)
		{
			target = value;
		}
		
		public String getTarget()
		{
			return target;
		}
		
		/**
		 * Case-insensitive linear lookup by key: parse("Android") returns ANDROID, while null or
		 * an unknown key such as "ios" returns null rather than throwing.
		 */
		public static Target parse(String value)
		{
			Target result = null;
			if(value != null)
			{
				for(Target target : Target.values())
				{
					if(value.equalsIgnoreCase(target.target))
					{
						result = target;
						break;
					}
				}
			}
			
			return result;
		}
	}
	
	public enum Position
	{
		TOP("top"),
		MIDDLE("middle"),
		BOTTOM("bottom");
		
		private String position;
		
		private Position(String value)
		{
			position = value;
		}
		
		public String getPosition()
		{
			return position;
		}
		
		/**
		 * Same lookup as Target.parse: "TOP" gives TOP, and null or an unmatched value gives null.
		 */
		public static Position parse(String positionValue)
		{
			Position result = null;
			if(positionValue != null)
			{
				for(Position position : Position.values())
				{
					if(positionValue.equalsIgnoreCase(position.position))
					{
						result = position;
						break;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Keys here use hyphens rather than the constant names, so lookups must use the key text;
	 * CHILD_SELECTION, for instance, is keyed "children".
	 */
	public enum Function
	{
        CALENDAR("calendar"),
		PAGE("page"),
		PAGE_LIST("page-list"),
		NEWS("news"),
		SOUVENIR_CAM("souvenir-cam"),
		MAP("map"),
		LINK("link"),
        ADMISSION("admission"),
		SPONSORS("sponsors"),
		SPONSOR("sponsor"),
        INFO("info"),
        CHECKIN("checkin"),
        WHAM_CITY_LIGHTS("wham-city-lights"),
        ARTEZ("artez"),
        MORE("more"),
        REFRESH("refresh"),
        SETTINGS("settings"),
        TRACKER("tracker"),
        CHILD_SELECTION("children"),
        ALERTS("alerts"),
        SLIDESHOW("slideshow"),
        RSS("rss"),
        LOGIN("login"),
        LOGOUT("logout"),
        QR_SCANNER("qr-scanner"),
        QUIZ("quiz");

		private String function;
		
		private Function(String value)
		{
			function = value;
		}
		
		public String getFunction()
		{
			return function;
		}
		
		/**
		 * Matches on the hyphenated key, ignoring case: "Page-List" gives PAGE_LIST, but
		 * "page_list" gives null because the underscore does not match the hyphen.
		 */
		public static Function fromFunctionName(String functionName)
		{
			Function result = null;
			if(functionName != null)
			{
				for(Function function : Function.values())
				{
					if(functionName.equalsIgnoreCase(function.function))
					{
						result = function;
						break;
					}
				}
			}
			return result;
		}
	}

    public enum DisplayTo
    {
        @SerializedName("authed") AUTHED("authed"),
        @SerializedName("guest") GUEST("guest"),
        @SerializedName("everyone") EVERYONE("everyone");

        private String jsonKey;

        DisplayTo(String jsonKey)
        {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey()
        {
            return jsonKey;
        }

        /**
         * Same null-returning, case-insensitive lookup as the other enums, for callers that hold
         * the key as a plain string rather than going through Gson.
         */
        public static DisplayTo parse(String jsonKey)
        {
            DisplayTo result = null;
            if(jsonKey != null)
            {
                for(DisplayTo value : DisplayTo.values())
                {
                    if(jsonKey.equalsIgnoreCase(value.jsonKey))
                    {
                        result = value;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
