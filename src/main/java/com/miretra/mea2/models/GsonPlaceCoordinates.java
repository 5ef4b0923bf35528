/*
 * Gson coordinates extended with a place id, read from the JSON key "place_id".
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class GsonPlaceCoordinates extends GsonCoordinates implements IPlaceCoordinates {
	
	@SerializedName("place_id")
	private long placeId;
	
	@Override
	public long getPlaceId() {
		return this.placeId;
	}

}
