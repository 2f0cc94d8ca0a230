/*
 * Runs the play-for-fun flow under Robolectric. One test shadows Resources so the
 * play-for-fun-only flag reads "true", then checks that the splash screen opens nothing until a
 * second after the configuration request, and then opens the Unity player. The other test opens
 * the "Play for fun" list item and follows its link through the page's WebViewClient. It then
 * feeds game messages through P4fAndroidHelper, checks what Adjust recorded, returns to native and
 * visits a second time. Adjust.trackedEvents is read without being cleared, so the counts in that
 * test add up across both visits.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evnerel.sgp4f.P4fAndroidHelper;
import com.talreria.p4f.ReturnToNativeHandlerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

import java.util.function.LongSupplier;

import contentservice.ContentServiceStandIn;

/**
 * Play-for-fun: the Play4Fun link of the "Play for fun" item starts the Unity player; the game's
 * Adjust events reach Adjust, once each however often the game is opened, and its way back opens
 * the app again. A play-for-fun-only build opens the player alone.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayForFunJobTest {

	/** A play-for-fun-only build. */
	@Implements(Resources.class)
	public static class PlayForFunOnly extends ShadowResources {
		/**
		 * The Resources being shadowed, so every id except the flag falls through to the real
		 * text.
		 */
		@RealObject
		Resources real;

		@Implementation
		protected String getString(int id) {
			// Only R.string.playForFunOnly is overridden; any other id gets its real text, turned
			// into a String with toString().
			return id == R.string.playForFunOnly ? "true" : real.getText(id).toString();
		}
	}

	@Test
	@Config(shadows = PlayForFunOnly.class)
	public void aPlayForFunOnlyBuildOpensThePlayerAlone() throws Exception {
		AppRunner.startContentService();
		LongSupplier configs = () -> ContentServiceStandIn.requests().stream().filter(r -> r.path.endsWith("App/Config")).count();
		// Counts only requests whose path ends in "App/Config"; before holds the count from
		// earlier requests, so the loop waits for one made by this launch.
		long before = configs.getAsLong();
		Activity splash = AppRunner.start(AppRunner.launcherIntent());
		// the configuration arrives within the second the splash screen waits: no other screen opens
		for (int i = 0; i < 600 && configs.getAsLong() == before; i++) {
			// Polls at most 600 times 50 ms, about 30 s, then stops without failing; the
			// assertions below decide the outcome.
			Thread.sleep(50);
		}
		// No activity may start within 2 s of the configuration arriving, because the splash
		// screen is still waiting.
		assertNull(AppRunner.waitForNextActivity(splash, 2000));
		// Advances SystemClock by the second the splash screen waits, so its next start must be
		// the Unity player.
		SystemClock.sleep(1000);
		assertEquals("com.evnerel.sgp4f.UnityPlayerActivity", AppRunner.waitForNextActivity(splash, 1000).getComponent().getClassName());
	}

	/**
	 * Makes up to 200 passes, each idling the main looper and sleeping 50 ms, until the WebView's
	 * last loadDataWithBaseURL data holds url. It then asserts that, hands url to the
	 * WebViewClient as a tap would, and idles so the start it triggers is recorded.
	 */
	static void followLink(Activity entry, String url) throws Exception {
		WebView web = (WebView) entry.findViewById(R.id.contentWebView);
		for (int i = 0; i < 200; i++) {
			AppRunner.idle();
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(url)) {
				break;
			}
			SystemClock.sleep(50);
		}
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(url));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		AppRunner.idle();
	}

	@Test
	public void theGamesEventsReachAdjustAndItsReturnReopensTheApp() throws Exception {
		Activity visit = WageringLoyaltyJobTest.openVisit(AppRunner.startMainScreen());
		Activity entry = WageringLoyaltyJobTest.openListItem(visit, "Play for fun");
		followLink(entry, "dfmp://Item/play4fun");
		Intent player = AppRunner.waitForNextActivity(entry, 10000);
		assertEquals("com.evnerel.sgp4f.UnityPlayerActivity", player.getComponent().getClassName());
		Activity game = AppRunner.start(player);

		// the game's part, as in README.md "Play-for-fun events"
		P4fAndroidHelper.sendAndroidObservable("AdjustSDKObserver",
				"{\"event_type\":\"general_event\",\"event_token\":\"g4m3st\"}");
		P4fAndroidHelper.sendAndroidObservable("AdjustSDKObserver",
				"{\"event_type\":\"iap_event\",\"event_token\":\"p4yd1t\",\"payload\":{\"revenue\":4.99,\"currency\":\"USD\"}}");
		// malformed JSON and an unknown event type are dropped; other channels are not Adjust's
		P4fAndroidHelper.sendAndroidObservable("AdjustSDKObserver", "{\"event_type\":\"iap_event\",");
		P4fAndroidHelper.sendAndroidObservable("AdjustSDKObserver", "{\"event_type\":\"level_up\",\"event_token\":\"x\"}");
		P4fAndroidHelper.sendAndroidObservable("OtherObserver", "{\"event_type\":\"general_event\",\"event_token\":\"x\"}");

		// Only the two well-formed AdjustSDKObserver messages count. The general event has no
		// revenue; the iap event carries the payload's revenue and currency.
		assertEquals(2, Adjust.trackedEvents.size());
		AdjustEvent general = Adjust.trackedEvents.get(0);
		assertEquals("g4m3st", general.eventToken);
		assertEquals(null, general.revenue);
		AdjustEvent iap = Adjust.trackedEvents.get(1);
		assertEquals("p4yd1t", iap.eventToken);
		assertEquals(4.99, iap.revenue, 0);
		assertEquals("USD", iap.currency);

		// The way back must open SplashScreenActivity with IS_RETURNING_FROM_P4F set, and that
		// screen leads on to the main pager.
		ReturnToNativeHandlerBase.returnToNative();
		Intent back = AppRunner.waitForNextActivity(game, 10000);
		assertEquals(SplashScreenActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, false));
		Activity main = AppRunner.startNext(AppRunner.start(back));
		assertEquals(FragmentTabsPager.class, main.getClass());

		// a second visit: each event is tracked once
		entry = WageringLoyaltyJobTest.openListItem(WageringLoyaltyJobTest.openVisit(main), "Play for fun");
		followLink(entry, "dfmp://Item/play4fun");
		AppRunner.start(AppRunner.waitForNextActivity(entry, 10000));
		P4fAndroidHelper.sendAndroidObservable("AdjustSDKObserver",
				"{\"event_type\":\"general_event\",\"event_token\":\"g4m3st\"}");
		// The two earlier events plus one gives 3; if opening the game again duplicated the event,
		// the count would be 4.
		assertEquals(3, Adjust.trackedEvents.size());
	}
}
