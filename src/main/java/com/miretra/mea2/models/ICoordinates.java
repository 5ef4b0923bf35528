/*
 * A read-only pair of latitude and longitude, used by the coordinate models.
 */
package com.miretra.mea2.models;

public interface ICoordinates {

    double getLatitude();
    double getLongitude();

}
