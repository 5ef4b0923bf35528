package com.miretra.mea2.models;

import java.net.URL;

/**
 * A route drawn on the map from a KML file.
 */
public interface Route {

	String getTitle();

	URL getKmlURL();
}
