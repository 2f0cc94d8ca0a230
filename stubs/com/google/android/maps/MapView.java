// Stand-in for com.google.android.maps.MapView (Google Maps v1 add-on, served by no registry).
// The real view is a tile renderer; this one draws no map. It keeps its overlays, centre and zoom
// level, lets the overlays draw themselves and hands taps on ItemizedOverlay items to their
// onTap(index). Its Projection is linear around the centre: 256 * 2^zoom pixels per 360 degrees
// on both axes.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private int centerLatE6;
	private int centerLonE6;
	private int zoom = MIN_ZOOM;
	// A span asked for before the view had a size; applied once it has one.
	private int[] pendingSpan;
	private boolean builtInZoomControls;
	private boolean satellite;
	private boolean streetView;
	private boolean traffic;
	private float downX;
	private float downY;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = pixelsPerMicroDegree(zoom);
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - (double) centerLonE6) * scale);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - (double) centerLatE6) * scale);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The API key is ignored; the library's MapView needs it to load map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Only stores the flag, which nothing here reads, so no zoom buttons appear; in the library,
	 * turning this on shows the map's built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	/**
	 * Like the setters next to it, this only stores a flag that nothing reads, so what is drawn
	 * never changes; the library switches to satellite imagery here.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	void moveTo(GeoPoint point) {
		centerLatE6 = point.getLatitudeE6();
		centerLonE6 = point.getLongitudeE6();
		invalidate();
	}

	int zoomTo(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoom;
	}

	void fitSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() <= 0 || getHeight() <= 0) {
			pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		pendingSpan = null;
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM
				&& (Math.abs((double) lonSpanE6) * pixelsPerMicroDegree(level) > getWidth()
				|| Math.abs((double) latSpanE6) * pixelsPerMicroDegree(level) > getHeight())) {
			level--;
		}
		zoomTo(level);
	}

	private static double pixelsPerMicroDegree(int level) {
		return 256.0 * (1L << level) / 360e6;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null) {
			fitSpan(pendingSpan[0], pendingSpan[1]);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay overlay : snapshot()) {
			again |= overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		if (again) {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				// The top-most overlay (the last added) is asked first.
				List<Overlay> list = snapshot();
				for (int i = list.size() - 1; i >= 0; i--) {
					Overlay overlay = list.get(i);
					if (overlay instanceof ItemizedOverlay
							&& ((ItemizedOverlay<?>) overlay).tapAt((int) event.getX(), (int) event.getY(), this)) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private List<Overlay> snapshot() {
		synchronized (overlays) {
			return new ArrayList<Overlay>(overlays);
		}
	}
}
