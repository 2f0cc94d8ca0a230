// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on, served by no registry):
// one marked point with a title and a snippet; an own marker replaces the overlay's default one.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	// The item's own marker, or null when ItemizedOverlay should use its default marker.
	Drawable getMarker() {
		return marker;
	}
}
