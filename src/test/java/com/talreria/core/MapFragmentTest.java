/*
 * Checks the map's refusals: with GPS enabled but no location reported yet, the pin menu item and
 * a tapped point's directions each give a toast instead of acting; once a location arrives, a pin
 * whose title is only spaces is refused and none is stored. It drives the map through MapJobTest's
 * helpers for opening it, picking menu items and tapping points.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.talreria.core.resources.PinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The map's pin and route rules: pins and directions need the own location, and a pin needs a
 * name.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

	@Test
	public void withoutOwnLocationNoPinOrRouteAndAPinNeedsAName() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is on, but unlike MapJobTest.giveOwnLocation no last known location is set,
		// so the map starts without a fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity map = MapJobTest.openVisitMap(AppRunner.startMainScreen());

		// no own location yet: neither a pin nor a route
		MapJobTest.menu(map, R.id.mapPin);
		assertEquals(map.getString(R.string.ownLocationUnknown), ShadowToast.getTextOfLatestToast());
		// MapJobTest finds the dialog titled "The venue" at this point.
		AlertDialog venue = MapJobTest.tap(map, MapJobTest.at(36.1155, -115.1737));
		venue.findViewById(R.id.showOnMap).performClick();
		AppRunner.idle();
		assertEquals(map.getString(R.string.pathUnavailable), ShadowToast.getTextOfLatestToast());

		// the own location comes; a pin with an empty name is refused
		Location own = new Location(LocationManager.GPS_PROVIDER);
		own.setLatitude(36.1);
		own.setLongitude(-115.16);
		shadowOf(lm).simulateLocation(own);
		AppRunner.idle();
		// Clears the venue's dialog so that the next lookup finds the pin dialog.
		ShadowAlertDialog.reset();
		MapJobTest.menu(map, R.id.mapPin);
		AlertDialog drop = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) drop.findViewById(R.id.pinTitle)).setText("  ");
		drop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// A title of two spaces counts as empty.
		assertEquals(map.getString(R.string.drop_pin_text_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(PinManager.getInstance().getAllPins().isEmpty());
	}
}
