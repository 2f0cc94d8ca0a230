/*
 * Draws one route segment as a translucent blue line between two map points, with a dot at the
 * start of the first segment or at the end of the last. The points are projected to screen pixels
 * on every draw.
 */
package com.talreria.core.driving;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * One segment of a route on the map. Mode 1 is the first segment (its start is marked), 3 the last
 * (its end is marked), 2 any other.
 */
public class RouteOverlay extends Overlay {

	private static final int COLOR = Color.BLUE;
	private static final float WIDTH = 5;
	private static final float MARK_RADIUS = 8;

	private final GeoPoint from;
	private final GeoPoint to;
	private final int mode;

	public RouteOverlay(GeoPoint from, GeoPoint to, int mode) {
		this.from = from;
		this.to = to;
		this.mode = mode;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing, so each segment is painted once.
		if (shadow) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR);
		paint.setStrokeWidth(WIDTH);
		// This is set after setColor because setColor would otherwise reset the alpha to the
		// colour's opaque value.
		paint.setAlpha(120);

		Point p1 = new Point();
		Point p2 = new Point();
		mapView.getProjection().toPixels(from, p1);
		mapView.getProjection().toPixels(to, p2);

		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		// Any other mode draws the line alone.
		if (mode == 1) {
			canvas.drawCircle(p1.x, p1.y, MARK_RADIUS, paint);
		} else if (mode == 3) {
			canvas.drawCircle(p2.x, p2.y, MARK_RADIUS, paint);
		}
	}
}
