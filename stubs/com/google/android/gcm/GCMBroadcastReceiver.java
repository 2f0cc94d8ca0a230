// Stand-in for com.google.android.gcm.GCMBroadcastReceiver (GCM client library, served by no
// registry): hands each GCM broadcast (REGISTRATION, RECEIVE) on to the app's GCMIntentService,
// i.e. the service the manifest declares whose class is named GCMIntentService (the app's own
// classes need not share the manifest package); <package>.GCMIntentService when none is declared.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String SERVICE_CLASS_NAME = "GCMIntentService";

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	/**
	 * The GCM library's default skips this scan and uses the package name alone.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo s : info.services) {
					if (s.name.endsWith("." + SERVICE_CLASS_NAME)) {
						return s.name;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always there
		}
		return context.getPackageName() + "." + SERVICE_CLASS_NAME;
	}
}
