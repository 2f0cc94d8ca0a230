package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentservice.ContentServiceStandIn;

/** Sandbox with no service URL entered (its own class: the sandbox form shows once a process). */
@RunWith(RobolectricTestRunner.class)
public class SandboxEmptyUrlTest {

	@Test
	public void anEmptyServiceUrlLeavesTheSplashScreenUp() throws Exception {
		// This static flag makes the app a sandbox build for this process, so it is set before the
		// splash is built.
		App.isSandboxApp = true;
		AppRunner.startContentService();
		// The splash is only created: it hands over to the form and finishes in onCreate.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, AppRunner.launcherIntent()).create().get();
		Activity form = AppRunner.startNext(splash);
		((TextView) form.findViewById(R.id.txtApiUrl)).setText("");
		form.findViewById(R.id.button1).performClick();
		AppRunner.idle();

		// the instance id request has no service to go to: nothing is requested or opened
		int before = ContentServiceStandIn.requests().size();
		Activity again = AppRunner.startNext(form);
		assertEquals(SplashScreenActivity.class, again.getClass());
		assertEquals(null, AppRunner.waitForNextActivity(again, 5000));
		// The splash stays up rather than finishing.
		assertFalse(again.isFinishing());
		assertEquals(before, ContentServiceStandIn.requests().size());
	}
}
