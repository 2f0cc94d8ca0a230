// Stand-in for com.google.android.maps.MapController (Google Maps v1 add-on, served by no
// registry): moves the centre and changes the zoom level of its MapView (no animation).
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}

	// Zooms to the closest level at which the given spans (micro-degrees) fit into the view.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.fitSpan(latSpanE6, lonSpanE6);
	}
}
