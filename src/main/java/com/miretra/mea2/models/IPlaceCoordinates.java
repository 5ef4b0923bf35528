package com.miretra.mea2.models;

/**
 * Coordinates tagged with the id of the place they belong to.
 */
public interface IPlaceCoordinates extends ICoordinates {
	
	long getPlaceId();
	
}
