package com.talreria.core;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (not part of the test run): starts the content-service and directions-service
 * stand-ins, then the app from its launcher activity, follows each activity it starts, prints each
 * screen's activity and visible texts, and writes a PNG of each screen to target/screens/.
 *
 *   mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the category tab bar as on a device (Robolectric's TabHost shadow keeps tabs out of it)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { BrowseJobTest.RealTabHost.class, BrowseJobTest.RealTabSpec.class })
public class StartApp {

	public static void main(String[] args) throws Exception {
		// Only a default; a value given on the command line is kept.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		// spinners report a selection when they lay out, as on a device (as surefire's argLine sets)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only when the run passed. System.exit also ends any threads the app
		// left running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppRunner.startContentService();
		Intent intent = AppRunner.launcherIntent();
		// Stops after five screens, or once no further activity is started.
		for (int screen = 1; intent != null && screen <= 5; screen++) {
			Activity activity = AppRunner.start(intent);
			System.out.println("== screen " + screen + ": " + activity.getClass().getName());
			for (String text : AppRunner.visibleTexts(activity)) {
				System.out.println("   " + text);
			}
			AppRunner.screenshot(activity, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
			// Waits up to 20 s for the next activity; a null intent ends the loop.
			intent = AppRunner.waitForNextActivity(activity, 20000);
		}
	}
}
