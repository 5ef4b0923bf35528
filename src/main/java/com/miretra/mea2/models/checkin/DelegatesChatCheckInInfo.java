/*
 * Holds a page id, a page title and a profile image URL, and converts itself to and from JSON text
 * with Gson so it can be stored or passed as a string. fromString reverses toString. Equality
 * looks only at the page id.
 */
package com.miretra.mea2.models.checkin;

import com.google.gson.Gson;

public class DelegatesChatCheckInInfo {
	private long selfPageId;
	private String pageTite;
	private String profileImageUrl;

	public DelegatesChatCheckInInfo() {}

	/**
	 * toString also serves as the serialized form, so any change here changes what fromString must
	 * be able to read.
	 */
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this, DelegatesChatCheckInInfo.class);
	}

	/**
	 * 
	 * @param objectString A toString version of {@link DelegatesChatCheckInInfo}
	 * @return Gracefully returns null if objectString is null.
	 */
	public static DelegatesChatCheckInInfo fromString(String objectString) {
		// A null input returns null without reaching Gson.
		return objectString == null ? null : new Gson().fromJson(objectString, DelegatesChatCheckInInfo.class);
	}

	public long getSelfPageId() {
		return selfPageId;
	}

	public void setSelfPageId(long selfPageId) {
		this.selfPageId = selfPageId;
	}

	public String getPageTitle() {
		return pageTite;
	}

	public void setPageTitle(String pageTite) {
		this.pageTite = pageTite;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}
	
	public String getProfileImageUrl() {
		return this.profileImageUrl;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		// Any other type makes the cast throw, and the catch leaves result false, so a comparison
		// with another class returns false instead of throwing. Two infos with the same page id
		// but different titles count as equal.
		if (o != null) {
			try {
				DelegatesChatCheckInInfo otherInfo = (DelegatesChatCheckInInfo) o;
				result = this.selfPageId == otherInfo.getSelfPageId();
			} catch (Exception e) {} // Do nothing
		}

		return result;
	}
}
