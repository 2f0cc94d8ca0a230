// Stand-in for com.google.android.maps.Projection (Google Maps v1 add-on, served by no registry):
// turns a GeoPoint into the MapView's pixel coordinates.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);
}
