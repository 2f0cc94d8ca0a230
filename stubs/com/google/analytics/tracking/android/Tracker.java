// Stand-in for com.google.analytics.tracking.android.Tracker (Google Analytics v2 for Android,
// served by no registry): analytics only, so the calls record nothing and send nothing.
package com.google.analytics.tracking.android;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendView(String appScreen) {
	}

	public void setStartSession(boolean startSession) {
	}

	public void setCustomDimension(int index, String value) {
	}
}
