package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import contentservice.ContentServiceStandIn;

/**
 * Push: the app registers for GCM when it starts and sends its registration id to the content
 * service; a push message reaches GCMIntentService, which keeps it for the notifications tool and
 * posts a notification that opens the pushed content or list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushJobTest {

	@Test
	public void theStartRegistersForPushAndAPushMessageOpensItsContentOrList() throws Exception {
		// App.onCreate asked GCM for a registration id: GCM's answer reaches GCMIntentService
		AppRunner.idle();
		runStartedServices(GCMIntentService.class);
		// The loop waits up to 600 x 100 ms = 60 s for the registration id.
		for (int i = 0; i < 600 && GCMIntentService.regId == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(GCMIntentService.regId);

		// a map list of one's own, whose points no page of the Home tab has
		SectionNavigationTest.serveConfiguration(config -> config);
		String venueMap = new String(Files.readAllBytes(Paths.get("src/main/content/ContentService/ContentList/venue-map")), StandardCharsets.UTF_8);
		// This writes a copy of venue-map with its names changed and each "36.11" latitude prefix
		// changed to "36.12".
		Files.write(Paths.get(System.getProperty("content.dir"), "ContentService/ContentList/garden-map"), venueMap
				.replace("Spa and wellness", "Rose garden").replace("Jazz night", "Garden stage").replace("36.11", "36.12").getBytes(StandardCharsets.UTF_8));

		Activity main = AppRunner.startMainScreen();
		String register = null;
		// The loop waits up to 60 s for a Push/Register request. If several are seen, the last one
		// is kept.
		for (int i = 0; i < 600 && register == null; i++) {
			for (ContentServiceStandIn.Request request : ContentServiceStandIn.requests()) {
				if (request.path.endsWith("/Push/Register")) {
					register = request.query;
				}
			}
			Thread.sleep(100);
		}
		assertNotNull("no Push/Register call", register);
		// devID must come right after devType=Android and be followed by another parameter.
		assertTrue(register, register.contains("devType=Android&devID=" + GCMIntentService.regId + "&"));

		// a message for a content item opens that item
		Notification content = push("Jazz night tonight", "dfmp://Content/c-jazz");
		// The notification's PendingIntent holds the intent it would start. Starting it and the
		// screen it opens gives the entry.
		Activity entry = AppRunner.startNext(AppRunner.start(shadowOf(content.contentIntent).getSavedIntent()));
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertTrue(shownContent(entry).contains("Jazz night"));

		// a message for a list opens that list, in place of the first list only
		Notification list = push("New at the venue", "dfmp://ContentList/info");
		Activity lists = AppRunner.startNext(AppRunner.start(shadowOf(list.contentIntent).getSavedIntent()));
		assertEquals(FragmentTabsPager.class, lists.getClass());
		List<String> texts = waitForText(lists, "Rewards card");
		// A second "Rewards card" would mean the list was added beside the first one, not put in
		// its place.
		assertEquals(texts.toString(), 1, Collections.frequency(texts, "Rewards card"));

		// the Tools menu shows the two unread messages as a badge on the notifications tool,
		// which lists them
		Menu menu = optionsMenu(main);
		MenuItem tool = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
				if ("Notifications".equals(item.getSubMenu().getItem(j).getTitle().toString())) {
					tool = item.getSubMenu().getItem(j);
				}
			}
		}
		// sameAs compares pixels, which the native graphics mode of this class really draws.
		assertTrue(((BitmapDrawable) tool.getIcon()).getBitmap()
				.sameAs(Utils.drawBadge(main, R.drawable.ic_menu_recent_history, 2).getBitmap()));
		Activity notifications = AppRunner.start(tool.getIntent());
		texts = AppRunner.visibleTexts(notifications);
		assertTrue(texts.toString(), texts.contains("Jazz night tonight") && texts.contains("New at the venue"));

		// a message for a map list shows that list's points on the map, whichever page's list arrives first
		Notification mapList = push("Find your way", "dfmp://MapList/garden-map");
		Activity listPager = AppRunner.startNext(AppRunner.start(shadowOf(mapList.contentIntent).getSavedIntent()));
		assertEquals(FragmentTabsPager.class, listPager.getClass());
		Activity map = MapJobTest.waitForMap(AppRunner.startNext(listPager));
		// 36.1262 can only be a point whose latitude began with 36.11 in venue-map, so it lies in
		// garden-map.
		assertEquals("Garden stage", MapJobTest.title(MapJobTest.tap(map, MapJobTest.at(36.1262, -115.1745))));

		// messages that name no content, with no url or one of no known form, are each shown
		push("Doors open at six", null);
		push("Happy hour at the pool bar", "dfmp://Home");
	}

	/** The options menu as the action bar has the activity create it. */
	static Menu optionsMenu(Activity activity) throws Exception {
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class)
				.newInstance(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Google's push service delivers a message; the app's GCM receiver hands it to GCMIntentService. */
	static Notification push(String alert, String dfmp) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast is addressed to the app by package and category. The dfmp extra may be
		// null.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("alert", alert).putExtra("dfmp", dfmp));
		AppRunner.idle();
		// The receiver only starts the service, so it is run here.
		runStartedServices(GCMIntentService.class);
		return waitForNotification(alert);
	}

	/**
	 * Notifications are matched by ticker text, which push sets to the alert. The wait is up to 60
	 * s, idling between tries.
	 */
	static Notification waitForNotification(String tickerText) throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 600; i++) {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if (tickerText.equals(String.valueOf(n.tickerText))) {
					return n;
				}
			}
			Thread.sleep(100);
			AppRunner.idle();
		}
		throw new AssertionError("not posted: " + tickerText);
	}

	/** Robolectric records started services without running them: runs those of the type. */
	static void runStartedServices(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Every started service is taken off the queue. Those of other types are dropped without
		// running.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
	}

	/** The HTML the entry screen shows. */
	static String shownContent(Activity entry) throws Exception {
		WebView web = (WebView) entry.findViewById(R.id.contentWebView);
		for (int i = 0; i < 600; i++) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
			if (data != null) {
				return data.data;
			}
			Thread.sleep(100);
			AppRunner.idle();
		}
		// An empty string comes back when nothing loaded within 60 s, so a following contains
		// check fails.
		return "";
	}

	/**
	 * The last texts read are returned even if they lack the text after 60 s. Callers assert on
	 * them.
	 */
	static List<String> waitForText(Activity activity, String text) throws Exception {
		List<String> texts = AppRunner.visibleTexts(activity);
		for (int i = 0; i < 600 && !texts.contains(text); i++) {
			Thread.sleep(100);
			AppRunner.idle();
			texts = AppRunner.visibleTexts(activity);
		}
		return texts;
	}
}
