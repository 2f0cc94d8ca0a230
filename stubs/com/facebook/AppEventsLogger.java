// Stand-in for com.facebook.AppEventsLogger (Facebook SDK 3.x; the real activateApp posts an
// app-activation event to graph.facebook.com). Sends nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
	}
}
