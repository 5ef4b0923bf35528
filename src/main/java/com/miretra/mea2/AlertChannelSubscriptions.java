package com.miretra.mea2;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's choice per alert channel id. Kept by AppState as a JSON string; toString and
 * fromString are inverses of each other.
 */
public class AlertChannelSubscriptions {
	private Map<Long, Boolean> subscriptions = new HashMap<Long, Boolean>();

	public void setSubscription(long channelId, boolean subscribed) {
		subscriptions.put(channelId, subscribed);
	}

	/**
	 * A channel with no saved choice counts as not subscribed.
	 */
	public boolean isSubscribedForChannel(long channelId) {
		Boolean subscribed = subscriptions.get(channelId);
		return subscribed != null && subscribed;
	}

	/**
	 * True when a choice, on or off, is saved for the channel.
	 */
	public boolean hasInfo(long channelId) {
		return subscriptions.containsKey(channelId);
	}

	@Override
	public String toString() {
		return new Gson().toJson(this, AlertChannelSubscriptions.class);
	}

	/**
	 * @return null if objectString is null.
	 */
	public static AlertChannelSubscriptions fromString(String objectString) {
		return objectString == null ? null : new Gson().fromJson(objectString, AlertChannelSubscriptions.class);
	}
}
