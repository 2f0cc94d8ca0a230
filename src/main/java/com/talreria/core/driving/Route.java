package com.talreria.core.driving;

import com.google.android.maps.GeoPoint;

import java.util.List;

/**
 * A route as the routing service gave it: its points from start to end, and its length as text.
 */
public class Route {

	private final List<GeoPoint> geoPoints;
	private final String totalDistance;

	/**
	 * Package-private, so only code in this package builds routes. The list is kept as given, not
	 * copied.
	 */
	Route(List<GeoPoint> geoPoints, String totalDistance) {
		this.geoPoints = geoPoints;
		this.totalDistance = totalDistance;
	}

	public List<GeoPoint> getGeoPoints() {
		return geoPoints;
	}

	/**
	 * Ready-made display text such as "12.3 km", not a number.
	 */
	public String getTotalDistance() {
		return totalDistance;
	}
}
