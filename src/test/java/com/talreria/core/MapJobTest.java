package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.model.Pin;
import com.talreria.core.resources.PinManager;
import com.talreria.core.tools.ExtMapView;
import com.talreria.core.tools.PinsOverlay;
import com.talreria.core.tools.ShowPointsOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import contentservice.ContentServiceStandIn;
import routing.RoutingServiceStandIn;

/**
 * The maps job: from the main screen (the Visit tab's map category) and from a content item's
 * Map/MapList links, the map shows the item's or the list's points and the own location; a tapped
 * point offers directions (a route and its distance); a dropped pin is kept over a restart and can
 * be removed.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

	/**
	 * Microdegrees: 36.1, -115.16.
	 */
	static final GeoPoint OWN = new GeoPoint(36100000, -115160000);

	/** The device knows its own location (GPS). */
	static void giveOwnLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location own = new Location(LocationManager.GPS_PROVIDER);
		own.setLatitude(OWN.getLatitudeE6() / 1E6);
		own.setLongitude(OWN.getLongitudeE6() / 1E6);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Set before the map is opened, so the own location is known from the start rather than
		// arriving later.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, own);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 20 s of real time, since the map's content and routes come from background work.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Lets main-looper work posted from other threads run between checks.
			AppRunner.idle();
			SystemClock.sleep(50);
		}
		// One more round once the condition holds, so work posted along with it has run too.
		AppRunner.idle();
	}

	static View withText(View view, String text) {
		// Only shown views match; the tree is searched depth first and the first match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Main screen -> Visit tab -> its Map category. */
	static Activity openVisitMap(Activity main) throws Exception {
		((FragmentTabsPager) main).getSupportActionBar().setSelectedNavigationItem(1);
		Activity visit = AppRunner.startNext(main);
		TabHost tabs = (TabHost) visit.findViewById(android.R.id.tabhost);
		// Tab 1 of the Visit screen is its map category.
		tabs.setCurrentTab(1);
		return waitForMap(visit);
	}

	static Activity waitForMap(final Activity activity) throws Exception {
		waitFor("the map", new Callable<Boolean>() {
			public Boolean call() {
				MapView map = (MapView) activity.findViewById(R.id.mapView);
				// A width above 0 means the map is laid out, which its projection needs to turn
				// points into pixels.
				return map != null && map.isShown() && map.getWidth() > 0;
			}
		});
		// the content the map asked for has come (no more requests for a second)
		int requests;
		// Repeats until the request count stays the same over 20 × 50 ms = 1 s.
		do {
			requests = ContentServiceStandIn.requests().size();
			for (int i = 0; i < 20; i++) {
				AppRunner.idle();
				Thread.sleep(50);
			}
		} while (requests != ContentServiceStandIn.requests().size());
		return activity;
	}

	/** Taps the map at the point; returns the dialog the tap opened (null if none). */
	static AlertDialog tap(Activity activity, GeoPoint point) {
		// Cleared so that a dialog from an earlier tap is not returned as this one's.
		ShadowAlertDialog.reset();
		MapView map = (MapView) activity.findViewById(R.id.mapView);
		// The pixel depends on the map's current centre and zoom, so it is computed at tap time.
		Point p = map.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A down and an up at the same pixel 50 ms apart make a tap, not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		AppRunner.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		// A null dialog gives a null title, so "nothing was tapped" can be asserted.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	static GeoPoint at(double lat, double lng) {
		// The casts truncate toward zero, so a value like 36.1155 can end one microdegree short.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/** The entry's link to the url is followed as a tap on it would. */
	static void followLink(Activity entry, final String url) throws Exception {
		final WebView web = (WebView) entry.findViewById(R.id.contentWebView);
		waitFor("the entry's content", new Callable<Boolean>() {
			public Boolean call() {
				// Null before the WebView has loaded any data.
				String html = shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
				return html != null && html.contains(url);
			}
		});
		// The WebView's client is called directly, as the WebView would call it for a tapped link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Opens the activity's options menu as the window does and picks the item. */
	static void menu(Activity activity, int id) {
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Prepare runs too, so items shown or hidden by state match what the user would see.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertNotNull("menu item", menu.findItem(id));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		AppRunner.idle();
	}

	@Test
	public void itemAndListShowOnTheMapWithDirectionsAndPinsThatAreKept() throws Exception {
		giveOwnLocation();
		Activity main = AppRunner.startMainScreen();

		// Visit tab -> Map category: the default map item and the own location
		Activity visitMap = openVisitMap(main);
		assertEquals("The venue", title(tap(visitMap, at(36.1155, -115.1737))));
		assertEquals("Current location", title(tap(visitMap, OWN)));

		// a content item's Map link and MapList link
		EntryViewJobTest.tapRow(main, "Spa and wellness");
		Activity entry = AppRunner.startNext(main);
		followLink(entry, "dfmp://Map/c-spa");
		Activity itemMap = waitForMap(AppRunner.startNext(entry));
		assertEquals("Spa and wellness", title(tap(itemMap, at(36.1147, -115.1728))));
		// its Home menu item shows the configured default map, the venue-map list
		assertEquals(null, title(tap(itemMap, at(36.1162, -115.1745))));
		menu(itemMap, R.id.mapHome);
		waitForMap(itemMap);
		assertEquals("Jazz night", title(tap(itemMap, at(36.1162, -115.1745))));

		followLink(entry, "dfmp://MapList/venue-map");
		final Activity listMap = waitForMap(AppRunner.startNext(entry));
		assertEquals("Spa and wellness", title(tap(listMap, at(36.1147, -115.1728))));
		AlertDialog jazz = tap(listMap, at(36.1162, -115.1745));
		assertEquals("Jazz night", title(jazz));

		// directions from the own location to the tapped point: a route and its distance
		ShadowToast.reset();
		jazz.findViewById(R.id.showOnMap).performClick();
		waitFor("the route", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("2.2 km", ShadowToast.getTextOfLatestToast());
		// the directions service was asked for the route between the two
		assertTrue(RoutingServiceStandIn.requests().toString(), RoutingServiceStandIn.requests().toString()
				.matches("\\[/directions\\?origin=36\\.1,-115\\.16&destination=36\\.116[12]\\d*,-115\\.174[45]\\d*\\]"));
		// the route is drawn from the own location to the point, both ends marked
		MapView map = (MapView) listMap.findViewById(R.id.mapView);
		final List<Point> marks = new ArrayList<Point>();
		// Records only circle centres: the route marks its two ends with circles.
		Canvas canvas = new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				marks.add(new Point(Math.round(cx), Math.round(cy)));
			}
		};
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof RouteOverlay) {
				overlay.draw(canvas, map, false);
			}
		}
		// Order matters: own location first, then the tapped point.
		assertEquals(Arrays.asList(map.getProjection().toPixels(OWN, null), map.getProjection().toPixels(at(36.1162, -115.1745), null)), marks);

		// a pin dropped at the own location
		menu(listMap, R.id.mapPin);
		AlertDialog drop = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) drop.findViewById(R.id.pinTitle)).setText("My car");
		drop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();

		// after a restart the pin is still on the map, and it can be removed
		Activity again = openVisitMap(AppRunner.startMainScreen());
		AlertDialog pin = tap(again, OWN);
		assertEquals("My car", title(pin));
		// The pin's dialog removes it with its positive button.
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// With the pin gone, a tap at the own location finds the own-location marker again.
		assertEquals("Current location", title(tap(again, OWN)));
		assertTrue(PinManager.getInstance().getAllPins().isEmpty());
	}

	@Test
	public void bubblesReachTheWholeViewFollowTheKeptItemsAndAMapThatCannotDrawStopsAtTheLowestZoom() {
		Context context = RuntimeEnvironment.getApplication();
		ExtMapView map = new ExtMapView(context, "key");
		// 2000 × 2000 px, so points beyond 1500 px fit inside the view.
		map.layout(0, 0, 2000, 2000);
		map.getController().setZoom(10);
		final List<String> bubbles = new ArrayList<String>();
		// Records only drawn text, which is the bubble titles.
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				bubbles.add(text);
			}
		};
		// a pin and a point near the lower right corner, beyond 1500 pixels, get their bubbles
		Pin pin = new Pin();
		pin.setTitle("My car");
		// Microdegrees: -1.1° latitude, 1.1° longitude.
		pin.setLatitude(-1100000);
		pin.setLongitude(1100000);
		PinsOverlay pins = new PinsOverlay(context, null, context.getResources().getDrawable(R.drawable.marker));
		pins.setPins(new ArrayList<Pin>(Arrays.asList(pin)));
		pins.draw(canvas, map, false);
		// the point that had the bubble is removed: the bubble moves to the one kept
		ShowPointsOverlay points = new ShowPointsOverlay(context, null, context.getResources().getDrawable(R.drawable.pin_marker_red));
		OverlayItem gone = new OverlayItem(new GeoPoint(100000, 100000), "Gone", "");
		points.addOverlay(gone);
		points.addOverlay(new OverlayItem(new GeoPoint(-1100000, 1100000), "Kept", ""));
		// The first point added is removed, so the bubble has to follow to the remaining one.
		points.removeOverlay(gone);
		points.draw(canvas, map, false);
		// One bubble per overlay, in drawing order.
		assertEquals(Arrays.asList("My car", "Kept"), bubbles);

		// drawing that always fails zooms out down to the lowest level, then gives up
		map.getOverlays().add(new Overlay() {
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				throw new IllegalStateException("no tiles");
			}
		});
		// The failure does not escape draw; the map keeps zooming out and stops at level 1.
		map.draw(canvas);
		assertEquals(1, map.getZoomLevel());
	}
}
