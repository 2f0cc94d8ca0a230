// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services, served by
// no registry): the interval and priority LocationClient asks Android's LocationManager for.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_LOW_POWER = 104;

	// Play services' defaults: one hour, balanced power/accuracy (102).
	long interval = 60 * 60 * 1000;
	long fastestInterval = interval / 6;
	int priority = 102;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
