package com.talreria.core.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

public class ExtMapView extends MapView {	
	
	public ExtMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}

	public ExtMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtMapView(Context context, String apiKey) {
		super(context, apiKey);		
	}

	
	/**
	 * When drawing throws, zooms out one level and draws again; each retry lowers the zoom, and it
	 * stops once the zoom no longer drops (the lowest level is reached).
	 */
	@Override
	public void draw(Canvas canvas) {

		int zLevel = this.getZoomLevel();
	    try {
	    	super.draw(canvas);	    	
	    } catch (Exception ex) {
	    	Log.d("ExtMapView", "Internal error in MapView. " + ex);
	    	if (this.getController().setZoom(zLevel - 1) < zLevel) {
	    		this.draw(canvas);
	    	}
	    	
	    }
	}	  	  

}
