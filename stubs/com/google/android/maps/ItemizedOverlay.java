// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on, served by no
// registry): keeps the items the subclass creates through size()/createItem() on populate(),
// draws each item's marker at its projected point and answers taps on items with onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	// Anchors the marker so its bottom centre sits on the item's point.
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int n = size();
		List<Item> created = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			created.add(createItem(i));
		}
		items = created;
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	// A tap on item index focuses that item; it counts as handled when the index is an item.
	protected boolean onTap(int index) {
		if (index < 0 || index >= items.size()) {
			return false;
		}
		lastFocusedIndex = index;
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	// Called by MapView for a tap at view pixel (x, y): the nearest item whose marker (placed at
	// its projected point) contains the tap, or whose point is within the touch slop, gets onTap.
	boolean tapAt(int x, int y, MapView mapView) {
		Projection projection = mapView.getProjection();
		int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
		Point p = new Point();
		int best = -1;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), p);
			boolean hit = Math.abs(x - p.x) <= slop && Math.abs(y - p.y) <= slop;
			Drawable marker = markerOf(item);
			if (!hit && marker != null) {
				Rect r = new Rect(marker.getBounds());
				r.offset(p.x, p.y);
				hit = r.contains(x, y);
			}
			if (hit) {
				long dx = x - p.x;
				long dy = y - p.y;
				long d = dx * dx + dy * dy;
				if (d < bestDistance) {
					bestDistance = d;
					best = i;
				}
			}
		}
		return best >= 0 && onTap(best);
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker();
		return marker != null ? marker : defaultMarker;
	}
}
