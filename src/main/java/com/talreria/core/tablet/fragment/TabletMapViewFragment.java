package com.talreria.core.tablet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talreria.core.MapViewFragmentActivity;
import com.talreria.core.SherlockBaseAppActivity;

/**
 * Map pane of the tablet screen, laid over the entry pane in R.id.fragment_container. The map work
 * is MapFragment's; this adds the pane width and showing other items in the same map.
 */
public class TabletMapViewFragment extends MapViewFragmentActivity.MapFragment {

	/** Width of the entry pane it replaces, measured by the caller; 0 leaves the container's size. */
	public int fragmentWidth;

	public TabletMapViewFragment() {
		super();
		// MapFragment reads "category" and "map_list_category" from the arguments; with neither
		// the configured default map is shown.
		setArguments(new Bundle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The width only applies if it is set before the view is created and the view has layout
		// params. Setting it later does not resize this view.
		if (fragmentWidth > 0 && v.getLayoutParams() != null) {
			v.getLayoutParams().width = fragmentWidth;
		}
		return v;
	}

	/**
	 * Shows the item "category" or the list "map_list_category" of the bundle (the default map
	 * when both are null).
	 */
	public void initializeMap(Bundle bundle) {
		// The bundle must not be null, and the host must be a SherlockBaseAppActivity.
		showItems(((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(),
				bundle.getString("category"), bundle.getString("map_list_category"));
	}
}
