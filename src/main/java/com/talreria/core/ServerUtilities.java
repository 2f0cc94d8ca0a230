package com.talreria.core;

import android.content.Context;

import com.talreria.core.tools.Log;

/**
 * Registers the device for push notifications with the content service.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * The GCM registration id is the device id that CachingResourceManager.registerPush sends as
	 * devID, so it is stored in App.deviceId before the "Push/Register" call is made.
	 */
	public static void register(Context context, String gcmRegId, String instanceId) {
		Log.i(TAG, "registering device (regId = " + gcmRegId + ")");
		// From here on, App.deviceId holds the registration id instead of the ANDROID_ID set in
		// App.onCreate.
		App.deviceId = gcmRegId;
		BaseAppHelper.getResourceManager().registerPush(instanceId);
	}
}
