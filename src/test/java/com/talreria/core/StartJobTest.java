package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import contentservice.ContentServiceStandIn;

/**
 * The start job: the launcher starts SplashScreenActivity, which unpacks the bundled content, gets
 * the configuration through the content service and opens the main screen with its tabs; each
 * screen's helper acts on that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	/**
	 * The request paths, one per line. The text serves both as the assertion message and as the
	 * haystack for contains.
	 */
	private static String paths() {
		StringBuilder paths = new StringBuilder();
		for (ContentServiceStandIn.Request request : ContentServiceStandIn.requests()) {
			paths.append(request.path).append('\n');
		}
		return paths.toString();
	}

	@Test
	public void firstAndSecondStartReachTheMainScreenWithTheBundledTabs() throws Exception {
		Activity main = AppRunner.startMainScreen();
		assertEquals(FragmentTabsPager.class, main.getClass());
		List<String> texts = AppRunner.visibleTexts(main);
		assertTrue(texts.toString(), texts.contains("[Home]") && texts.contains("[Visit]"));
		assertTrue(texts.toString(), texts.contains("Welcome"));
		String paths = paths();
		assertTrue(paths, paths.contains("App/Instance") && paths.contains("App/Session") && paths.contains("App/Config"));
		// the bundled content was unpacked, and the app no longer counts as on its first run
		assertTrue(new File(main.getFilesDir(), "ContentService/App/Config").isFile());
		assertFalse(Utils.isFirstRun(main));

		Activity again = AppRunner.startMainScreen();
		assertEquals(FragmentTabsPager.class, again.getClass());
		assertTrue(AppRunner.visibleTexts(again).contains("[Visit]"));

		// a link on the first screen acts on that screen, not on the one opened after it
		assertTrue(((SherlockBaseAppActivity) main).getBaseAppActivityHelper().doAction(null, null, "dfmp://Passkey/Add/vip"));
		assertTrue(main.isFinishing());
		assertFalse(again.isFinishing());

		// an update from version 23: the next process start unpacks the bundled content again
		File passkeys = new File(main.getFilesDir(), "Passkeys.plist");
		assertTrue(passkeys.delete());
		AppSharedPreferences.DeepField.setLastVersion(23);
		AppSharedPreferences.init(RuntimeEnvironment.getApplication());
		AppRunner.startMainScreen();
		assertTrue(passkeys.isFile());
	}

	@Test
	public void aSplashScreenLeftAndResumedWhileUnpackingUnpacksTheContentOnce() throws Exception {
		new ToolsJobTest().freshStores();
		AppRunner.startContentService();
		ActivityController<? extends Activity> splash = AppRunner.startController(AppRunner.launcherIntent());
		// Left and resumed while unpacking; this must not start a second unpack.
		splash.pause().resume();
		AppRunner.startNext(splash.get());
		// Waits up to 30 s for each thread of a SplashScreenActivity inner class (its name has a
		// $), so all unpacking ends before the count.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(SplashScreenActivity.class.getName() + "$")) {
				thread.join(30000);
			}
		}
		// the bundled passkeys are saved once
		int demo = 0;
		for (Passkey passkey : PasskeysManager.getInstance().getAllPasskeys()) {
			// Two or more demo keys would mean the bundled passkeys were saved twice.
			demo += passkey.getKey().equals("demo") ? 1 : 0;
		}
		assertEquals(1, demo);
	}

	@Test
	public void withoutANetworkTheSplashScreenShowsTheOfflineAlert() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = AppRunner.start(AppRunner.launcherIntent());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(splash.getString(R.string.offlineMessage),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}
}
