package com.miretra.mea2.models.checkin;

/**
 * Where and as whom a friend checked in.
 */
public interface CheckinInfo {

	String getFacebookId();

	/**
	 * @return the name shown for the check-in
	 */
	String getLabel();

	double getLatitude();

	double getLongitude();
}
