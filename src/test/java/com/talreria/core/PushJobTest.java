package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import contentservice.ContentServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT " + t); e.printStackTrace(System.out); });
		Application app = RuntimeEnvironment.getApplication();
		AppRunner.idle();
		runStartedServices(GCMIntentService.class);
		Thread.sleep(500);
		System.out.println("REGID " + GCMRegistrar.getRegistrationId(app) + " " + GCMIntentService.regId);
		Activity main = AppRunner.startMainScreen();
		System.out.println("T1 " + new java.util.Date());

		Notification n = push("Jazz night tonight", "dfmp://Content/c-jazz");
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		System.out.println("OPEN " + open + " " + open.getExtras());
		Activity splash = AppRunner.start(open);
		Activity entry = AppRunner.startNext(splash);
		System.out.println("ENTRY " + entry.getClass() + " " + entry.getIntent().getExtras());
		System.out.println("DATA " + webData(entry));

		n = push("New at the venue", "dfmp://ContentList/info");
		open = shadowOf(n.contentIntent).getSavedIntent();
		System.out.println("OPEN " + open + " " + open.getExtras());
		splash = AppRunner.start(open);
		Activity list = AppRunner.startNext(splash);
		System.out.println("LIST " + list.getClass() + " " + list.getIntent().getExtras());
		Thread.sleep(3000);
		AppRunner.idle();
		System.out.println("TEXTS " + AppRunner.visibleTexts(list));

		Activity tools = AppRunner.start(new Intent(main, ToolsFragmentActivity.class).putExtra("toolsActionParam", "NotificationCenter"));
		Thread.sleep(1000);
		AppRunner.idle();
		System.out.println("TOOLS " + AppRunner.visibleTexts(tools));
		android.view.Menu menu = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(main);
		System.out.println("CREATE " + main.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu));
		System.out.println("PREPARE " + main.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu));
		System.out.println("MENU " + menu);
		for (int i = 0; menu != null && i < menu.size(); i++) {
			android.view.MenuItem mi = menu.getItem(i);
			System.out.println("ITEM " + mi.getTitle() + " " + mi.getIcon() + " " + mi.hasSubMenu());
			if (mi.hasSubMenu()) for (int j = 0; j < mi.getSubMenu().size(); j++) {
				android.view.MenuItem si = mi.getSubMenu().getItem(j);
				System.out.println("  SUB " + si.getTitle() + " " + si.getIcon());
			}
		}
	}

	static String webData(Activity entry) throws Exception {
		WebView web = (WebView) entry.findViewById(R.id.contentWebView);
		ShadowWebView.LoadDataWithBaseURL data = null;
		for (int i = 0; i < 200 && data == null; i++) {
			AppRunner.idle();
			data = shadowOf(web).getLastLoadDataWithBaseURL();
			Thread.sleep(50);
		}
		return data == null ? null : data.data;
	}

	/** The push service delivers a message to the app: its GCM receiver hands it to GCMIntentService. */
	static Notification push(String alert, String dfmp) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int before = shadowOf(nm).getAllNotifications().size();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("alert", alert).putExtra("dfmp", dfmp));
		AppRunner.idle();
		runStartedServices(GCMIntentService.class);
		for (int i = 0; i < 1200; i++) {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if (alert.equals(String.valueOf(n.tickerText))) {
					return n;
				}
			}
			Thread.sleep(50);
			AppRunner.idle();
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey().getName().contains("Service")) {
				System.out.println("THREAD " + e.getKey());
				for (StackTraceElement el : e.getValue()) System.out.println("   " + el);
			}
		}
		throw new AssertionError("no notification for " + alert);
	}

	/** Robolectric records started services without running them: runs those of the type. */
	static void runStartedServices(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("SERVICE " + intent);
			if (intent.getComponent().getClassName().equals(type.getName())) {
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
	}
}
