// Stand-in for com.google.android.gms.location.LocationListener (Google Play services, served by
// no registry): receives the locations a LocationClient delivers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

	void onLocationChanged(Location location);
}
