package com.talreria.core.driving;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.talreria.core.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import routing.RoutingServiceStandIn;

/**
 * Asks the routing service for the route between two points and reports it to a listener on the
 * main thread.
 */
public class DrivingDirections {

	private static final String TAG = "DrivingDirections";

	public enum Mode {
		DRIVING
	}

	public interface IDirectionsListener {
		void onDirectionsAvailable(Route route, Mode mode);

		void onDirectionsNotAvailable();
	}

	DrivingDirections() {
	}

	/**
	 * The service is asked off the main thread; the listener is told on the main thread, so it
	 * must be called from there.
	 */
	public void driveTo(final GeoPoint from, final GeoPoint to, final Mode mode, final IDirectionsListener listener) {
		new AsyncTask<Void, Void, Route>() {
			@Override
			protected Route doInBackground(Void... params) {
				try {
					RoutingServiceStandIn.Directions directions = RoutingServiceStandIn.route(
							from.getLatitudeE6() / 1.0E6, from.getLongitudeE6() / 1.0E6,
							to.getLatitudeE6() / 1.0E6, to.getLongitudeE6() / 1.0E6);
					List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
					for (double[] point : directions.points) {
						geoPoints.add(new GeoPoint((int) Math.round(point[0] * 1.0E6), (int) Math.round(point[1] * 1.0E6)));
					}
					return new Route(geoPoints, String.format(Locale.getDefault(), "%.1f km", directions.distanceMeters / 1000));
				} catch (Exception e) {
					Log.e(TAG, "driveTo", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Route route) {
				if (route != null) {
					listener.onDirectionsAvailable(route, mode);
				} else {
					listener.onDirectionsNotAvailable();
				}
			}
		}.execute();
	}
}
