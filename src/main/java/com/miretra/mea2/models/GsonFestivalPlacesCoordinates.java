/*
 * Gson-mapped set of coordinates with an id, per-place points, and centre and average locations,
 * exposed through IFestivalPlacesCoordinates.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GsonFestivalPlacesCoordinates implements IFestivalPlacesCoordinates {

	@SerializedName("id")
	private long id;
	
	@SerializedName("coords")
	private List<GsonPlaceCoordinates> coords;
	
	@SerializedName("centreLocation")
	private GsonCoordinates centreLocation;
	
	@SerializedName("avgLocation")
	private GsonCoordinates avgLocation;
	
	@Override
	public long getId() {
		return this.id;
	}
	
	@Override
	public List<IPlaceCoordinates> getCoords() {
		// The double cast reuses the Gson list as the interface list without copying; its elements
		// are GsonPlaceCoordinates, which implement IPlaceCoordinates.
		return (List<IPlaceCoordinates>)(List<?>)this.coords;
	}
	
	@Override
	public ICoordinates getCentreLocation() {
		return this.centreLocation;
	}
	
	@Override
	public ICoordinates getAvgLocation() {
		return this.avgLocation;
	}
}
