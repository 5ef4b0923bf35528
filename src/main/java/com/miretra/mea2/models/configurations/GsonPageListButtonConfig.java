/*
 * Holds page list button settings that Gson fills from the JSON keys named on each field. The
 * getters return the raw values, except that ordering and chat text become enums and the
 * group-header number becomes a boolean.
 */
package com.miretra.mea2.models.configurations;

import com.google.gson.annotations.SerializedName;

public class GsonPageListButtonConfig implements PageListButtonConfig {

	@SerializedName("ordering")
	private String ordering;

	@SerializedName("tagIds")
	private long[] tagIds;

	@SerializedName("source")
	private String source;

	@SerializedName("chat")
	private String chat;

	@SerializedName("mediaTemplate")
	private String mediaTemplate;

	@SerializedName("mediaTagStrip")
	private String mediaTagStrip;

	@SerializedName("chatEnabled")
	private boolean chatEnabled;

	@SerializedName("tagStrip")
	private String tagStrip;

	@SerializedName("displayGroupHeaders")
	private int displayGroupHeaders;

	@Override
	public PageListButtonConfig.Ordering getOrdering() {
		// Unrecognised or absent ordering text gives null, not a default ordering.
		return PageListButtonConfig.Ordering.fromStringValue(this.ordering);
	}

	@Override
	public long[] getTagIds() {
		return this.tagIds;
	}

	@Override
	public String getSource() {
		return this.source;
	}

	@Override
	public ChatType getChat() {
		// Matching ignores case, so "PerPage" gives PER_PAGE; any other unknown text gives null.
		return ChatType.fromStringValue(chat);
	}

	@Override
	public String getMediaTemplate() {
		return mediaTemplate;
	}

	@Override
	public String getMediaTagStrip() {
		return mediaTagStrip;
	}

	@Override
	public boolean isChatEnabled() {
		return chatEnabled;
	}

	@Override
	public String getTagStrip() {
		return this.tagStrip;
	}

	@Override
	public boolean isDisplayGroupHeaders() {
		// Any non-zero number, for example 2, counts as true. An absent key leaves the field at 0,
		// which gives false.
		return this.displayGroupHeaders != 0;
	}
}
