/*
 * Hosts a map screen: the activity forwards its lifecycle, clicks and back key to a helper, and
 * the nested MapFragment does the map work. The fragment places content points on an overlay,
 * chosen as a single item id, a list id or the configuration's default, and loads each
 * asynchronously through the resource manager. It also tracks the device position, which every
 * own-location action needs. A menu handles dropping pins, switching layers, returning to the
 * default view and centring on the device. onCreateView must run before onActivityCreated, which
 * reads the cached map container, starts the content load and registers for location updates;
 * onDestroy unregisters them.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.driving.DrivingDirections;
import com.talreria.core.driving.DrivingDirectionsFactory;
import com.talreria.core.driving.Route;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentLocation;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Pin;
import com.talreria.core.resources.PinManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.PinsOverlay;
import com.talreria.core.tools.ShowPointsOverlay;

import java.util.ArrayList;

public class MapViewFragmentActivity extends SherlockBaseAppActivity {
	
    private static final String TAG = "MapViewFragmentActivity";
    /**
     * Created lazily on the first call to getBaseAppActivityHelper, so every lifecycle method
     * below reaches the same helper instance.
     */
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;
    
    @Override
    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        if (mBaseAppActivityHelper == null)
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        return mBaseAppActivityHelper;
    }   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Window features have to be requested before any content view is set, so this stays
        // directly after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // if facebook is used activate application
        if (ApplicationConfiguration.facebookAppId != null)
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);      

        // The helper resumes after the platform's own onResume, and onPause below follows the same
        // order.
        getBaseAppActivityHelper().onResume();
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {}  


    @Override
    public void onClick(View v) {
        getBaseAppActivityHelper().onClick(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, whichever branch handles it, so the platform never sees
        // it from this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // "start" extra set: the helper handles back navigation
            if (getIntent().getBooleanExtra("start", false))
                getBaseAppActivityHelper().onBackPressed();
            else
                super.onKeyDown(keyCode, event);
            return true;
        }
        // Any other key goes to the default handling, and its result is returned unchanged.
        return super.onKeyDown(keyCode, event);
    }
    
    
    /**
     * Map screen logic; the interfaces it implements let the location manager, the directions
     * service, the configuration loader and both overlays call back into it.
     */
    public static class MapFragment extends SherlockFragment implements  LocationListener, DrivingDirections.IDirectionsListener, BaseAppHelper.ApplicationConfigurationCallbackHandler, ShowPointsOverlay.MapHandler, PinsOverlay.PinHandler {

        /**
         * Stays null until the first location fix arrives; pins, directions and "my location" all
         * check it and show a toast instead when it is missing.
         */
        OverlayItem ownPositionItem;

        /**
         * Inflated only once and kept across view recreations, so the same MapView and its
         * overlays survive when the fragment's view is rebuilt.
         */
        private View mMapViewContainer = null;
        private MapView mMapView;
        LoaderCursorSupport.RetainedFragment mWorkFragment;
        public static final String LIST_ID_PARAM = "listId";
        public static final String ITEM_ID_PARAM = "itemId";
        public static final String TAB_PARAM = "tab";
        
        /**
         * Map type names that initMapModeView compares with the item's or configuration's map view
         * type; Hybrid is handled the same as Satellite.
         */
        public static final String MAP_MODE = "Map";
        public static final String SATELLITE_MODE = "Satellite";
        public static final String HYBRID_MODE = "Hybrid";
        /**
         * Used as the item id whenever neither an item nor a list is requested and the
         * configuration names no default list.
         */
        public static final String DEFAULT_MAP = "Map-Default";
        /**
         * Set from the fragment arguments in onActivityCreated; showItems reads them to decide
         * between single item, list and default content.
         */
        String listId;
        String itemId;
        String categoryKey;
        
        /**
         * Holds the content points and the device position marker, and is cleared and refilled on
         * every setItems call.
         */
        ShowPointsOverlay itemizedOverlay;
        /**
         * Shows the user's dropped pins, and deletePin reaches this fragment through the
         * PinHandler callback.
         */
        PinsOverlay pinsOverlay;
        /**
         * Taken from the activity in onActivityCreated; onCreateOptionsMenu reads it for the
         * default map button text.
         */
        private ApplicationConfiguration ac;
        
        PinManager getPinManager() {
            return PinManager.getInstance();
        }
        
        
        /**
         * Besides building the fragment with its "index" argument, this stores it in the static
         * _instance, so getInstance returns the most recently created fragment.
         */
        public static MapFragment newInstance(int index) {
            MapFragment f = new MapFragment();
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);
            _instance = f;
            return f;
        }
        
        /**
         * Returns null until newInstance has run at least once.
         */
        public static MapFragment getInstance() {
            return _instance;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // the map's actions (pin, layers, home, own location) are this fragment's menu
            setHasOptionsMenu(true);
        } 
        

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            
            super.onActivityCreated(savedInstanceState);
            
            // Reads the "category" argument; getArguments() must be set before this point,
            // otherwise this line throws.
            categoryKey = getArguments().getString("category");

            App._mapInstance = this;

            // Holds the configuration for the menu; the same object is then passed on to onResult.
            ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();
            
            // init map overlays
            itemizedOverlay = new ShowPointsOverlay(getActivity(), this, getResources().getDrawable(R.drawable.pin_marker_red));
            // Each overlay gets this fragment as its handler and its own default drawable, red for
            // content points and the plain marker for pins.
            pinsOverlay = new PinsOverlay(getActivity(), this, getResources().getDrawable(R.drawable.marker));
            // Seeds the pin overlay with every pin the manager already holds, so saved pins
            // reappear when the map opens.
            pinsOverlay.setPins(getPinManager().getAllPins());
            
            ((MapView)mMapViewContainer.findViewById(R.id.mapView)).getOverlays().add(itemizedOverlay);
            ((MapView)mMapViewContainer.findViewById(R.id.mapView)).getOverlays().add(pinsOverlay);
            
            // check if app should show a particular location
            itemId = getArguments().getString("category");
            listId = getArguments().getString("map_list_category");                

            // start the map based on the id and list id passed in
            // if both are empty load the default map from the application configuration file;
            // onResult also starts the own-location updates
            onResult(ac);
            
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
        }

        @Override
        public void onInflate(Activity activity, AttributeSet attrs,
                Bundle savedInstanceState) {
            super.onInflate(activity, attrs, savedInstanceState);
        }    

        @Override
        public void onPause() {
            super.onPause();
        }    

        @Override
        public void onResume() {
            super.onResume();
        }             

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

        }  

        @Override
        public void onStart() {
            super.onStart();

        }    

        @Override
        public void onStop() {
            super.onStop();
            

        }

        @Override
        public void onViewCreated(View view,
                Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            super.onCreateView(inflater, container, savedInstanceState);
            try {
                // the map view is inflated once and reused; detach it from its old parent otherwise
                if (mMapViewContainer == null) {
                    // Inflated with attachToRoot false because the fragment manager attaches the
                    // returned view to the container itself.
                    mMapViewContainer = inflater.inflate(R.layout.map_view,
                            container, false);

                    mMapView = (MapView) mMapViewContainer.findViewById(R.id.mapView);
                }
                else
                {
                    ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
                }
            }
            catch (Exception ex) {
                ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
            }

            return mMapViewContainer;

        }   

        /**
         * Layer flags by index: 0 satellite, 1 street view, 2 traffic. The same array backs the
         * layers dialog's checkboxes.
         */
        boolean[] layers = new boolean[3];

        /**
         * Saved user settings always win; only when none exist are the layers derived from the
         * given map type, or from the configuration default when the type is null or empty.
         */
        private void initMapModeView(String mapView) {
            // init map mode description array
            layers = AppSharedPreferences.DeepField.getMapMode();
            if (layers == null) { // no user settings saved? 

                // A fresh array starts all false, so a map type that matches none of the three
                // mode names leaves satellite off, just as Map does.
                layers = new boolean[3];

                // no map type parameter?
                if (mapView == null || mapView.length() == 0) {
                    // get application configuration default configuration entry
                    mapView = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getDefaultMapView();
                }

                // switch on layers:
                if (SATELLITE_MODE.equals(mapView) || HYBRID_MODE.equals(mapView)) {
                    // For example, "Hybrid" gives layers {true, false, false}: satellite on,
                    // street view and traffic off.
                    layers[0] = true; // satelite
                }
                else if (MAP_MODE.equals(mapView)) {
                    layers[0] = false; // satelite
                }

                layers[1] = false; // street view
                layers[2] = false; // traffic
            }

            // The flags are applied to the map in both cases, whether they came from preferences
            // or were just derived.
            initMapView();
        }

        /**
         * Pushes the three flags onto the MapView; it needs mMapView, which onCreateView sets.
         */
        private void initMapView() {
            mMapView.setSatellite(layers[0]);
            mMapView.setStreetView(layers[1]);
            mMapView.setTraffic(layers[2]);       
        }

        /**
         * Shows one content item: applies its map type, rebuilds the overlay with the device
         * position and the item, then centres on the item and zooms to the span stored with it.
         */
        private void setItems(MapItem mapItem) {
            final ContentLocation loc = mapItem.getContentLocation();

            // init map mode as preset for the item. But only if there has been no user setting already.
            initMapModeView(loc.getMapViewType());

            itemizedOverlay.clear();
            
            if (ownPositionItem != null) {
                Drawable d = getResources().getDrawable(R.drawable.pin_marker_blue);
                // Anchors the marker's bottom centre on the point; a 32×48 drawable, for example,
                // gets bounds (-16, -48, 16, 0), so the pin tip marks the location.
                d.setBounds(-d.getIntrinsicWidth()/2, -d.getIntrinsicHeight(), d.getIntrinsicWidth()/2, 0);
                ownPositionItem.setMarker(d);
                // The clear above also removed the device marker, so it is added back with the
                // blue drawable.
                itemizedOverlay.addCurrentItem(ownPositionItem);
            }
            
            // add location
            final GeoPoint point = new GeoPoint(
                    (int) (loc.getLatitude() * 1E6), 
                    (int) (loc.getLongitude() * 1E6));    

            OverlayItem itemPos = new OverlayItem(point, 
                    mapItem.getContentHeader().getTitle(),
                    mapItem.getContentHeader().getSummary());

            itemizedOverlay.addOverlay(itemPos);                

            // animate current position
            final MapController controller = mMapView.getController();
            controller.animateTo(point); 

            // set zoom according to span
            controller.zoomToSpan((int)(loc.getLatitudeDelta() * 1E6), 
                    (int)(loc.getLongitudeDelta() * 1E6));
            try {
            	// update map display
            	//
            	mMapView.invalidate();

            }
            catch (Exception ex) {
            	// A failed redraw is only logged at debug level; the overlay contents are already
            	// set.
            	Log.d("MapViewFragmentActivity", ex.getMessage());
            }
        } 

        /**
         * Shows every located header of every category, then centres and zooms the map on the
         * bounding box of those points.
         */
        private void setItems(CategoryContentList list) {
            initMapModeView(null);

            itemizedOverlay.clear();
            
            if (ownPositionItem != null) {
                Drawable d = getResources().getDrawable(R.drawable.pin_marker_blue);
                d.setBounds(-d.getIntrinsicWidth()/2, -d.getIntrinsicHeight(), d.getIntrinsicWidth()/2, 0);
                ownPositionItem.setMarker(d);
                itemizedOverlay.addCurrentItem(ownPositionItem);
            }
            
            // keep track of minimum and maximum coordinates to calculate 
            // the span of the map
            //
            int minlat = 0;
            int minlon = 0;
            int maxlat = 0;
            int maxlon = 0;

            // Items are collected first and then handed to the overlay in one addOverlays call.
            ArrayList<OverlayItem> itemsToAdd = new ArrayList<OverlayItem>();

            for (CategoryContent cc : list.getCategoryContent())
            {
                for (ContentHeader ch : cc.getHeaders())
                {
                    // A header at exactly (0, 0) has no location; it is skipped and does not widen
                    // the bounding box.
                    if (ch.getLatitude() == 0 && ch.getLongitude() == 0)
                        continue;
                    
                    int lat = (int)(ch.getLatitude() * 1E6)  ;
                    int lon = (int)(ch.getLongitude() * 1E6);

                    // With points (48.1, 16.3) and (48.3, 16.5), min and max come to 48100000 and
                    // 48300000 for latitude and 16300000 and 16500000 for longitude.
                    if (0 == minlat || minlat > lat)
                        minlat = lat;
                    if (0 == maxlat || maxlat < lat)
                        maxlat = lat;
                    if (0 == minlon || minlon > lon)
                        minlon = lon;
                    if (0 == maxlon || maxlon < lon)
                        maxlon = lon;

                    // create overlay item for location and add to overlay
                    //
                    OverlayItem overlayItem = new OverlayItem(new GeoPoint(
                            lat,
                            lon),
                            ch.getTitle(),
                            ch.getSummary());

                    // set marker color
                    if (ch.getColorCode() != null) {
                        Drawable d = null;
                        // Only "red", "green" and "purple" get a marker of their own; any other
                        // code, or none, leaves the item without a marker set here.
                        if ("red".equals(ch.getColorCode())) 
                            d = getResources().getDrawable(R.drawable.pin_marker_red);
                        else if ("green".equals(ch.getColorCode()))
                            d = getResources().getDrawable(R.drawable.pin_marker_green);
                        else if ("purple".equals(ch.getColorCode()))
                            d = getResources().getDrawable(R.drawable.pin_marker_purple);
                        if (d != null) {
                            d.setBounds(-d.getIntrinsicWidth()/2, -d.getIntrinsicHeight(), d.getIntrinsicWidth()/2, 0);
                            overlayItem.setMarker(d);
                        }
                    }

                    itemsToAdd.add(overlayItem);
                }
            }        
            
            
            
            itemizedOverlay.addOverlays(itemsToAdd);
            
            // now set the map center and zoom level based on span 
            //
            MapController controller = mMapView.getController();
            // Centres on the box midpoint by integer division: with the example above, (48200000,
            // 16400000). If nothing had coordinates, all bounds stay 0 and the centre is (0, 0).
            controller.setCenter(new GeoPoint(
                    (maxlat + minlat) / 2, 
                    (maxlon + minlon) / 2));
            // The zoom span is the box size, 200000 × 200000 microdegrees in the example.
            controller.zoomToSpan(maxlat - minlat,  
                    maxlon - minlon);            
        }
        
        @Override
        public void onDestroy() {
            // Unregisters the listener added in init; without this the location manager would keep
            // calling a destroyed fragment.
            LocationManager locationManager = (LocationManager)(getActivity()).getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
            super.onDestroy();
        }

        /**
         * Provider status changes are ignored; only position updates matter here.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            
        }

        public void onProviderEnabled(String provider) {
            
        }

        public void onProviderDisabled(String provider) {
            
        }

        /**
         * Replaces the device marker: the old item is removed, and a new one is built at the fix
         * position with the blue marker.
         */
        public void onLocationChanged(Location location) {

            GeoPoint point = new GeoPoint(
                    (int) (location.getLatitude() * 1E6),
                    (int) (location.getLongitude() * 1E6));
           
            // The old item must leave the overlay before ownPositionItem is reassigned, or the
            // stale marker would stay visible.
            if (ownPositionItem != null) {
                itemizedOverlay.removeOverlay(ownPositionItem);
            }
            ownPositionItem = new OverlayItem(point, getString(R.string.currentLocation), "");
            
            Drawable blueMarker = getResources().getDrawable(R.drawable.pin_marker_blue);
            blueMarker.setBounds(-blueMarker.getIntrinsicWidth()/2, -blueMarker.getIntrinsicHeight(), blueMarker.getIntrinsicWidth()/2, 0);
            ownPositionItem.setMarker(blueMarker);
            
            // Updates still arriving before onActivityCreated has built the overlay only store the
            // item; setItems adds it later.
            if (itemizedOverlay != null) {
                itemizedOverlay.addCurrentItem(ownPositionItem);
            }
        }

        /**
         * Configuration callback, also called directly from onActivityCreated; any failure in init
         * is logged, so the fragment does not crash on bad data.
         */
        public void onResult(ApplicationConfiguration applicationConfiguration) {

            // callback for gui
            try {

                // enable zoom control buttons
                mMapView.setBuiltInZoomControls(true);

                init(applicationConfiguration);
            } catch (Exception ex) {
                Log.e(TAG, "init activity", ex);
            }
        }
        
        /**
         * Loads the content first, then starts location tracking; a content failure is logged on
         * its own, so tracking still starts.
         */
        private void init(ApplicationConfiguration ac) {
            // check if app should show a particular location
            // or a list of locations
            // or the default settings from the configuration
            // and set the contents of the map accordingly
            try {
                showItems(ac, itemId, listId);
            } catch (Exception ex) {
                Log.e(TAG, "init data", ex);
            }

            // update my location right away if gps is enabled
            final LocationManager locationManager = (LocationManager)(getActivity()).getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String locationProvider = locationManager.getBestProvider(criteria, true);
            if (locationProvider != null) {
                // Register the listener with the Location Manager to receive
                // location updates
                Location l = locationManager.getLastKnownLocation(locationProvider);
                if (l != null) {
                    onLocationChanged(l);
                }
                // Updates are requested at most once every 60000 ms and only after a move of at
                // least 1 metre.
                locationManager.requestLocationUpdates(locationProvider,
                        1000 * 60,    // 1 min
                        1,                            // minimum 1 meter changes
                        this);
            }

            // update map display
            //
            mMapView.invalidate();      
        }


        /**
         * Shows a single location with the specified id from the content database or a list of items.
         */
        public void showItems(ApplicationConfiguration ac, String itemid, String listid) {
            // enable zoom control buttons
            mMapView.setBuiltInZoomControls(true);

            Utils.disableThreadPolicy();
            
            // if not id and no list id is reported default map of configuration should be displayed
            if (itemid == null && listid == null) {
                if (ac.getDefaultMapListID() == null || ac.getDefaultMapListID().length() == 0) {
                    itemid = DEFAULT_MAP;
                }
                else {
                    listid = ac.getDefaultMapListID();
                }
            }

            //
            // now a single location to show on the map?
            //
            try {
                // display single map item if an id has been reported 
                //
                if (itemid != null ) {

                    // loading the map item asynchronously
                    //
                    // set up callback
                    //
                    BaseAppHelper.getResourceManager().getMapItem(((SherlockBaseAppActivity)getActivity()).getSessionId(false), itemid, new XmlResourceLoadedCallback<MapItem>() {
                        @Override
                        public void xmlResourceLoaded(final MapItem mapItem) {
                            // A null result leaves the map as it was, with no message shown.
                            if (mapItem != null) {
                                setItems(mapItem);
                                MapFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // update map display
                                        //
                                        mMapView.invalidate();
                                    }
                                });

                            }
                        }
                    });

                }

                //
                // list of locations to show on the map?
                //    
                else {

                    BaseAppHelper.getResourceManager().getCategoryContentList(((SherlockBaseAppActivity)getActivity()).getApplicationConfiguration(), ((SherlockBaseAppActivity)getActivity()).getSessionId(false), listid, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                        @Override
                        public void xmlResourceLoaded(CategoryContentList list) {
                            if (list != null) {
                                ArrayList<CategoryContent> contents = list.getCategoryContent();
                                //
                                // has the list only one item?
                                //
                                if (contents.size() == 1 && contents.get(0).getHeaders().size() == 1) {

                                    try {

                                        BaseAppHelper.getResourceManager().getMapItem(((SherlockBaseAppActivity)getActivity()).getSessionId(false), contents.get(0).getHeaders().get(0).getCid(), new XmlResourceLoadedCallback<MapItem>() {
                                            @Override
                                            public void xmlResourceLoaded(final MapItem mapItem) {
                                                if (mapItem != null) {
                                                    setItems(mapItem);
                                                    MapFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // update map display
                                                            //
                                                            mMapView.invalidate();
                                                        }
                                                    });

                                                }
                                            }
                                        });
                                    }
                                    catch (Exception ex) {
                                        Log.e(TAG, "init activity", ex);
                                    }          
                                }
                                else {            
                                    // Two or more headers, or several categories, are shown
                                    // together with the bounding-box zoom.
                                    setItems(list);
                                    MapFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // update map display
                                            //
                                            mMapView.invalidate();
                                        }
                                    });
                                }

                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "init activity", ex);
            } 
        }

        /**
         * Fetches the configuration and calls showItems with both ids null, which takes the
         * default-content path.
         */
        public void toHome() {
            ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler () {

                @Override
                public void onResult(ApplicationConfiguration applicationConfiguration) {
                    showItems(applicationConfiguration, null, null);
                }
            });      
        }

        /**
         * Route lookup needs the device position as its start; the result comes back through
         * onDirectionsAvailable or onDirectionsNotAvailable.
         */
        public void showPath(GeoPoint destPoint) {
            
            DrivingDirections.Mode mode = DrivingDirections.Mode.DRIVING;
            DrivingDirections directions = DrivingDirectionsFactory.createDrivingDirections();
            if (ownPositionItem != null) {
                GeoPoint ownPoint = ownPositionItem.getPoint();
                directions.driveTo(ownPoint, destPoint, mode, this);
            }
            else {
                onDirectionsNotAvailable();
            }            
        }
        
        /**
         * Hands the route to an external map viewer; microdegrees are turned back into degrees, so
         * 48200000 becomes 48.2, for both start and destination.
         */
        public void directions(GeoPoint point) {
            if (ownPositionItem != null) {
                
                GeoPoint ownPoint = ownPositionItem.getPoint();
                
                double fromLat = ((double)ownPoint.getLatitudeE6()) / 1.0E6;
                double fromLng = ((double)ownPoint.getLongitudeE6()) / 1.0E6;
                double toLat = ((double)point.getLatitudeE6()) / 1.0E6;
                double toLng = ((double)point.getLongitudeE6()) / 1.0E6;
                Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + fromLat + "," + fromLng + "&daddr=" + toLat + "," + toLng
                );

                // ACTION_VIEW lets whichever installed app handles the URI open it.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(intent);

            }
            else {
                onDirectionsNotAvailable();
            }
        }

        /**
         * Starts turn-by-turn navigation with only a destination, so unlike directions it does not
         * need the device position.
         */
        public void navigate(GeoPoint point) {
            double toLat = ((double)point.getLatitudeE6()) / 1.0E6;
            double toLng = ((double)point.getLongitudeE6()) / 1.0E6;
            
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                    Uri.parse("google.navigation:q=" + toLat + "," + toLng));

            startActivity(intent);
        }

        @Override
        public void onDirectionsAvailable(Route route, DrivingDirections.Mode mode) {
            // Adds one RouteOverlay per pair of consecutive points; the last argument is 1 for the
            // first segment, 3 for the last and 2 for the rest. Four points give segments flagged
            // 1, 2, 3; two points give a single segment flagged 1, since the first test wins.
            for (int i =1; i < route.getGeoPoints().size(); i++) {
                mMapView.getOverlays().add(
                        new RouteOverlay(
                                route.getGeoPoints().get(i - 1), 
                                route.getGeoPoints().get(i),
                                i == 1 ? 1 : i == route.getGeoPoints().size() - 1 ? 3 : 2));
            }

            // Shows the route's total distance as the toast text.
            Toast.makeText(getActivity(), route.getTotalDistance(), Toast.LENGTH_LONG).show();
        }


        @Override
        public void onDirectionsNotAvailable() {
            Toast.makeText(getActivity(), R.string.pathUnavailable, Toast.LENGTH_LONG).show();
        }        


        /**
         * ac is still null when the menu is built before onActivityCreated, and then the default
         * title from the menu resource stays.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

            // Inflate the menu items for use in the action bar
            inflater.inflate(R.menu.map, menu);

            // add default map button text
            if (ac != null && ac.getDefaultMapButtonText() != null && !ac.getDefaultMapButtonText().equals("")) {
                // Index 1 refers to the second item in the map menu resource, so the item order
                // there must not change.
                menu.getItem(1).setTitle(ac.getDefaultMapButtonText());
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            // Drops a pin at the device position after asking for a title; without a fix only a
            // toast is shown.
            if (item.getItemId() == R.id.mapPin) {

                if (ownPositionItem == null) {
                    Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
                }
                else {

                    final View layout = getActivity().getLayoutInflater().inflate(R.layout.drop_pin, null);

                    final AlertDialog.Builder pinBuilder = new AlertDialog.Builder(getActivity());
                    pinBuilder.setTitle(R.string.pin);
                    pinBuilder.setView(layout);

                    pinBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final EditText autotext = (EditText)layout.findViewById(R.id.pinTitle);
                            final String title = autotext.getText().toString().trim();

                            // empty?
                            if (title.length() == 0) {
                                Toast.makeText(getActivity(), R.string.drop_pin_text_empty, Toast.LENGTH_LONG).show();
                            }
                            else {

                                final Pin pin = new Pin();
                                pin.setTitle(title);

                                final GeoPoint me = ownPositionItem.getPoint();

                                // The pin stores microdegrees as they are, not degrees.
                                pin.setLatitude(me.getLatitudeE6());
                                pin.setLongitude(me.getLongitudeE6());

                                // The pin is saved through the manager and added to the overlay,
                                // keeping both in step; deletePin does the reverse.
                                getPinManager().addPin(pin);

                                pinsOverlay.addPin(pin);

                                final MapView mapView = (MapView)getActivity().findViewById(R.id.mapView);
                                mapView.invalidate();

                                final MapController controller = mapView.getController();
                                controller.animateTo(me);

                                dialog.dismiss();
                            }
                        }            
                    });

                    pinBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    pinBuilder.create().show();
                }
            }
            else if (item.getItemId() == R.id.mapLayers) {
                // The checkbox states come from layers, and the dialog writes every toggle
                // straight into that array, so OK only has to save and apply it.
                final CharSequence[] items = 
                { getString(R.string.satellite),
                        getString(R.string.map),
                        getString(R.string.traffic)
                };

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.mapLayersTitle);

                DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {

                    }};

                    builder.setMultiChoiceItems(items, layers, multiChoiceClickListener);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // save user settings
                            AppSharedPreferences.DeepField.setMapMode(layers[0], layers[1], layers[2]);

                            // refresh map display with new settings
                            initMapView();

                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
            }
            else if (item.getItemId() == R.id.mapHome) {
                // Goes back to the configuration's default content, the same path as opening the
                // map with no ids.
                toHome();
            }
            else if (item.getItemId() == R.id.mapMe) {
                if (ownPositionItem == null) {
                    Toast.makeText(getActivity(), R.string.ownLocationUnknown, Toast.LENGTH_LONG).show();
                }
                else {
                    final GeoPoint me = ownPositionItem.getPoint();
                    final MapController controller = ((MapView)getActivity().findViewById(R.id.mapView)).getController();
                    controller.animateTo(me);
                    // Zoom 18 shows street-level detail around the device position.
                    controller.setZoom(18);
                }
            }
            return true;
        }

        @Override
        public void deletePin(Pin pin) {
            getPinManager().dropPin(pin);
            pinsOverlay.dropPin(pin);
            getActivity().findViewById(R.id.mapView).invalidate();
        }
        
        /**
         * Set only by newInstance and returned by getInstance.
         */
        public static MapFragment _instance;        
    }
}
