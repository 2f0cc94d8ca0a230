package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.talreria.core.tools.AppSharedPreferences;

/**
 * Wagering and loyalty linking: the Visit tab's Info list opens the wagering lobby and the
 * rewards-card page of the bundled content in their web views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WageringLoyaltyJobTest.RecordingWebView.class)
public class WageringLoyaltyJobTest {

	/** Keeps every URL a web view is told to load (the page's scripts included). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Kept in call order, so lastScript can pick the latest script of a name.
		 */
		final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			loaded.add(url);
			// Passing the call on keeps getLastLoadedUrl and getLastAdditionalHttpHeaders working
			// for the assertions below.
			super.loadUrl(url, headers);
		}
	}

	static final String LOBBY = "http://127.0.0.1:8081/pages/lobby.html";
	static final String LOYALTY = "http://127.0.0.1:8081/pages/loyalty.html";

	/** Main screen -> the Visit tab, whose first category is the Info list. */
	static Activity openVisit(Activity main) throws Exception {
		((FragmentTabsPager) main).getSupportActionBar().setSelectedNavigationItem(1);
		return AppRunner.startNext(main);
	}

	/** Taps the list row of the content item with the title and starts the screen it opens. */
	static Activity openListItem(Activity activity, String title) throws Exception {
		BrowseJobTest.waitFor("the list item " + title, () -> ToolsJobTest.tapEntry(activity.getWindow().getDecorView(), title));
		return AppRunner.startNext(activity);
	}

	/**
	 * Returns the last matching URL, or null if the page never got that script; the callers then
	 * fail on contains with a NullPointerException.
	 */
	private static String lastScript(List<String> loaded, String name) {
		String found = null;
		for (String url : loaded) {
			if (url.startsWith("javascript:HTMLOUT." + name)) {
				found = url;
			}
		}
		return found;
	}

	@Test
	public void lobbyAndRewardsCardOpenFromTheInfoListWithTheirIdsAndToken() throws Exception {
		Activity visit = openVisit(AppRunner.startMainScreen());

		// the lobby: its page, with the platform header; once loaded the page gets the instance id
		Activity lobby = openListItem(visit, "Free play lobby");
		assertEquals(WageringActivity.class, lobby.getClass());
		WebView web = (WebView) lobby.findViewById(R.id.mobileWageringWebView);
		RecordingWebView page = (RecordingWebView) shadowOf(web);
		assertEquals(LOBBY, page.getLastLoadedUrl());
		assertEquals("android", page.getLastAdditionalHttpHeaders().get("Bally-Mobile-Platform"));
		// Robolectric loads no page, so the client is told by hand that it finished; the scripts
		// are sent only then.
		page.getWebViewClient().onPageFinished(web, LOBBY);
		assertTrue(page.loaded.toString(), lastScript(page.loaded, "fillInstanceId").contains("'" + App.instanceId + "'"));
		assertTrue(lastScript(page.loaded, "preFillCardId").contains("value=''"));
		// the page reports the card id it shows; the next load fills it in again
		Object js = page.getJavascriptInterface("HTMLOUT");
		// The method is reached by name, the way the page's script calls it through the HTMLOUT
		// interface.
		js.getClass().getMethod("processHTMLForCardId", String.class).invoke(js, "4412-77");
		page.getWebViewClient().onPageFinished(web, LOBBY);
		assertTrue(lastScript(page.loaded, "preFillCardId").contains("value='4412-77'"));
		// the page hides the keyboard while no view has the focus
		assertNull(lobby.getCurrentFocus());
		// Returning true means the app handles the dfmp link itself instead of loading it.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://hidekeyboard"));

		// a lobby for the venue's wifi only checks the network until the screen is closed
		WifiManager wifi = (WifiManager) lobby.getSystemService(Context.WIFI_SERVICE);
		WifiInfo guest = ShadowWifiInfo.newInstance();
		shadowOf(guest).setSSID("Meadows-Guest");
		shadowOf(wifi).setConnectionInfo(guest);
		// The network in the extra matches the connected SSID, so the screen stays open instead of
		// finishing.
		ActivityController<WageringActivity> venue = Robolectric.buildActivity(WageringActivity.class,
				new Intent().putExtra(WageringActivity.EXTERNAL_REFERENCE, "Meadows-Guest|lobby||" + LOBBY)).setup();
		assertFalse(venue.get().isFinishing());
		venue.pause().stop().destroy();
		// The network is dropped only after the screen is destroyed; a check still running would
		// now show a toast.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		int toasts = ShadowToast.shownToastCount();
		// Real time passes before the main looper is idled, so a check posted for later would have
		// run by the count below.
		Thread.sleep(5500);
		AppRunner.idle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		// the rewards-card page: linking saves the page's token and sends it to the portal only
		lobby.finish();
		Activity loyalty = openListItem(visit, "Rewards card");
		assertEquals(LoyaltyLinkingActivity.class, loyalty.getClass());
		assertTrue(AppRunner.visibleTexts(loyalty).toString(), AppRunner.visibleTexts(loyalty).contains("Info"));
		web = (WebView) loyalty.findViewById(R.id.loyaltyLinkingWebView);
		page = (RecordingWebView) shadowOf(web);
		assertEquals(LOYALTY, page.getLastLoadedUrl());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		// Before any token is saved, the header is sent empty rather than left out.
		assertEquals("", page.getLastAdditionalHttpHeaders().get("PlayerPortalToken"));
		// The text after "?" is what gets saved as the token.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://PlayerPortalToken/Save?tk-991"));
		assertEquals("tk-991", AppSharedPreferences.Macroview.getLoyaltyToken());
		// a link the page follows is loaded once, by the app, with the token
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, LOYALTY + "?linked=1"));
		assertEquals("tk-991", page.getLastAdditionalHttpHeaders().get("PlayerPortalToken"));
		// A page outside the portal is loaded without extra headers; it also leaves the web view
		// off the portal for the save below.
		page.getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page");
		assertNull(page.getLastAdditionalHttpHeaders());
		// a save asked for by a page outside the portal is ignored; the portal can remove the token
		page.getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://PlayerPortalToken/Save?evil");
		assertEquals("tk-991", AppSharedPreferences.Macroview.getLoyaltyToken());
		// Back on the portal first, so the removal is accepted.
		page.getWebViewClient().shouldOverrideUrlLoading(web, LOYALTY);
		page.getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://PlayerPortalToken/Remove");
		assertNull(AppSharedPreferences.Macroview.getLoyaltyToken());
	}
}
