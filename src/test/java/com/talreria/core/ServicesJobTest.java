package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.talreria.core.ext.AdjustService;
import com.talreria.core.tools.SendDebugInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The small services: the install referrer reaches Adjust, Adjust starts with the configuration,
 * the debug e-mail carries the app's log, a running service is not started again and the
 * notification service is bound once per screen (the ping of a location callback is in
 * LocalNotificationsJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobTest {

	/**
	 * Reads every entry in full into a UTF-8 string keyed by its name. A later entry with the same
	 * name replaces an earlier one.
	 */
	private static Map<String, String> unzip(File zip) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		// getNextEntry closes the previous entry; read returns -1 at the end of each entry, which
		// ends the inner loop.
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			entries.put(entry.getName(), out.toString("UTF-8"));
		}
		in.close();
		return entries;
	}

	@Test
	public void referrerStartAndDebugMailReachTheirServices() throws Exception {
		Activity main = AppRunner.startMainScreen();
		assertTrue(AdjustService.isInitialized());

		// the store's install broadcast hands the referrer to Adjust
		main.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(main.getPackageName())
				.putExtra("referrer", "utm_source=meadows&utm_medium=qr"));
		AppRunner.idle();
		// The list's text shows exactly one referrer, received once.
		assertEquals("[utm_source=meadows&utm_medium=qr]", AdjustReferrerReceiver.receivedReferrers.toString());

		// the debug e-mail: a chooser for a mail with the zipped logs, the app's log among them
		SendDebugInfoHelper.sendDebugInfo(main);
		Intent chooser = AppRunner.waitForNextActivity(main, 5000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment URI's path is opened as a local file.
		Map<String, String> logs = unzip(new File(attachment.getPath()));
		assertTrue(logs.keySet().toString(), logs.containsKey("system.log"));
		String appLog = null;
		for (String name : logs.keySet()) {
			// If several files match, the last one met in map order is used.
			if (name.startsWith("dfc_") && name.endsWith(".log")) {
				appLog = logs.get(name);
			}
		}
		assertTrue(logs.keySet().toString(), appLog != null && appLog.contains("CONFIGURED BEACON supported=false"));
	}

	@Test
	public void aRunningServiceIsNotStartedAgainAndAResumeBindsNoFurtherConnection() throws Exception {
		ActivityController<? extends Activity> main = AppRunner.mainScreen();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Drains the services the screen's start already started, so the check below sees only the
		// next start.
		while (app.getNextStartedService() != null) {
		}
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(main.get(), NotificationService.class);
		shadowOf((ActivityManager) main.get().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		((SherlockBaseAppActivity) main.get()).startService(main.get(), NotificationService.class);
		// null: the start was skipped because NotificationService was listed as running.
		assertNull(app.getNextStartedService());

		// the notification service stays bound once, however often the screen is paused and resumed
		int bound = app.getBoundServiceConnections().size();
		main.pause().resume().pause().resume();
		assertEquals(bound, app.getBoundServiceConnections().size());
	}
}
