package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.os.SystemClock;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.CachingResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Local notifications: the main screen starts LocalNotificationsService, which posts the messages
 * of the configuration's LocalNotificationsCID list ("alerts") once their PushDate has come and the
 * device is inside their fence, keeps them in the notifications tool, and pings the callback URL of
 * an HTMLCallbackURL alert on entering and leaving its fence; and NotificationService, which keeps
 * the unread counts of the notification categories that the section tabs show as badges.
 *
 * The app's classes read the host's clock; the service is instrumented so that it reads
 * Robolectric's clock, which the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talreria.core.LocalNotificationsService")
public class LocalNotificationsJobTest {

	/** The bundled alerts: Jazz night (fence 5 km around the venue) and the spa (50 m, with a callback URL). */
	static final String JAZZ = "Live jazz from 20:00 at the lounge", SPA = "Ask at the spa desk for today's offer";
	/**
	 * Both share a longitude, and the spa is 0.0013 degrees north of the venue (0.0013 × 111200 ≈
	 * 145 m). It is inside the 5 km jazz fence, so at the spa only PushDate decides which message
	 * is posted.
	 */
	static final double VENUE_LAT = 36.1147, VENUE_LON = -115.1728, SPA_LAT = 36.1160, SPA_LON = -115.1728;

	@Test
	public void scheduledAndFenceMessagesArePostedAndOpenTheirContent() throws Exception {
		Activity main = AppRunner.startMainScreen();
		// Must follow startMainScreen: only services the main screen has already started are run.
		runStartedServices();

		// the spa's time has come, the jazz night's not yet: at the spa only the spa message is posted
		setClock("2025-01-08T00:00:00Z");
		moveTo(SPA_LAT, SPA_LON);
		waitForNotification(SPA);
		// One notification: the jazz night's fence contains the spa, but it is not due yet.
		assertEquals(1, shadowOf(notificationManager()).size());
		// regionId is latitude,longitude,radius of the spa's fence; the timeStamp is wrapped in
		// URL-encoded quotes (%27).
		BrowseJobTest.waitFor("the enter ping", () -> BrowseJobTest.requests().contains("events=Enter"));
		assertTrue(BrowseJobTest.requests(), BrowseJobTest.requests().matches(
				"(?s).*MonitorPlayerRegion/\tinstanceID=[^\\[&]+&deviceType=Android&events=Enter&regionDesc=36.116,-115.1728&regionId=36.116,-115.1728,50"
						+ "&timeStamp=%27[-0-9]{10}\\+[^&]+%27&deviceLocation=36.116,-115.1728\t.*"));
		// the alert is kept in the notifications tool, and the tools entry shows it as unread
		assertNotEquals(R.drawable.ic_menu_recent_history, ToolsJobTest.badgeCreatedFrom(main));
		String rows = ToolsJobTest.rows(ToolsJobTest.openTool(main, "Notifications").get());
		assertTrue(rows, rows.matches("Received [^,]*"));

		// at the jazz night's PushDate the next location update posts it, and it opens its content
		setClock("2025-01-10T18:00:00Z");
		// Same place again: a new update is needed after the clock moves, since posting is only
		// checked on updates.
		moveTo(SPA_LAT, SPA_LON);
		Notification jazz = waitForNotification(JAZZ);
		// The notification's saved intent is started as a tap on the notification would start it.
		Activity entry = AppRunner.startNext(AppRunner.start(shadowOf(jazz.contentIntent).getSavedIntent()));
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertTrue(PushJobTest.shownContent(entry).contains("Jazz night"));

		// NotificationService loaded the notification category "offers": the Visit tab shows its
		// two unread offers
		String badge = "";
		// Up to 600 × 100 ms = 60 s real time for NotificationService to load the category and the
		// tab to redraw.
		for (int i = 0; i < 600 && !badge.equals("2"); i++) {
			Thread.sleep(100);
			badge = tabBadge(main, 1);
		}
		assertEquals("2", badge);
		// tabBadge gives "" for a hidden badge, so the first tab shows none.
		assertEquals("", tabBadge(main, 0));
		// the offers loaded again unchanged change nothing; a new offer arrives unviewed
		CachingResourceManager resources = BaseAppHelper.getResourceManager();
		CategoryContentList offers = resources.loadOldCategoryContentList("offers"), old = offers.deepCopy();
		// deepCopy on both sides, so the merge compares equal content without shared objects;
		// false means nothing changed.
		assertFalse(resources.merge(offers.deepCopy(), offers.deepCopy()));
		List<ContentHeader> kept = old.getCategoryContent().get(0).getHeaders();
		// old now lacks one offer and has its first one marked viewed; merging the full list
		// reports a change and leaves that header unviewed.
		kept.remove(1);
		kept.get(0).setViewed(true);
		assertTrue(resources.merge(old, offers.deepCopy()));
		assertFalse(kept.get(0).isViewed());

		// leaving the spa's fence pings its callback URL again
		moveTo(SPA_LAT + 0.1, SPA_LON);
		BrowseJobTest.waitFor("the exit ping", () -> BrowseJobTest.requests().contains("events=Exit"));
	}

	/** The badge of the section tab in the action bar's drop-down list. */
	static String tabBadge(Activity main, int tab) {
		Spinner spinner = BrowseJobTest.tabNavigation(main.getWindow().getDecorView());
		TextView badge = (TextView) spinner.getAdapter().getDropDownView(tab, null, spinner).findViewById(R.id.badge);
		// A hidden badge reads as "", so "no badge" can be compared like a count.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The last reported place, which waitForNotification keeps reporting.
	 */
	private static double lastLat, lastLon;

	/** Waits for the notification, while the device keeps reporting where it is. */
	static Notification waitForNotification(String tickerText) throws Exception {
		for (int i = 0; i < 600; i++) {
			for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
				if (tickerText.equals(String.valueOf(n.tickerText))) {
					return n;
				}
			}
			Thread.sleep(100);
			// The service checks only on location updates, so waiting alone would post nothing;
			// each round also moves the clock 5 s.
			moveTo(lastLat, lastLon);
		}
		throw new AssertionError("not posted: " + tickerText);
	}

	/** The device reports its location (network provider, as asked for by the low-power request). */
	static void moveTo(double lat, double lon) {
		lastLat = lat;
		lastLon = lon;
		// the location client asks for an update every 5 s
		ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Stamped from the moved clock, so each fix is newer than the one before.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		// Runs the main-looper work the update caused before the caller checks anything.
		AppRunner.idle();
	}

	/** Moves Robolectric's clock (System.currentTimeMillis() of instrumented code) on to the instant. */
	static void setClock(String instant) {
		// The clock is moved so that it reads the instant's epoch milliseconds, e.g.
		// 2025-01-08T00:00:00Z is 1736294400000.
		long now = SystemClock.uptimeMillis();
		ShadowSystemClock.advanceBy(Instant.parse(instant).toEpochMilli() - now, TimeUnit.MILLISECONDS);
	}

	/**
	 * The device has Play services (the location client needs them), and the services the main
	 * screen started run (Robolectric records started services without running them).
	 */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// The location client checks that the Play services package is installed; an empty
		// PackageInfo with that name is enough.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// moveTo reports network-provider fixes, so that provider has to be on.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
		Intent intent;
		// Drains Robolectric's queue of started services. A service started again reuses its
		// controller and gets another startCommand, not a second create.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = running.get(name);
			// Only these two services are run; any other started service is dropped.
			if (service == null && name.equals(LocalNotificationsService.class.getName())) {
				service = Robolectric.buildService(LocalNotificationsService.class, intent).create();
			} else if (service == null && name.equals(NotificationService.class.getName())) {
				service = Robolectric.buildService(NotificationService.class, intent).create();
			}
			if (service != null) {
				running.put(name, service);
				service.withIntent(intent).startCommand(0, running.size());
			}
		}
	}
}
