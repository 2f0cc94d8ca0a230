/*
 * Watches the device's location as a background service and posts local notifications when the
 * user enters or leaves the circular regions described by the headers of one configured content
 * category. Configuration startup arms a daily timer that reloads that category into
 * mCategoryContentList, while the Play Services location client delivers periodic fixes to
 * onLocationChanged. Each fix is compared against every header's primary and secondary points,
 * either firing Enter/Exit at once or arming a per-header check on a shared timer that fires after
 * a delay. sendNotification records enter state in shared preferences, optionally pings a
 * templated callback URL, and posts at most one system notification per header id.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.NetworkMonitor;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class LocalNotificationsService extends Service implements
LocationListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {

	private static String TAG="LocalNotificationsService";
	private static String ENTER_EVENT="Enter";
	private static String EXIT_EVENT="Exit";

	/**
	 * Placeholder tokens searched for in a header's callback URL; String.replace is
	 * case-sensitive, so pairs like [RegionID] and [regionId] are distinct tokens that each get
	 * substituted.
	 */
	private static String PARAM_INSTANCE_ID="[InstanceID]";	
	private static String PARAM_OS_TYPE="[OSType]";
	private static String PARAM_DEVICE_TYPE="[deviceType]";


	private static String PARAM_EVENT_TYPE="[EventType]";
	private static String PARAM_EVENTS="[events]";

	private static String PARAM_REGION_DESCRIPTION="[RegionDescription]";
	private static String PARAM_REGION_DESC="[regionDesc]";

	private static String PARAM_LATITUDE="[latitude]";
	private static String PARAM_LONGITUDE="[longitude]";
	private static String PARAM_RADIUS="[radius]";

	private static String PARAM_TIMESTAMP="[TimeStamp]";
	private static String PARAM_REGION_ID="[RegionID]";
	private static String PARAM_REGION_ID2="[regionId]";

	private static String PARAM_PING_DATE="[Date]";
	private static String PARAM_DEVICE_LOCATION="[DeviceLocation]";	


	private static String OS_TYPE_ANDROID="Android";

	// Parameters for the location update requests
	private LocationRequest mLocationRequest;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private BaseAppHelper mBaseAppHelper;
	private CategoryContentList mCategoryContentList;

	/**
	 * Timers that reload the notification category; startNotificationListeners cancels and clears
	 * them before scheduling a new one.
	 */
	private HashSet<Timer> mListeners = new HashSet<Timer>();
	// One timer runs the interval checks; a header's check, armed once, reads the latest update's distances and location
	private Timer mIntervalTimer = new Timer();
	/**
	 * Maps a header cid to {primary distance, secondary distance} from the newest fix; a key being
	 * present means that header's interval check is currently armed.
	 */
	private ConcurrentHashMap<String, float[]> mIntervalDistances = new ConcurrentHashMap<String, float[]>();
	/**
	 * Written on the location callback thread and read from the interval timer thread, hence
	 * volatile.
	 */
	private volatile Location mLastLocation;

	// Stores the current instantiation of the location client in this object
	private LocationClient mLocationClient;

	boolean mUpdatesRequested = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.disableThreadPolicy();
		mLocationRequest = LocationRequest.create();

		mBaseAppHelper = BaseAppHelper.getInstance(this);
		// The configuration may come back either as the return value or through the callback; both
		// paths call startNotificationListeners, which cancels earlier reload timers so repeated
		// starts do not stack.
		ApplicationConfiguration ac = mBaseAppHelper.getApplicationConfiguration(true, 
				new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(ApplicationConfiguration ac) {
						startNotificationListeners(ac);
					}
		});
		if (ac != null){
			startNotificationListeners(ac);
		}

		// Set the update interval to 5 seconds
		mLocationRequest.setInterval(5000);
		// Use low power
		mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		// Lets fixes requested elsewhere on the device arrive as often as once a second, even
		// though this request asks for five.
		mLocationRequest.setFastestInterval(1000);
		/*
		 * Create a new location client, using the enclosing class to
		 * handle callbacks.
		 */
		mUpdatesRequested = false;
		mLocationClient = new LocationClient(this, this, this);
		// Connection is asynchronous; location updates are only requested from onConnected once
		// the client is ready.
		mLocationClient.connect();

	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnected(Bundle arg0) {
		startPeriodicUpdates();

	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Any exception thrown while checking headers, such as a non-numeric radius, ends
			// processing of this fix; the next fix starts over from the first header.
			sendNotifications(location);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verify that Google Play services is available before making a request.
	 *
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean servicesConnected() {

		// Check that Google Play services is available
		int resultCode =
				GooglePlayServicesUtil.
				isGooglePlayServicesAvailable(this);

		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {

			// Log the status
			Log.d("LocationSample", getString(R.string.play_services_available));

			// Continue
			return true;
			// Google Play services was not available for some reason
		} else {
			return false;
		}
	}

	private void startPeriodicUpdates() {
		if (servicesConnected()) {
			// Registers this service as the listener, so each fix flows into onLocationChanged.
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	private void stopPeriodicUpdates() {
		if (servicesConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPeriodicUpdates();
		// Cancelling the shared interval timer discards every armed interval check.
		mIntervalTimer.cancel();
	}


	/**
	 * Synchronized because it can run from the configuration callback and from onCreate; an empty
	 * category id leaves no reload timer running.
	 */
	public synchronized void startNotificationListeners(final ApplicationConfiguration ac) {
		for (Timer timer : mListeners) {
			timer.cancel();
		}
		mListeners.clear();

		if (!ac.getLocalNotificationsCID().equals("")) {
			scheduleNotificationGroup(ac.getLocalNotificationsCID());
		}
	}

	private void scheduleNotificationGroup(final String cid) {

		final TimerTask updateCategoryTask = new TimerTask() {
			public void run() {
				try {
					String sessionid = mBaseAppHelper.getSessionId(true);
					if (sessionid != null){
						BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionid, cid, true, null, new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
							public void xmlResourceLoaded(CategoryContentList ccl) {
								mCategoryContentList=ccl;
							}
						});
					};
				} catch (Exception e) {
					Log.e(TAG,"scheduleNotificationGroup",e);
				}
			}
		};

		// Reload the category once a day
		Timer listener = new Timer();
		// First load after 1 s, then every 86,400,000 ms, which is 24 hours; until the first load
		// completes, mCategoryContentList stays null and fixes are ignored.
		listener.schedule(updateCategoryTask, 1000, 86400000L);
		mListeners.add(listener);
	}



	private void sendNotifications(final Location mylocation) throws Exception {
		// A copy of the fix reused as a movable target point for distance calculations, so
		// mylocation itself is never modified.
		Location notificationlocation=new Location(mylocation);
		mLastLocation=mylocation;
		if(mCategoryContentList != null){	
			// Only the headers of the first category content entry are checked.
			for (int i=0;i<mCategoryContentList.getCategoryContent().get(0).getHeaders().size();i++) {
				final ContentHeader ch = mCategoryContentList.getCategoryContent().get(0).getHeaders().get(i);
				Log.i(TAG,"LOCAL "+ch.getContentDataType());
				float secondaryDistance=0;
				// A secondary point counts only when both its latitude and longitude differ from
				// the primary; otherwise secondaryDistance stays 0, which the interval check reads
				// as "no secondary point".
				if(ch.getSecondaryLatitude()!=ch.getLatitude() && ch.getSecondaryLongitude()!=ch.getLongitude()) {
					notificationlocation.setLatitude(ch.getSecondaryLatitude());
					notificationlocation.setLongitude(ch.getSecondaryLongitude());
					secondaryDistance=mylocation.distanceTo(notificationlocation);
				}

				notificationlocation.setLatitude(ch.getLatitude());
				notificationlocation.setLongitude(ch.getLongitude());
				final float distance=mylocation.distanceTo(notificationlocation);

				Log.i(TAG,"SECONDARY LAT="+ch.getSecondaryLatitude());
				Log.i(TAG,"SECONDARY LONG="+ch.getSecondaryLongitude());
				Log.i(TAG,"SECONDARY secondaryDistance="+secondaryDistance);

				// Radii are stored as strings and parsed on every fix.
				final float zoomRadiusInMeters=Float.parseFloat(ch.getZoomRadius());
				final float secondaryZoomRadiusInMeters=Float.parseFloat(ch.getSecondaryZoomRadius());
				int intervalToSecondaryRadius=0;
				if (secondaryZoomRadiusInMeters!=zoomRadiusInMeters){
					intervalToSecondaryRadius=ch.getIntervalToSecondaryRadius();
				}

				// Converts minutes to milliseconds, e.g. 5 minutes gives 5*1000*60 = 300000. It is
				// nonzero only when the secondary radius differs from the primary one, so equal
				// radii send the header down the plain Enter/Exit path.
				final int copyOfIntervalToSecondaryRadius=intervalToSecondaryRadius*1000*60;
				Log.i(TAG,"SECONDARY copyOfIntervalToSecondaryRadius="+copyOfIntervalToSecondaryRadius);
				final int loopIndex=i;

				// We need to set a time interval on receiving the notice to fire it off.
				if (copyOfIntervalToSecondaryRadius!=0) {
					Log.i(TAG,"LOCAL ONE");

					final Timer intervalTimer=mIntervalTimer;
					final long start = System.currentTimeMillis();
					// replace only updates an existing entry, so an already armed check sees this
					// fix's distances, while a header with no armed check gets nothing here.
					mIntervalDistances.replace(ch.getCid(), new float[]{distance,secondaryDistance});

					final TimerTask checkforIntervalTask = new TimerTask() {
						public void run() {
							try {
								final long now = System.currentTimeMillis();
								final long timeDiff = (now - start);
								final float[] latest=mIntervalDistances.get(ch.getCid());
								final float copyOfDistance=latest[0];
								final float copySecondaryDistance=latest[1];

								// Go inside if there was a secondary distance recorded
								if (copySecondaryDistance!=0){
									// Fires once the secondary distance exceeds the secondary
									// radius after the interval has elapsed since arming. Example:
									// interval 300000 ms, secondary radius 200 m, latest secondary
									// distance 250 m after 301 s gives a notification with an
									// empty event name.
									if(copySecondaryDistance>secondaryZoomRadiusInMeters && timeDiff > copyOfIntervalToSecondaryRadius && ch.getPushDate().getTime() <= System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())){	
										sendNotification(ch,loopIndex,"",mLastLocation);
										// Cancelling the task and removing the map entry disarms
										// it, so a later fix inside the primary radius can arm a
										// fresh check.
										cancel();
										mIntervalDistances.remove(ch.getCid());
										intervalTimer.purge();
									}
								}
								// Go inside if there wasn't a secondary distance recorded
								else{
									// Without a secondary point, the primary distance is measured
									// against the secondary radius instead.
									if(copyOfDistance>secondaryZoomRadiusInMeters && timeDiff > copyOfIntervalToSecondaryRadius && ch.getPushDate().getTime() <= System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())){	
										sendNotification(ch,loopIndex,"",mLastLocation);
										cancel();
										mIntervalDistances.remove(ch.getCid());
										intervalTimer.purge();
									}
								}
							} catch (Exception e) {
								Log.e(TAG,"scheduleNotificationGroup",e);
							}
						}
					};

					// putIfAbsent is evaluated last, so an entry is stored only when every other
					// condition holds; it returns null only for the first insertion, which keeps
					// at most one armed check per cid.
					if(distance<=zoomRadiusInMeters && ch.getPushDate().getTime() <= System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())
							&& mIntervalDistances.putIfAbsent(ch.getCid(), new float[]{distance,secondaryDistance})==null){
						intervalTimer.schedule(checkforIntervalTask, 1000, 1000);
					}


				}

				// This is where it's just a straight forward Enter event
				else if(distance<=zoomRadiusInMeters && ch.getPushDate().getTime() <= System.currentTimeMillis() && !AppSharedPreferences.Location.getContentIdFlag(ch.getCid())){
					Log.i(TAG,"LOCAL TWO");
					sendNotification(ch,i,ENTER_EVENT,mylocation);
				}
				// This is where it's just a straight forward Exit event
				else if(distance>zoomRadiusInMeters && ch.getPushDate().getTime() <= System.currentTimeMillis() && AppSharedPreferences.Location.getContentIdFlag(ch.getCid())){
					Log.i(TAG,"LOCAL THREE");
					sendNotification(ch,i,EXIT_EVENT,mylocation);

				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void sendNotification(ContentHeader ch,int i,String event,Location mylocation ){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			sdf.setTimeZone(TimeZone.getDefault());
			// The enter flag becomes true only for Enter; Exit and the empty event used by
			// interval checks both clear it.
			AppSharedPreferences.Location.setContentIdFlag(ch.getCid(),event.equals(ENTER_EVENT));		
			String timestamp=""+sdf.format(new Date());

			//------------------- Replace the parameters in the callback if HTML notification... -------------
			if (ch.getContentDataType().equals("HTMLCallbackURL")){
				try {
					String callbackURL=ch.getExternalReference();
					callbackURL = callbackURL.replace(PARAM_OS_TYPE, OS_TYPE_ANDROID)
							.replace(PARAM_DEVICE_TYPE, OS_TYPE_ANDROID)
							.replace(PARAM_EVENT_TYPE, event)
							.replace(PARAM_REGION_DESC, ch.getLatitude()+","+ch.getLongitude())
							.replace(PARAM_REGION_ID, ch.getLatitude()+","+ch.getLongitude()+","+ch.getZoomRadius())
							.replace(PARAM_REGION_ID2, ch.getLatitude()+","+ch.getLongitude()+","+ch.getZoomRadius())		
							.replace(PARAM_PING_DATE, ""+URLEncoder.encode("'" + timestamp + "'",BaseAppActivityFragmentHelper.UTF_8_ENCODING))
							.replace(PARAM_DEVICE_LOCATION, mylocation.getLatitude()+","+mylocation.getLongitude())
							.replace(PARAM_INSTANCE_ID, mBaseAppHelper.getInstanceId())
							.replace(PARAM_EVENTS, event)
							.replace(PARAM_REGION_DESCRIPTION, ch.getLatitude()+","+ch.getLongitude())
							.replace(PARAM_LATITUDE, ""+ch.getLatitude())
							.replace(PARAM_LONGITUDE, ""+ch.getLongitude())
							.replace(PARAM_RADIUS, ch.getZoomRadius())
							.replace(PARAM_TIMESTAMP, ""+URLEncoder.encode("'" + timestamp + "'",BaseAppActivityFragmentHelper.UTF_8_ENCODING));


					NetworkMonitor.getInstance().ping(callbackURL);
					if(!ch.isHasContent()){
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			Log.i(TAG,"monitorPlayerRegion After");
		} catch (Exception e) {
			e.printStackTrace();
		}



		//	----------------------------- Add the notification to the notification buffer ------------
		Intent notificationIntent = null;
		try {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2){ 
				notificationIntent = new Intent(this, EntryViewActivity.class);
			} else{
				notificationIntent = new Intent(this, EntryViewFragmentActivity.class);
			}
		} catch (Exception e) {
			notificationIntent = new Intent(this, EntryViewActivity.class);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// setClass replaces the component chosen above, so the intent always opens
		// RedirectActivity; the intended screen travels in the CLASS_NAME extra instead.
		notificationIntent.setClass(getBaseContext(), RedirectActivity.class);
		try {
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2){ 
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME,RedirectActivity.ENTRY_VIEW_ACTIVITY);
			} else{
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME,RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
			}
		} catch (Exception e) {
			notificationIntent.putExtra(RedirectActivity.CLASS_NAME,RedirectActivity.ENTRY_VIEW_ACTIVITY);
		}
		// A value from 0 to 99 used as both the PendingIntent request code and the notification
		// id; with FLAG_UPDATE_CURRENT, a repeated value reuses the earlier PendingIntent with
		// these extras.
		final int randomNumber=(int)(Math.random()*100);
		notificationIntent.putExtra("entryId", ch.getCid());

		notificationIntent.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(this, randomNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification = new Notification( R.drawable.icon, ch.getSummary(), System.currentTimeMillis());
		mNotification.setLatestEventInfo(this, ch.getTitle(), ch.getSummary(), contentIntent);			    	
		mNotification.icon = R.drawable.icon;
		mNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		ch.setViewed(true);
		// The "_Notify" flag is set before posting and nothing in this class clears it, so each
		// cid is saved to the in-app list and shown in the status bar at most once.
		if(!AppSharedPreferences.Location.getContentIdFlag(ch.getCid()+"_Notify")){
			AppSharedPreferences.Location.setContentIdFlag(ch.getCid()+"_Notify",true);

			com.talreria.core.model.Notification not = new com.talreria.core.model.Notification ();
			not.setId(ch.getCid());
			not.setTitle(""+new Date());
			not.setTimestamp(""+new Date());
			not.setSummary(ch.getSummary());
			not.setRead(false);
			com.talreria.core.resources.NotificationManager.getInstance().saveNotification(not);
			final String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) getSystemService(ns); 
			mNotificationManager.notify(randomNumber, mNotification);
		}
	}
}
