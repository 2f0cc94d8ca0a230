// Stand-in for com.adjust.sdk.Adjust (Adjust ad-attribution SDK; its real onCreate/trackEvent
// report to Adjust's servers). Sends nothing: keeps the configuration it was started with and
// every tracked event in trackedEvents, which a test can read.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {

	public static final List<AdjustEvent> trackedEvents = Collections.synchronizedList(new ArrayList<AdjustEvent>());

	private static AdjustConfig config;

	private Adjust() {
	}

	public static void onCreate(AdjustConfig adjustConfig) {
		config = adjustConfig;
	}

	public static void trackEvent(AdjustEvent event) {
		trackedEvents.add(event);
	}

	/**
	 * Empty here; Adjust tracks sessions with it.
	 */
	public static void onResume() {
	}

	public static void onPause() {
	}
}
