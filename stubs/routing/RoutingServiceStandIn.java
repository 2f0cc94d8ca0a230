// Stand-in for the outside driving-directions web service that the map screen asked for a route
// between two points (not available here). It computes the route from the two points it is given:
// the straight line between them split into a few points, with the great-circle distance.
package routing;

import java.io.IOException;

public class RoutingServiceStandIn {

	private static final int SEGMENTS = 4;
	private static final double EARTH_RADIUS_METERS = 6371000.0;

	/**
	 * The service's answer: the route points as {latitude, longitude} in degrees, from start to
	 * end, and the route length in meters.
	 */
	public static class Directions {
		public final double[][] points;
		public final double distanceMeters;

		Directions(double[][] points, double distanceMeters) {
			this.points = points;
			this.distanceMeters = distanceMeters;
		}
	}

	/**
	 * Asks for the route from (fromLat, fromLng) to (toLat, toLng), in degrees. Like the service,
	 * it finds no route for points that are not on the earth.
	 */
	public static Directions route(double fromLat, double fromLng, double toLat, double toLng) throws IOException {
		if (!isValid(fromLat, fromLng) || !isValid(toLat, toLng)) {
			throw new IOException("No route between " + fromLat + "," + fromLng + " and " + toLat + "," + toLng);
		}
		double[][] points = new double[SEGMENTS + 1][];
		for (int i = 0; i <= SEGMENTS; i++) {
			double f = (double) i / SEGMENTS;
			points[i] = new double[] { fromLat + (toLat - fromLat) * f, fromLng + (toLng - fromLng) * f };
		}
		return new Directions(points, greatCircleMeters(fromLat, fromLng, toLat, toLng));
	}

	private static boolean isValid(double lat, double lng) {
		return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
	}

	// Haversine formula.
	private static double greatCircleMeters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
