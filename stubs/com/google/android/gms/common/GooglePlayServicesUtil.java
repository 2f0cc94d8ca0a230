// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, served
// by no registry). Answers from the device's package list: SERVICE_MISSING unless the Play
// services package (com.google.android.gms) is installed, which it is not on this host.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

	private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Presence only; Play services also checks version.
			context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
