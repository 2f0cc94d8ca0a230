package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talreria.core.tools.AppSharedPreferences;

import contentservice.ContentServiceStandIn;

/**
 * Sandbox: a sandbox build opens the sandbox form first; the app then starts again against the
 * service, data source, app key, change set and content types entered there.
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxJobTest {

	/**
	 * Each request is written on its own line as path?query, so a check can end a match at the
	 * newline.
	 */
	private static String requests() {
		StringBuilder s = new StringBuilder();
		for (ContentServiceStandIn.Request r : ContentServiceStandIn.requests()) {
			s.append(r.path).append('?').append(r.query).append('\n');
		}
		return s.toString();
	}

	@Test
	public void theSandboxFormsEntriesAreTheServiceTheAppStartsAgainst() throws Exception {
		App.isSandboxApp = true; // a sandbox build
		AppRunner.startContentService();
		// the splash screen hands over to the form and finishes in onCreate, so it is not resumed
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, AppRunner.launcherIntent()).create().get();
		assertTrue(splash.isFinishing());
		Activity form = AppRunner.startNext(splash);
		assertEquals(SandboxActivity.class, form.getClass());

		((TextView) form.findViewById(R.id.txtApiUrl)).setText("http://localhost:8081/ContentService/");
		((TextView) form.findViewById(R.id.txtAppKey)).setText("sandbox-key");
		((TextView) form.findViewById(R.id.txtChangeSet)).setText("7");
		((TextView) form.findViewById(R.id.txtSCT)).setText("HTML,Image");
		((Spinner) form.findViewById(R.id.txtDatasource)).setSelection(1);
		form.findViewById(R.id.button1).performClick();
		AppRunner.idle();

		// Sending the form starts the splash screen again, which then opens the main pager.
		Activity again = AppRunner.startNext(form);
		assertEquals(SplashScreenActivity.class, again.getClass());
		Activity main = AppRunner.startNext(again);
		assertEquals(FragmentTabsPager.class, main.getClass());
		assertTrue(AppRunner.visibleTexts(main).contains("[Visit]"));

		String requests = requests();
		// Spinner position 1 gives ds=Staging. format is sent empty, and the newline makes ds the
		// last parameter.
		assertTrue(requests, requests.contains("/ContentService/App/Instance?ecid=sandbox-key&av=" + Utils.appVersion() + "&format=&ds=Staging\n"));
		// The change set 7 goes as csid, next to the instance id the app holds.
		assertTrue(requests, requests.contains("/ContentService/App/Session?i=" + App.instanceId + "&csid=7&"));
		// The content types are sent as sct, comma-separated as entered.
		assertTrue(requests, requests.contains("&sct=HTML,Image"));
		assertTrue(requests, requests.contains("/ContentService/App/Config?hash="));
		// the entries are kept as the form's suggestions for the next sandbox start
		assertEquals("http://localhost:8081/ContentService/", AppSharedPreferences.Macroview.getApiUrl());
		assertEquals("sandbox-key", AppSharedPreferences.Macroview.getAppKeys());
	}
}
