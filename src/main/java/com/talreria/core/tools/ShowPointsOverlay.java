/*
 * Shows map points as markers but draws a title bubble for only one of them: the tapped item, or
 * the first (northernmost) item when none is set. Each method that changes the list is
 * synchronized and re-sorts it by latitude (clear() just empties it), then clears the focused
 * index and calls populate() so the base overlay rebuilds its items through size() and
 * createItem(i). A tap opens a dialog whose three custom buttons route through onClick to the
 * MapHandler with the tapped point.
 */
package com.talreria.core.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShowPointsOverlay  extends ItemizedOverlay<OverlayItem> implements View.OnClickListener {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Drawable defaultMarker;
	private MapHandler mapHandler;
	private Context context;

	public ShowPointsOverlay(Context context, MapHandler mapHandler, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.defaultMarker = defaultMarker;
		this.context = context;
		this.mapHandler = mapHandler;
		populate();
	}

	public synchronized void addOverlay(OverlayItem overlay) {
        // The first item added becomes the bubble target; later adds leave an existing target
        // alone.
        if (tappedItem == null)
            tappedItem = overlay;
		mOverlays.add(overlay);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}
	
	/**
	 * Same as addOverlay except it never sets the bubble target, so the added item gets a bubble
	 * only when tapped, or when it sorts to index 0 while no target is set.
	 */
	public synchronized void addCurrentItem(OverlayItem overlay) {
		mOverlays.add(overlay);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	public synchronized void addOverlays(ArrayList<OverlayItem> overlays) {
		// An empty list returns early, before get(0) below would throw, and skips a needless
		// repopulate.
		if (overlays.isEmpty())
			return;

        if (tappedItem == null)
            tappedItem = overlays.get(0);
		mOverlays.addAll(overlays);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}
	
	public synchronized void clear() {
        tappedItem = null;
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}

	public synchronized void removeOverlay(OverlayItem overlay) {
		// As in clear(), a removed bubble target is dropped, with the dialog offering its actions.
		if (tappedItem == overlay) {
			tappedItem = null;
			if (dialog != null)
				dialog.dismiss();
		}
		mOverlays.remove(overlay);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	/**
	 * Both are assigned in onTap before the dialog is shown, and onClick reaches tappedItem only
	 * through that dialog's buttons.
	 */
	private AlertDialog dialog;
	private OverlayItem tappedItem;
	@Override
	protected boolean onTap(int i) {
		tappedItem = mOverlays.get(i);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(tappedItem.getTitle());
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.route_dialog, null);
		view.findViewById(R.id.showOnMap).setOnClickListener(this);
		view.findViewById(R.id.directions).setOnClickListener(this);
		view.findViewById(R.id.navigate).setOnClickListener(this);
		builder.setView(view);
		
		builder.setMessage(R.string.path_action_question).setCancelable(true);
		// The empty listener just lets the cancel button close the dialog.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		dialog = builder.create();
		dialog.show();

		return super.onTap(i);
	}

	public void sort() {
		Collections.sort(mOverlays, new Comparator<OverlayItem>() {
			@Override
			public int compare(OverlayItem o1, OverlayItem o2) {
				int i1 = o1.getPoint().getLatitudeE6();
				int i2 = o2.getPoint().getLatitudeE6();
				// Sorts descending by latitudeE6, so index 0 holds the northernmost point
				// (52000000 before 48000000); that is also the item draw falls back to.
				return i1 == i2 ? 0 : i1 > i2 ? -1 : 1; 
		    }
		});
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {

		super.draw(canvas, mapView, shadow);
		
		final float scale = context.getResources().getDisplayMetrics().density;
		final int infoWindowWidth = (int) (200 * scale + 0.5f);
		final int infoWindowHeight = (int) (40 * scale + 0.5f);
		final int textSize = (int) (16 * scale + 0.5f);
		final int DY = defaultMarker.getIntrinsicHeight();
        // tappedItem is copied once, so the null check and the drawing below use the same item
        // even if the field changes meanwhile.
        OverlayItem oi = tappedItem;
        if (oi == null && !mOverlays.isEmpty())
            oi = mOverlays.get(0);
        if (oi == null)
            return;

        android.graphics.Point point = new android.graphics.Point();
        mapView.getProjection().toPixels(oi.getPoint(), point);
        
        // Unlike PinsOverlay, x or y equal to the map view's width or height is already treated as
        // off screen.
        if (point.x < 0 || point.x >= mapView.getWidth() || point.y < 0 || point.y >= mapView.getHeight())
        	return;
        
        NinePatchDrawable myNinePatchDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.bubble);
        // As in PinsOverlay, the bubble is centred over the point with its bottom edge DY (the
        // marker height) above it; at density 2 it is 400 by 80 px.
        myNinePatchDrawable.setBounds(point.x-infoWindowWidth/2, point.y-infoWindowHeight-DY, point.x+infoWindowWidth/2, point.y-DY);

        myNinePatchDrawable.draw(canvas);

        Paint paint = new Paint();
        int deziredWidth = oi.getTitle().length();
        int actualWidth;
        
        paint.setAntiAlias(true);
        int tSize = textSize;
        // shrink the text until the whole title fits into the bubble
        do {
            paint.setTextSize(tSize);
            // Lowers the text size a pixel at a time until breakText fits every character of the
            // title within the bubble width minus 20 px of padding.
            actualWidth = paint.breakText(oi.getTitle(), true, infoWindowWidth-20, null);
            tSize--;
        } while(deziredWidth > actualWidth);

        canvas.drawText(oi.getTitle(), point.x - infoWindowWidth/2 + 10, point.y - infoWindowHeight/2 - DY + 5, paint);
    }

	@Override
	public void onClick(View v) {
		// Each button hands the tapped point to its matching MapHandler call and then closes the
		// dialog; clicks on other views are ignored.
		if (v.getId() == R.id.showOnMap) {
			mapHandler.showPath(tappedItem.getPoint());
			dialog.dismiss();
		} else if (v.getId() == R.id.directions) {
			mapHandler.directions(tappedItem.getPoint());
			dialog.dismiss();
		} else if (v.getId() == R.id.navigate) {
			mapHandler.navigate(tappedItem.getPoint());
			dialog.dismiss();
		}
	}	
	
	public interface MapHandler {
		public void showPath(GeoPoint p);
		public void directions(GeoPoint p);
		public void navigate(GeoPoint p);
	}
	
}
