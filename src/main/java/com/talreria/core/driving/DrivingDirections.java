package com.talreria.core.driving;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the directions web service (R.string.directions_service_url) for the route between two
 * points and reports it to a listener on the main thread. The service answers
 * {"routes":[{"distance":meters,"points":[[lat,lng],...]}]}, with no route for points it can't join.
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
			// Returns null to mean "no directions". An empty route list and any failure both end
			// in onDirectionsNotAvailable.
			@Override
			protected Route doInBackground(Void... params) {
				try {
					// GeoPoint stores microdegrees, and dividing by 1.0E6 gives degrees: 51507400
					// becomes 51.5074. Joining a double into a string always uses ".", whatever
					// the locale.
					URL url = new URL(App.getAppContext().getString(R.string.directions_service_url) + "directions?origin="
							+ from.getLatitudeE6() / 1.0E6 + "," + from.getLongitudeE6() / 1.0E6
							+ "&destination=" + to.getLatitudeE6() / 1.0E6 + "," + to.getLongitudeE6() / 1.0E6);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// An HTTP error status makes this throw, and the catch below turns that into
					// null.
					InputStream in = connection.getInputStream();
					JSONArray routes = new JSONObject(Utils.toString(in)).getJSONArray("routes");
					in.close();
					if (routes.length() == 0) {
						return null;
					}
					// Only the first route is used; any others are ignored.
					JSONObject route = routes.getJSONObject(0);
					JSONArray points = route.getJSONArray("points");
					List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
					for (int i = 0; i < points.length(); i++) {
						JSONArray point = points.getJSONArray(i);
						// Converts degrees back to microdegrees, rounded to the nearest unit
						// rather than truncated: 51.5074 becomes 51507400.
						geoPoints.add(new GeoPoint((int) Math.round(point.getDouble(0) * 1.0E6), (int) Math.round(point.getDouble(1) * 1.0E6)));
					}
					double distanceMeters = route.getDouble("distance");
					// 12345 m gives "12.3 km". The default locale picks the decimal mark, so it
					// may read "12,3 km".
					return new Route(geoPoints, String.format(Locale.getDefault(), "%.1f km", distanceMeters / 1000));
				} catch (Exception e) {
					Log.e(TAG, "driveTo", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Route route) {
				// Runs on the main thread. Exactly one of the two listener methods is called per
				// request.
				if (route != null) {
					listener.onDirectionsAvailable(route, mode);
				} else {
					listener.onDirectionsNotAvailable();
				}
			}
		}.execute();
	}
}
