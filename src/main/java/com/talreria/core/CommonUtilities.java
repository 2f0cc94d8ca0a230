package com.talreria.core;

import android.content.Context;
import android.content.Intent;

import com.talreria.core.tools.Log;

/**
 * Helper for the GCM callbacks in GCMIntentService.
 */
public final class CommonUtilities {

	private static final String TAG = "GCM";

	/**
	 * Intent action of the broadcast sent by displayMessage, prefixed with the package name.
	 */
	private static final String DISPLAY_MESSAGE_ACTION = ".DISPLAY_MESSAGE";

	/**
	 * Intent extra holding the message text.
	 */
	private static final String EXTRA_MESSAGE = "message";

	/**
	 * Logs the message and broadcasts it, so that a screen registered for the action can show it.
	 */
	public static void displayMessage(Context context, String message) {
		Log.i(TAG, message);
		// The action is "<package name>.DISPLAY_MESSAGE". A receiver must register that exact
		// string to get the broadcast.
		Intent intent = new Intent(context.getPackageName() + DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
