/*
 * Shows a list of Pin objects as map markers, each with a title bubble, and turns a tap on a
 * marker into a delete or show-path choice passed to a PinHandler. Every change to the list
 * follows the same steps: sort it north to south, clear the focused index, then call populate(),
 * which has the base overlay rebuild its items through size() and createItem(i). The indexes that
 * createItem and onTap receive therefore refer to the sorted list.
 */
package com.talreria.core.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.R;
import com.talreria.core.model.Pin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PinsOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Held by reference: setPins keeps the caller's list, so later sorts and adds reorder and
	 * change that same list object.
	 */
	private ArrayList<Pin> pins;
	private Drawable defaultMarker;
	private Context context;
	private PinHandler pinHandler;

	public PinsOverlay(Context context, PinHandler pinHandler, Drawable defaultMarker) {

		super(boundCenterBottom(defaultMarker));
		this.defaultMarker = defaultMarker;
		this.context = context;
		this.pinHandler = pinHandler;
		pins = new ArrayList<Pin>();

		populate();

	}

	public void setPins(ArrayList<Pin> pins) {
		this.pins = pins;

		sort();

		// Resets the remembered focus before repopulating, so it can't point at an index that the
		// sort or a removal has shifted.
		setLastFocusedIndex(-1);
		populate();
	}

	public void addPin(Pin pin) {
		pins.add(pin);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}
	
	public void dropPin(Pin pin) {
		pins.remove(pin);
		sort();
		setLastFocusedIndex(-1);
		populate();		
	}

	@Override
	protected OverlayItem createItem(int i) {
		Pin pin = pins.get(i);
		// Pin coordinates are ints passed straight to GeoPoint, which takes microdegrees, so a pin
		// stores its latitude and longitude times 1,000,000.
		GeoPoint point = new GeoPoint(pin.getLatitude(), pin.getLongitude());
		return new OverlayItem(point, pin.getTitle(), null);
	}

	@Override
	public int size() {
		return pins.size();
	}

	public void sort() {
		Collections.sort(pins, new Comparator<Pin>() {
			@Override
			public int compare(Pin o1, Pin o2) {
				int i1 = o1.getLatitude();
				int i2 = o2.getLatitude();
				// Sorts descending by latitude: pins at 52000000 and 48000000 end up in that
				// order, northern first, and equal latitudes keep their relative order because
				// Collections.sort is stable.
				return i1 == i2 ? 0 : i1 > i2 ? -1 : 1;
			}
		});
	}

	@Override
	protected boolean onTap(int i) {
		final Pin pin = pins.get(i);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(pin.getTitle());
		builder.setMessage(R.string.path_action_question)
				.setCancelable(true)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								pinHandler.deletePin(pin);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.show_path,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								GeoPoint p = new GeoPoint(pin.getLatitude(),
										pin.getLongitude());
								pinHandler.showPath(p);
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

		return super.onTap(i);
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView,
			boolean shadow) {

		super.draw(canvas, mapView, shadow);

		final float scale = context.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and scaled to pixels with +0.5 rounding: at density 1.5 the bubble
		// is 300 by 60 px and the text starts at 24 px.
		final int infoWindowWidth = (int) (200 * scale + 0.5f);
		final int infoWindowHeight = (int) (40 * scale + 0.5f);
		final int DY = defaultMarker.getIntrinsicHeight();
		final int textSize = (int) (16 * scale + 0.5f);

		for (Pin pin : pins) {
			android.graphics.Point point = new android.graphics.Point();
			GeoPoint p = new GeoPoint(pin.getLatitude(), pin.getLongitude());
			mapView.getProjection().toPixels(p, point);

			// Pins projected outside the map view's own box are skipped and get no bubble.
			if (point.x < 0 || point.x > mapView.getWidth() || point.y < 0 || point.y > mapView.getHeight())
				continue;

			NinePatchDrawable myNinePatchDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.bubble);
			// The bubble is centred on the pin horizontally, and its bottom edge sits DY (the
			// marker's own height) above the pin point, so it rests on top of the bottom-centred
			// marker.
			myNinePatchDrawable.setBounds(point.x-infoWindowWidth/2, point.y-infoWindowHeight-DY, point.x+infoWindowWidth/2, point.y-DY);

			myNinePatchDrawable.draw(canvas);

			Paint paint = new Paint();
			int deziredWidth = pin.getTitle().length();
			int actualWidth;
			
			paint.setAntiAlias(true);
			int tSize = textSize;
			// shrink the text until the whole title fits into the bubble
			do {
				paint.setTextSize(tSize);
				// breakText returns how many characters fit in the bubble width minus 20 px (10 px
				// padding each side), and the loop lowers the size one pixel at a time until every
				// character fits.
				actualWidth = paint.breakText(pin.getTitle(), true, infoWindowWidth-20, null);
				tSize--;
			} while(deziredWidth > actualWidth);

			// The text starts 10 px inside the bubble's left edge, with its baseline 5 px below
			// the bubble's vertical middle.
			canvas.drawText(pin.getTitle(), point.x - infoWindowWidth/2 + 10, point.y - infoWindowHeight/2 - DY + 5, paint);

		}
	}

	public interface PinHandler {
		public void showPath(GeoPoint p);

		public void deletePin(Pin pin);
	}

}
