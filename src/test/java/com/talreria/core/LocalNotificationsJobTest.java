package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Instant;

import contentservice.ContentServiceStandIn;

/**
 * Local notifications: the main screen starts LocalNotificationsServiceOriginal, which posts the
 * messages of the configuration's LocalNotificationsCID list when their time has come and the
 * device is inside their fence, and NotificationService, which keeps the unread counts of the
 * notification categories that the section tabs show as badges.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsJobTest {

	static final double VENUE_LAT = 36.1147, VENUE_LON = -115.1728;
	static final double SPA_LAT = 36.1160, SPA_LON = -115.1728;

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity main = AppRunner.startMainScreen();
		startServices();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		System.out.println("LOCREQ " + shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER) + " " + shadowOf(lm).getLocationUpdateListeners());
		moveTo(VENUE_LAT, VENUE_LON);
		for (int i = 0; i < 100 && !requested("ContentList/alerts"); i++) {
			Thread.sleep(100);
			AppRunner.idle();
		}
		System.out.println("REQUESTED " + requested("ContentList/alerts") + " " + requested("ContentList/offers"));
		Thread.sleep(3000);
		moveTo(VENUE_LAT, VENUE_LON);
		System.out.println("NOTIFS0 " + notifications());
		java.lang.reflect.Field f = LocalNotificationsServiceOriginal.class.getDeclaredField("mCategoryContentList");
		f.setAccessible(true);
		Object ccl = f.get(svc);
		System.out.println("CCL " + ccl);
		if (ccl != null) for (com.talreria.core.model.ContentHeader ch : ((com.talreria.core.model.CategoryContentList) ccl).getCategoryContent().get(0).getHeaders()) System.out.println("CH " + ch.getCid() + " " + ch.getPushDate() + " " + ch.getLatitude() + " " + ch.getZoomRadius() + " " + ch.isViewed());
		LocationManager lm2 = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		lm2.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, new android.location.LocationListener() { public void onLocationChanged(Location l) { System.out.println("MYLISTENER " + l); } }, android.os.Looper.getMainLooper());
		moveTo(SPA_LAT, SPA_LON);
		System.out.println("LASTKNOWN " + lm2.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) + " enabled " + lm2.isProviderEnabled(LocationManager.NETWORK_PROVIDER) + " " + lm2.isLocationEnabled());
		Location l = new Location(LocationManager.NETWORK_PROVIDER); l.setLatitude(SPA_LAT); l.setLongitude(SPA_LON);
		((LocalNotificationsServiceOriginal) svc).onLocationChanged(l);
		System.out.println("DIRECT " + notifications());
		moveTo(SPA_LAT, SPA_LON);
		Notification spa = waitForNotification("Ask at the spa desk for today's offer");
		System.out.println("SPA " + spa);
		System.out.println("NOTIFS1 " + notifications());
		setClock("2025-01-10T18:00:00Z");
		moveTo(SPA_LAT, SPA_LON);
		Notification jazz = waitForNotification("Live jazz from 20:00 at the lounge");
		Intent open = shadowOf(jazz.contentIntent).getSavedIntent();
		System.out.println("OPEN " + open + " " + open.getExtras());
		Activity redirect = AppRunner.start(open);
		Activity entry = AppRunner.startNext(redirect);
		System.out.println("ENTRY " + entry.getClass() + " " + entry.getIntent().getExtras());
		System.out.println("DATA " + PushJobTest.webData(entry));
		System.out.println("BADGE " + badge(main, 1) + " " + badge(main, 0));
	}

	static String badge(Activity main, int tab) {
		Spinner spinner = findSpinner(main.getWindow().getDecorView());
		View item = spinner.getAdapter().getDropDownView(tab, null, spinner);
		TextView badge = (TextView) item.findViewById(R.id.badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	static Spinner findSpinner(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String notifications() {
		StringBuilder s = new StringBuilder();
		for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
			s.append(n.tickerText).append("; ");
		}
		return s.toString();
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static Notification waitForNotification(String text) throws Exception {
		for (int i = 0; i < 600; i++) {
			for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
				if (text.equals(String.valueOf(n.tickerText))) {
					return n;
				}
			}
			Thread.sleep(100);
			AppRunner.idle();
			if (i % 10 == 9) {
				moveTo(lastLat, lastLon);
			}
		}
		throw new AssertionError("not posted: " + text);
	}

	static double lastLat, lastLon;
	static Service svc;

	/** The device reports a new location (network provider, as for a low-power request). */
	static void moveTo(double lat, double lon) {
		lastLat = lat;
		lastLon = lon;
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// the location client asks for an update every 5 s
		ShadowSystemClock.advanceBy(5, java.util.concurrent.TimeUnit.SECONDS);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		AppRunner.idle();
	}

	/** Robolectric's clock (the app's System.currentTimeMillis) moves on to the instant. */
	static void setClock(String instant) {
		long to = Instant.parse(instant).toEpochMilli();
		ShadowSystemClock.advanceBy(to - System.currentTimeMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("CLOCK " + System.currentTimeMillis() + " " + to);
	}

	static boolean requested(String path) {
		for (ContentServiceStandIn.Request r : ContentServiceStandIn.requests()) {
			if (r.path.endsWith(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The device has Play services (the location client needs them), and the services the main
	 * screen started run (Robolectric records started services without running them).
	 */
	static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("SERVICE " + intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(LocalNotificationsServiceOriginal.class.getName())) {
				svc = Robolectric.buildService(LocalNotificationsServiceOriginal.class, intent).create().startCommand(0, 1).get();
			} else if (name.equals(NotificationService.class.getName())) {
				Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
			}
		}
	}
}
