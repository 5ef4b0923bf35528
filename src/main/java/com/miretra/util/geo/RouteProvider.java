package com.miretra.util.geo;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a route from a KML document: the coordinates of every LineString, wherever it sits
 * (Placemark, MultiGeometry), become one segment of the route.
 */
public class RouteProvider {

	private static final String LINE_STRING = "LineString";
	private static final String COORDINATES = "coordinates";

	/**
	 * @param kmlInput the KML document; it is not closed here
	 * @return the route, with no segments when the document holds no LineString
	 * @throws IOException when the stream cannot be read or is not a KML document
	 */
	public static RouteData getRoute(InputStream kmlInput) throws IOException {
		RouteData route = new RouteData();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(kmlInput, null);
			int lineStringDepth = 0;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (LINE_STRING.equals(parser.getName())) {
						lineStringDepth++;
					} else if (lineStringDepth > 0 && COORDINATES.equals(parser.getName())) {
						route.addRouteSegment(parseCoordinates(parser.nextText()));
					}
				} else if (eventType == XmlPullParser.END_TAG && LINE_STRING.equals(parser.getName())) {
					lineStringDepth--;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException exception) {
			throw new IOException("Invalid KML: " + exception.getMessage(), exception);
		}
		return route;
	}

	/**
	 * KML coordinates are tuples "lon,lat[,alt]" separated by white space.
	 */
	private static ArrayList<double[]> parseCoordinates(String text) throws IOException {
		ArrayList<double[]> segment = new ArrayList<double[]>();
		for (String tuple : text.trim().split("\\s+")) {
			if (tuple.isEmpty()) {
				continue;
			}
			String[] values = tuple.split(",");
			double[] coordinates = new double[values.length];
			try {
				for (int i = 0; i < values.length; i++) {
					coordinates[i] = Double.parseDouble(values[i]);
				}
			} catch (NumberFormatException exception) {
				throw new IOException("Invalid KML coordinates: " + tuple, exception);
			}
			if (coordinates.length < 2) {
				throw new IOException("Invalid KML coordinates: " + tuple);
			}
			segment.add(coordinates);
		}
		return segment;
	}
}
