package com.miretra.util.network;

import android.content.Context;
import android.util.Log;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Alert;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for managing subscriptions for Parse.com push notifications
 * 
 */
public class ParseUtils {

	public static final String TAG = ParseUtils.class.getCanonicalName();

	private static final String CHANNELS = "channels";

	/**
	 * Checks whether Parse.com push notifications are configured
	 * 
	 * @param context
	 * @return true if both the Parse app ID and client key are set
	 */
	public static boolean isParseConfigured(Context context) {
		String pushAppId = context.getString(R.string.parse_app_id);
		String pushClientKey = context.getString(R.string.parse_client_key);
		// Both resources must be non-empty; leaving either one empty reports push as unconfigured.
		return !pushAppId.isEmpty() && !pushClientKey.isEmpty();
	}

	/**
	 * Subscribes to Parse.com push notification channels for a particular alert
	 * code and audience
	 * 
	 * @param context
	 * @param alertCode
	 * @param audience
	 * @return the name of the channel
	 */
	public static String subscribeForParseNotificationChannel(Context context, String lang, long appId,
	    String alertCode, Alert.Audience audience, Long checkinId) {
		String channelName = getParseChannelName(lang, appId, alertCode, audience, checkinId);
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		List<String> channels = installation.getList(CHANNELS);
		// A fresh installation may have no channels list yet, so start from an empty one.
		if (channels == null) {
			channels = new ArrayList<String>();
		}
		// The membership check stops repeated calls from duplicating the channel or triggering
		// extra saves.
		if (!channels.contains(channelName)) {
			Log.d(TAG, "Subscribing to Parse channel " + channelName);
			channels.add(channelName);
			// The list is stored again with put so that the change is included in the background
			// save.
			installation.put(CHANNELS, channels);
			// The save is asynchronous, so returning the name does not mean the server already has
			// the subscription.
			installation.saveInBackground();
		}
		return channelName;
	}

	/**
	 * Unsubscribes from all Parse.com push notification channels for the current
	 * user
	 * 
	 * @param context
	 */
	public static void unsubscribeFromAllParseNotificationChannels(Context context) {
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Replacing the list drops every channel, including any that were not added through this
		// class.
		installation.put(CHANNELS, new ArrayList<String>());
		installation.saveInBackground();
	}

	/**
	 * Gets the Parse.com channel name for a particular alert code and audience
	 * 
	 * @param alertCode
	 * @param audience
	 * @return the name of the channel
	 */
	public static String getParseChannelName(String lang, long appId, String alertCode, Alert.Audience audience, Long checkinId) {
		String region;
		if ("https://mea.appserver.example".contains("au.mea")) {
			region = "au";
		} else {
			region = "na";
		}
		// Example: region "na", appId 42, lang "en", alertCode "news", no audience and checkinId 7
		// give "mea-na-42-en-news-7". A null lang is formatted as "null".
		StringBuilder channelName = new StringBuilder(String.format("mea-%s-%s-%s", region, appId, lang));
		// Null or empty parts are skipped together with their hyphen.
		if (alertCode != null && !alertCode.isEmpty()) {
			channelName.append('-').append(alertCode);
		}
		if (audience != null) {
			channelName.append('-').append(audience.getParseChannelName());
		}
		if (checkinId != null) {
			channelName.append('-').append(checkinId.longValue());
		}
		return channelName.toString();
	}
}
