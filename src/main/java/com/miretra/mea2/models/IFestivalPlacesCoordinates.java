package com.miretra.mea2.models;

import java.util.List;

/**
 * An id, a list of place points, and centre and average locations.
 */
public interface IFestivalPlacesCoordinates {
	
	long getId();
	List<IPlaceCoordinates> getCoords();
	ICoordinates getCentreLocation();
	ICoordinates getAvgLocation();
	
}
