// Stand-in for com.google.android.gms.location.LocationClient (Google Play services, served by no
// registry). Hands on to Android's LocationManager: connect() reports onConnected at once, and
// requestLocationUpdates registers an android.location.LocationListener with the LocationManager
// (network provider for PRIORITY_LOW_POWER, GPS otherwise; minimum time = the request's interval)
// that forwards each location to the Play services listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> forwarders =
			new HashMap<LocationListener, android.location.LocationListener>();

	/**
	 * connectionFailedListener is ignored; Play services' client reports connection failures to
	 * it.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		connectionCallbacks.onConnected(null);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		// A new request for the same listener replaces the old one.
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		String provider = request.priority == LocationRequest.PRIORITY_LOW_POWER
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		locationManager().requestLocationUpdates(provider, request.interval, 0f, forwarder, looper);
		forwarders.put(listener, forwarder);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			locationManager().removeUpdates(forwarder);
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
