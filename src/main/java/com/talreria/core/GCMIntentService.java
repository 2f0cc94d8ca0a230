/*
 * Handles push callbacks from the GCM base service and turns incoming messages into saved and
 * posted notifications. Each lifecycle callback shows a localized status text through
 * CommonUtilities.displayMessage, and onRegistered also keeps the registration id in the static
 * regId. onMessage hands the message intent to generateNotification. That method reads the "alert"
 * and "dfmp" extras and derives a content id from the url path. It drops repeats of one id for a
 * day, saves a model Notification through the app's notification manager, and posts a system
 * notification that opens a routed screen when tapped.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;

import java.util.Date;
import java.util.Random;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {


	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";
	/**
	 * Holds the id of the most recently posted system notification and stays -1 until the first
	 * one; each post draws a new random id, so a new notification replaces an earlier one only if
	 * the random values collide.
	 */
	static int id = -1; // default value
	public static Random random = new Random();
	private static int onRecieveCounter = 0;
	/**
	 * Twenty-four hours: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits the int arithmetic
	 * it is computed in.
	 */
	private static long oneDayTimeMilliSecs = 1000 * 60 * 60 * 24;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		// Each new instance replaces the shared static Random.
		random = new Random();
	}


	/**
	 * Set only in onRegistered and stays null until then; onUnregistered leaves it unchanged.
	 */
	public static String regId = null;
	public static String FROM_PUSH = "fromPush";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
		Log.i(TAG, "Push Registration regId=" + registrationId);
		regId = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The displayed text is a fixed resource string, not the payload; the payload is read in
		// generateNotification.
		String message = getString(R.string.gcm_message);
		CommonUtilities.displayMessage(context, message);
		Log.i(TAG,"Got Message message=" + message);
		generateNotification(context,intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		CommonUtilities.displayMessage(context,getString(R.string.gcm_recoverable_error, errorId));
		// The base class's answer decides whether the failed operation is retried.
		return super.onRecoverableError(context, errorId);
	}


	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, Intent payloadIntent) {
		int icon = R.drawable.icon;
		boolean isContentList = false;
		boolean isMapList = false;
		boolean proceed = true;
		String alert = "";
		String url = "";

		// Expects the message intent to carry extras.
		Bundle extras = payloadIntent.getExtras();

		if (extras.getString("alert") != null) {
			alert = extras.getString("alert");
		}

		if (extras.getString("dfmp") != null) {
			url = extras.getString("dfmp");
		}

		// A message without alert text produces neither a saved record nor a system notification.
		if (!alert.equals("")) {

			Log.i(TAG,"Got Message alert=" + alert);
			Log.i(TAG,"Got Message url=" + url);

			long when = System.currentTimeMillis();
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, alert, when);
			String title = context.getString(R.string.app_name);

			Intent notificationIntent = new Intent(context, FragmentTabsPager.class);
			String cid = "";
			// Branch order matters: "ContentList" and "ContentGroup" are tested before "Content/",
			// and "Map/" before "MapList/" ("MapList/" does not contain "Map/", so it has a branch
			// of its own, which sets isMapList).
			if (url.contains("ContentList")) {
				isContentList = true;
				cid = url.substring(url.indexOf("ContentList/")+12);
			} else if (url.contains("ContentGroup")) {
				isContentList = true;
				cid = url.substring(url.indexOf("ContentGroup/")+13);
			} else if (url.contains("Content/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Content/")+8);
			} else if (url.contains("Dial/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Dial/")+5);
			} else if (url.contains("Map/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Map/")+4);
			} else if (url.contains("MapList/")) {
				isContentList = false;
				isMapList = true;
				cid = url.substring(url.indexOf("MapList/")+8);
			} else if (url.contains("Item/")) {
				isContentList = true;
				cid = url.substring(url.indexOf("Item/")+5);
			} else {
				// An unmatched url leaves cid empty; the message is still saved and shown, with an
				// intent that opens FragmentTabsPager without extras.
				proceed = false;
			}

			// Repeats of the same cid are dropped for one day: an empty cid, a zero stored time or
			// one older than oneDayTimeMilliSecs lets the message through and restamps it.
			long contentIdTime = AppSharedPreferences.Macroview.getContentIdTime(cid);
			// Example: a cid stamped ten hours ago gives 36,000,000 ms, not above 86,400,000, so
			// the message is dropped without saving or posting.
			if (cid.equals("") || contentIdTime == 0 || ((System.currentTimeMillis() - contentIdTime) > oneDayTimeMilliSecs)) {
				AppSharedPreferences.Macroview.updateContentIdTime(cid);
				// save the notification
				com.talreria.core.model.Notification mvlNotification = new com.talreria.core.model.Notification();
				mvlNotification.setId(cid);
				// Title and timestamp both hold the current Date's text, not payload data.
				mvlNotification.setTitle("" + new Date());
				mvlNotification.setTimestamp("" + new Date());
				mvlNotification.setSummary(alert);
				mvlNotification.setRead(false);
				Log.i(TAG,"isContentList = " + isContentList);
				mvlNotification.setContentList(isContentList);
				com.talreria.core.resources.NotificationManager.getInstance().saveNotification(mvlNotification);
				if (proceed) {
					notificationIntent.putExtra("entryId", cid);
					notificationIntent.putExtra("category_push", cid);
					// isContent is the inverse of isContentList, so it is true for the Content/,
					// Dial/, Map/ and MapList/ branches.
					notificationIntent.putExtra("isContent", !isContentList);
					notificationIntent.putExtra("isMapList", isMapList);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra(FROM_PUSH, true);
					// Changing the target class keeps the extras set above, so routed messages go
					// to SplashScreenActivity instead of FragmentTabsPager.
					notificationIntent.setClass(context, SplashScreenActivity.class);
				}

				id = random.nextInt();
				// A random request code gives each message its own PendingIntent, so
				// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's
				// intent.
				PendingIntent intent = PendingIntent.getActivity(context, new Random().nextInt(), notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, title, alert, intent);
				RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notification_three_lines);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				contentView.setTextViewText(R.id.subject, context.getResources().getString(R.string.app_name));
				contentView.setTextViewText(R.id.message, alert);
				// Replaces the view set by setLatestEventInfo with the three-line layout; the
				// content intent set there stays.
				notification.contentView = contentView;
				// Auto-cancel removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(id, notification);
			}
		}
	}
}
