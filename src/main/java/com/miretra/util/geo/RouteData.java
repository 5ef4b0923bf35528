package com.miretra.util.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * A route read from KML: one segment per LineString, each a list of coordinates in KML order,
 * [0] = longitude, [1] = latitude (and [2] = altitude when given).
 */
public class RouteData {

	private final List<ArrayList<double[]>> routeSegments = new ArrayList<ArrayList<double[]>>();

	void addRouteSegment(ArrayList<double[]> segment) {
		routeSegments.add(segment);
	}

	public List<ArrayList<double[]>> getRouteSegments() {
		return routeSegments;
	}
}
