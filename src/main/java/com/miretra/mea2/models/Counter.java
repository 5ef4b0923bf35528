package com.miretra.mea2.models;

/**
 * A usage statistic counter, handed out by StatsData.
 */
public interface Counter {

	/**
	 * The statistics keys. A key holding "<id>" is counted per id (for example per event), and
	 * StatsData puts the id in its place.
	 */
	enum Type {
		ADMISSION("admission"),
		APP_LAUNCH("app:launch:<id>"),
		BANNER_SHOW("banner:show:<id>"),
		BANNER_VIEW("banner:view:<id>"),
		CALENDAR("calendar"),
		EVENT_ADD("event:add:<id>"),
		EVENT_REMOVE("event:remove:<id>"),
		EVENT_VIEW("event:view:<id>"),
		INFO("info"),
		INFO_MORE("info:more:<id>"),
		LANGUAGE("language:<id>"),
		MAP("map"),
		MAP_GOOGLE("map:google"),
		MAP_IMAGE("map:image"),
		MORE_URL("more:url:<id>"),
		PHOTO("photo"),
		PHOTO_ADD("photo:add"),
		PHOTO_SHARE_EMAIL("photo:share:email"),
		PHOTO_SHARE_OTHER("photo:share:other"),
		SETTINGS("settings");

		private final String key;

		Type(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	void increment();

	void add(int amount);
}
