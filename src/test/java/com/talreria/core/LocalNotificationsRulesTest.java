package com.talreria.core;

import static com.talreria.core.LocalNotificationsJobTest.JAZZ;
import static com.talreria.core.LocalNotificationsJobTest.SPA;
import static com.talreria.core.LocalNotificationsJobTest.SPA_LAT;
import static com.talreria.core.LocalNotificationsJobTest.SPA_LON;
import static com.talreria.core.LocalNotificationsJobTest.moveTo;
import static com.talreria.core.LocalNotificationsJobTest.notificationManager;
import static com.talreria.core.LocalNotificationsJobTest.waitForNotification;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fence rule of LocalNotificationsService: a due message is posted when the device is
 * within its ZoomRadius of its location, and once only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talreria.core.LocalNotificationsService")
public class LocalNotificationsRulesTest {

	/** 0.0001 degrees of latitude are 11.1 m: the spa's fence has a radius of 50 m. */
	private static final double METRES_PER_LAT_DEGREE = 111200;

	@Test
	public void aDueMessageIsPostedOnlyWithinItsFenceAndOnlyOnce() throws Exception {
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
		assertEquals(2, shadowOf(notificationManager()).size());
	}
}
