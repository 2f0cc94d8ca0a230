// Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on, served by no registry):
// something MapView draws over the map. MapView calls draw(Canvas, MapView, boolean, long), which
// hands on to draw(Canvas, MapView, boolean); a subclass overrides either one.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// Returns true when the overlay wants to be drawn again (an animation is running).
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
