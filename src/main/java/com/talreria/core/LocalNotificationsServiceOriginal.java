/*
 * Runs as a background service that watches the user's location and raises a status-bar
 * notification when the user comes within a content entry's radius. A daily timer reloads a
 * category content list into mCategoryContentList on the timer's own thread. The location client's
 * callback thread reads that list. onCreate must run first: it loads the configuration, starts the
 * timer, and connects the LocationClient. onConnected then requests low-power periodic updates,
 * and onDestroy removes them. Each update checks every header of the first category, and per-entry
 * boolean flags in mPrefs, keyed by entry cid, stop an entry from being notified twice.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The service that listens for changes to the user's location
 * to trigger any notifications configured in the content.
 * @see CategoryContent
 */
public class LocalNotificationsServiceOriginal extends Service implements
LocationListener,GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Created and connected in onCreate; updates are only requested once onConnected fires.
	 */
	private LocationClient mLocationClient;
	/**
	 * Configured in onCreate before the client connects, so onConnected always sees the final
	 * interval and priority.
	 */
	private LocationRequest mLocationRequest;

	private static String TAG = "LocalNotificationsService";

	private Notification mNotification;
	private NotificationManager mNotificationManager; 
	private static String ENTER_EVENT="Enter";
	private static String EXIT_EVENT="Exit";
	/**
	 * Replaced by the timer's load callback and read by sendNotifications; while it is still null,
	 * location updates notify nothing.
	 */
	private CategoryContentList mCategoryContentList;
	/**
	 * Timers that reload the notification category daily; startNotificationListeners cancels and
	 * clears all of them before scheduling a new one.
	 */
	private HashSet<Timer> mListeners = new HashSet<Timer>();
	private BaseAppHelper mBaseAppHelper;
	/**
	 * Holds one boolean per entry cid, set to true once that entry has been notified.
	 */
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;
	boolean mUpdatesRequested = false; 



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		Utils.disableThreadPolicy();
		mLocationRequest = LocationRequest.create();

		mBaseAppHelper = BaseAppHelper.getInstance(this);

		// Both the returned configuration and the later callback can call
		// startNotificationListeners; because that method cancels existing timers first, only the
		// most recent schedule stays active.
		ApplicationConfiguration ac = mBaseAppHelper.getApplicationConfiguration(true, new BaseAppHelper.ApplicationConfigurationCallbackHandler(){

			@Override
			public void onResult(
					ApplicationConfiguration applicationConfiguration) {

				startNotificationListeners(applicationConfiguration);
				return;

			}
		} );
		if (ac != null)
		{
			startNotificationListeners(ac);    	  
		}
		//Values are in milliseconds.
		//setInterval sets desired interval for active location updates
		mLocationRequest.setInterval(5000);

		//setPriority sets priority- low power, battery efficient
		mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

		//setFastestInterval sets fastest rate for active location updates
		mLocationRequest.setFastestInterval(1000);

			mUpdatesRequested = false;
			// The same preference file also stores the per-cid notified flags, so they survive
			// service restarts.
			mPrefs =
			                    getSharedPreferences("com.example.android.location.SHARED_PREFERENCES",
			                            Context.MODE_PRIVATE);
			mEditor = mPrefs.edit();
			// The service serves as context, connection callback and failure listener; connect()
			// returns at once and onConnected starts the updates later.
			mLocationClient = new LocationClient(this, this, this);
			mLocationClient.connect();

	}

	/**
	 * A failed connection is ignored, so no location updates are ever requested.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onConnected(Bundle arg0) {
        // Start the regular updates
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
	}
	
    /**
     * Catches every exception, such as an unparseable radius, so a bad header does not escape the
     * location callback.
     */
    @Override
    public void onLocationChanged(Location location) {
    	//Compare the current location against the location of the places of interest.
    	try {
	    	Location mylocation=location;
	        sendNotifications(mylocation);
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Returns true only when isGooglePlayServicesAvailable reports SUCCESS; both starting and
     * stopping updates depend on it.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // In debug mode, log the status
            Log.d("LocationSample", getString(R.string.play_services_available));
            // Continue
            return true;
        // Google Play services was not available for some reason
        } else {
            return false;
        }
    }
    
	private void startPeriodicUpdates() {
		if (servicesConnected())
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}
	private void stopPeriodicUpdates() {
		if (servicesConnected())
        mLocationClient.removeLocationUpdates(this);
	}
	
	public void onDestroy() {
		super.onDestroy();
		stopPeriodicUpdates();

	}

	/**
	 * Synchronized because onCreate and the configuration callback may both call it; an empty
	 * category id leaves no timer, so no content is loaded and nothing is notified.
	 */
	public synchronized void startNotificationListeners(ApplicationConfiguration ac)
	{
		for (Timer timer:mListeners) {
			timer.cancel();

		}
		mListeners.clear();
		//check if there is a local notification category and if so, register only its content using the passed in parameter
		if (!ac.getLocalNotificationsCID().equals(""))
		{
			scheduleNotificationGroup(ac.getLocalNotificationsCID());
		}
	}

	/**
	 * The task first runs 1000 ms after scheduling and then every TimeUnit.DAYS.toMillis(1) =
	 * 86,400,000 ms. It is skipped when there is no session id, and exceptions are logged so they
	 * cannot end the Timer thread.
	 */
	private void scheduleNotificationGroup(final String key) {
		TimerTask updateCategoryTask = new TimerTask() {
			@Override
			public void run() {
				try {
					String sessionId = mBaseAppHelper.getSessionId(true);
					if(sessionId!=null) {
						BaseAppHelper.getResourceManager().loadCategoryContentList(null,sessionId,key,true,null, new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
							public void xmlResourceLoaded(
									CategoryContentList ccl) {
								// Swapping the reference is enough: the next location update reads
								// the new list.
								mCategoryContentList = ccl;
								return;

							}
						});
					}
				
				
				} catch (Exception e) {
					Log.e(TAG, "scheduleNotificationGroup", e);
				}

			}

		};
		Timer t = new Timer();
		t.schedule(updateCategoryTask, 1000, TimeUnit.DAYS.toMillis(1));
		mListeners.add(t);
	}


	/**
	 * Only the first category's headers are checked. The copy of the current location serves as a
	 * scratch point whose latitude and longitude are overwritten for each header before
	 * distanceTo. For example, a distance of 120 m with a zoom radius of "150" passes the radius
	 * test.
	 */
	private void sendNotifications(Location mylocation) throws Exception
	{
		Location notificationlocation = null;
		notificationlocation = new Location(mylocation);
		if (mCategoryContentList != null)
		{
			for (int i=0; i<	mCategoryContentList.getCategoryContent().get(0).getHeaders().size();i++)
			{
				ContentHeader ch = mCategoryContentList.getCategoryContent().get(0).getHeaders().get(i);  

					notificationlocation.setLatitude(ch.getLatitude());
					notificationlocation.setLongitude(ch.getLongitude());
					float distance = mylocation.distanceTo(notificationlocation); 
					// A non-numeric radius throws NumberFormatException here, which ends the loop
					// for the remaining headers; onLocationChanged catches it.
					float zoomRadiusInMeters = Float.parseFloat(ch.getZoomRadius());
					
					//Determine if the user is within the radius of interest.
					//if the entry is within device time
					//if the entry is not 'viewed'
					//AND if the notification has already been sent for this entry, then do not send another one.
					if (distance <=zoomRadiusInMeters && ch.getPushDate().getTime() <= System.currentTimeMillis() && !ch.isViewed() && 
							!(mPrefs.getBoolean(ch.getCid(), false)))
					{
						// The loop index serves as the notification id, so a later notification at
						// the same index replaces one still shown.
						int notificationID = i;
						Intent notificationIntent = null;
						
						
						
							try
							{
								// Below HONEYCOMB_MR2 (API 13) the older EntryViewActivity is
								// chosen.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
								{
									notificationIntent = new Intent(this, EntryViewActivity.class);
								}
								else
								{
									notificationIntent = new Intent(this, EntryViewFragmentActivity.class);
								}
							}
							catch (Exception e)
							{
								notificationIntent = new Intent(this, EntryViewActivity.class);
							}
						
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// setClass replaces the component set above, so the intent always opens
						// RedirectActivity, and the CLASS_NAME extra tells it which entry screen
						// to show.
						notificationIntent.setClass(this.getBaseContext(), RedirectActivity.class);
						
						
						try
						{
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
							{
								notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
							}
							else
							{
								notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
							}
						}
						catch (Exception e)
						{
							notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
						}
						
						notificationIntent.putExtra("entryId", ch.getCid());
						// A unique action makes each PendingIntent distinct even though the
						// request code is 0; otherwise FLAG_UPDATE_CURRENT would overwrite the
						// extras of an earlier pending notification.
						notificationIntent.setAction("" + System.currentTimeMillis());
						PendingIntent contentIntent = PendingIntent.getActivity(this,  0, notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
						mNotification = new Notification(R.drawable.icon, ch.getSummary(), System.currentTimeMillis());
						mNotification.setLatestEventInfo(this, ch.getTitle(), ch.getSummary(), contentIntent);
						mNotification.icon = R.drawable.icon;
						mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
						
						// The in-memory viewed mark is lost when the daily reload replaces the
						// list; the preference flag written next persists.
						ch.setViewed(true);
						//Set it to true so that the notifications are not sent multiple times
						mPrefs.edit().putBoolean(ch.getCid(), true).commit();
						String ns = Context.NOTIFICATION_SERVICE;
						mNotificationManager = (NotificationManager)getSystemService(ns);
					//Use the loop index as the Notification ID
						mNotificationManager.notify(notificationID, mNotification);
					}


			}
		}   
	}

	/**
	 * Reports an enter/exit region event to the server and shows a notification for the entry.
	 */
	private void sendNotification(final ContentHeader ch, int i, String event, Location  mylocation) {
		// When the instance_id resource equals the fixed value compared here, the event is only
		// reported through monitorPlayerRegionForEldorado. The method then returns without showing
		// a notification, unless an exception falls through to the general path.
		if(this.getResources().getString(R.string.instance_id).equals("00000000-0000-0000-0000-000000000000")) {
			try {
				// The pattern writes local time with a numeric offset, such as "+0200".
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				sdf.setTimeZone(TimeZone.getDefault());

				// An enter event sets the cid flag and an exit event clears it.
				if (event.equals(ENTER_EVENT)){
					mPrefs.edit().putBoolean(ch.getCid(), true).commit();
				}
				else {
					//else it is an exit event
					mPrefs.edit().putBoolean(ch.getCid(), false).commit();
				}

				String timestamp = "" + sdf.format(new Date());
				Log.i(TAG, "monitorPlayerRegion Before ");
				BaseAppHelper.getResourceManager().monitorPlayerRegionForEldorado(mBaseAppHelper.getInstanceId(), event, "" + ch.getLatitude(), "" + ch.getLongitude(), "" + ch.getZoomRadius(), timestamp);
				Log.i(TAG, "monitorPlayerRegion After");
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// The general path reports the direction, the current epoch-millisecond time twice, the
		// region centre and radius, and the user's own coordinates.
		try {
			String direction;

			if (event.equals(ENTER_EVENT)){
				mPrefs.edit().putBoolean(ch.getCid(), true).commit();
				direction = "In";
			}
			else {
				//else it is an exit event
				mPrefs.edit().putBoolean(ch.getCid(), false).commit();
				direction = "Out";
			}

			Log.i(TAG, "monitorPlayerRegion Before ");
			BaseAppHelper.getResourceManager().monitorPlayerRegion("Jordan", mBaseAppHelper.getInstanceId(), "" + new Date().getTime(), "" + new Date().getTime(), "" + ch.getLatitude(), "" + ch.getLongitude(), "" + ch.getZoomRadius(), "" + mylocation.getLatitude(), "" + mylocation.getLongitude(), direction);
			Log.i(TAG, "monitorPlayerRegion After");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Set the launch Intent
		Intent notificationIntent = null;

		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				notificationIntent = new Intent(this, EntryViewActivity.class);
			}
			else
			{
				notificationIntent = new Intent(this, EntryViewFragmentActivity.class);
			}
		}
		catch (Exception e)
		{
			notificationIntent = new Intent(this, EntryViewActivity.class);
		}
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setClass(this.getBaseContext(), RedirectActivity.class);
		
		
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
			}
			else
			{
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
			}
		}
		catch (Exception e)
		{
			notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
		}
		    
		    
		// Math.random() is in [0,1), so the value falls in 0 to 99. It serves as both the request
		// code and the notification id, and two calls can draw the same value and replace each
		// other.
		int randomNumber = (int) (Math.random()*100);
		notificationIntent.putExtra("entryId", ch.getCid());
		// Every intent shares ACTION_MAIN, so these PendingIntents differ only by their request
		// code.
		notificationIntent.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(this,  randomNumber,  notificationIntent,  android.app.PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification = new Notification(R.drawable.icon, ch.getSummary(), System.currentTimeMillis());

		mNotification.setLatestEventInfo(this, ch.getTitle(), ch.getSummary(), contentIntent);
		mNotification.icon = R.drawable.icon;
		// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
		mNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		
		ch.setViewed(true);
		// The flag is set to true here for both events, overriding the false an exit event wrote
		// above.
		mPrefs.edit().putBoolean(ch.getCid(), true).commit();
		
		// Also keeps a copy in the app's own notification store; the title and timestamp are both
		// the Date.toString of now.
		com.talreria.core.model.Notification n = new com.talreria.core.model.Notification();
		n.setId(ch.getCid());
		n.setTitle("" + new Date());
		n.setTimestamp("" + new Date());
		n.setSummary(ch.getSummary());
		n.setRead(false);
		com.talreria.core.resources.NotificationManager.getInstance().saveNotification(n);

		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager)getSystemService(ns);
		mNotificationManager.notify(randomNumber, mNotification);

	}




}
