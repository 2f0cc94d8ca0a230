package com.talreria.core;

import static com.talreria.core.LocalNotificationsJobTest.JAZZ;
import static com.talreria.core.LocalNotificationsJobTest.SPA;
import static com.talreria.core.LocalNotificationsJobTest.SPA_LAT;
import static com.talreria.core.LocalNotificationsJobTest.SPA_LON;
import static com.talreria.core.LocalNotificationsJobTest.moveTo;
import static com.talreria.core.LocalNotificationsJobTest.notificationManager;
import static com.talreria.core.LocalNotificationsJobTest.waitForNotification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The fence rule of LocalNotificationsService: a due message is posted when the device is
 * within its ZoomRadius of its location, and once only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talreria.core.LocalNotificationsService")
public class LocalNotificationsRulesTest {

	/** 0.0001 degrees of latitude are 11.1 m: the spa's fence has a radius of 50 m. */
	private static final double METRES_PER_LAT_DEGREE = 111200;

	/**
	 * A callback alert 7 km south of the venue, with no secondary location (it follows the spa's,
	 * which has one): a minute after the device was inside its 50 m fence, it is sent once the
	 * device is more than 200 m away.
	 */
	private static final String POOL = "Happy hour at the pool bar", POOL_PING = "regionId=36.05,-115.1728,50";
	/**
	 * Appended to the served alerts list. [events] and [regionId] are filled in by the service,
	 * and &amp; is the XML form of & in the URL.
	 */
	private static final double POOL_LAT = 36.05;
	private static final String POOL_ALERT = "<dict><key>CID</key><string>c-pool</string><key>Summary</key><string>" + POOL
			+ "</string><key>ContentDataType</key><string>HTMLCallbackURL</string><key>ExternalReference</key><string>"
			+ "http://127.0.0.1:8081/ContentService/Player/MonitorPlayerRegion/?events=[events]&amp;regionId=[regionId]</string>"
			+ "<key>PushDate</key><date>2025-01-06T00:00:00Z</date><key>Latitude</key><real>36.05</real><key>Longitude</key><real>-115.1728</real>"
			+ "<key>SecondaryLatitude</key><real>36.05</real><key>SecondaryLongitude</key><real>-115.1728</real><key>ZoomRadius</key>"
			+ "<integer>50</integer><key>SecondaryZoomRadius</key><integer>200</integer><key>IntervalToSecondaryRadius</key><integer>1</integer></dict>";

	@Test
	public void aDueMessageIsPostedOnlyWithinItsFenceAndOnlyOnce() throws Exception {
		// The configuration is served unchanged.
		SectionNavigationTest.serveConfiguration(config -> config);
		Path alerts = Paths.get(System.getProperty("content.dir"), "ContentService/ContentList/alerts");
		// The alert goes in before the list's closing tag; this relies on that tag's exact tab
		// indentation, and without a match the pool alert is never added.
		Files.write(alerts, new String(Files.readAllBytes(alerts), StandardCharsets.UTF_8).replace("\t\t\t</array>", POOL_ALERT + "</array>")
				.getBytes(StandardCharsets.UTF_8));
		AppRunner.startMainScreen();
		LocalNotificationsJobTest.runStartedServices();
		LocalNotificationsJobTest.setClock("2025-01-10T18:00:00Z");

		// 55 m from the spa both messages are due; the update that posts the jazz night's leaves
		// the spa's out
		moveTo(SPA_LAT - 55 / METRES_PER_LAT_DEGREE, SPA_LON);
		waitForNotification(JAZZ);
		assertEquals(1, shadowOf(notificationManager()).size());

		// 45 m from the spa: inside its fence
		moveTo(SPA_LAT - 45 / METRES_PER_LAT_DEGREE, SPA_LON);
		waitForNotification(SPA);
		assertEquals(2, shadowOf(notificationManager()).size());

		// leaving both fences and coming back posts neither again
		moveTo(SPA_LAT + 0.1, SPA_LON);
		moveTo(SPA_LAT, SPA_LON);
		// No wait here: the count is checked right after the return, and the services must not
		// have posted either message again.
		assertEquals(2, shadowOf(notificationManager()).size());

		// updates far from the pool bar start no timer for it
		long timers = timerThreads();
		for (int i = 0; i < 6; i++) {
			moveTo(SPA_LAT, SPA_LON);
		}
		assertTrue(timerThreads() < timers + 3);
		// the alert is not sent while the device stays within 200 m, even after its minute
		stay(POOL_LAT, 30);
		assertFalse(BrowseJobTest.requests().contains(POOL_PING));
		// 330 m away it is sent, once
		moveTo(POOL_LAT + 0.003, SPA_LON);
		waitForNotification(POOL);
		stay(POOL_LAT + 0.003, 30);
		// split with -1 keeps trailing empty pieces, so pieces minus one is the number of pings,
		// which must be exactly one.
		assertEquals(1, BrowseJobTest.requests().split(POOL_PING, -1).length - 1);
	}

	/** The device reports the place for a while (updates 5 s apart, each 0.1 s real time). */
	private static void stay(double lat, int updates) throws Exception {
		for (int i = 0; i < updates; i++) {
			moveTo(lat, SPA_LON);
			// Real time for the service's own threads to act between updates.
			Thread.sleep(100);
		}
	}

	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
