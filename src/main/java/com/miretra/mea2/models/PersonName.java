package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

/**
 * A CMS user's name, read by Gson.
 */
public class PersonName {

	@SerializedName("first")
	private String first;

	@SerializedName("last")
	private String last;

	public String getFirst() {
		return first;
	}

	public String getLast() {
		return last;
	}
}
