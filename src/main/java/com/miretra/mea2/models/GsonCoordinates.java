/*
 * Latitude and longitude pair read by Gson from the "latitude" and "longitude" keys; missing keys
 * leave 0.0.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class GsonCoordinates
	implements ICoordinates
    {
	@SerializedName("longitude")
	private double longitude;
	
	@SerializedName("latitude")
	private double latitude;
	
	public GsonCoordinates()
	{
		
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
}
