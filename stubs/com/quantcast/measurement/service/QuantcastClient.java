// Stand-in for com.quantcast.measurement.service.QuantcastClient (Quantcast audience
// measurement, served by no registry): measurement only, so the calls send nothing.
package com.quantcast.measurement.service;

import android.content.Context;

public class QuantcastClient {

	private QuantcastClient() {
	}

	public static void activityStart(Context context, String apiKey, String userId, String[] labels) {
	}

	public static void activityStop() {
	}

	public static void logEvent(String eventName, String label) {
	}
}
