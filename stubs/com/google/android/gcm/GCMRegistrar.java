// Stand-in for com.google.android.gcm.GCMRegistrar (GCM client library, served by no registry):
// keeps the registration id that GCMBaseIntentService receives in the app's SharedPreferences;
// "" means not registered. There is no Google push service: register() answers in its place.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Keeps the id across app updates; the GCM library returns "" after the app version changes.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	// Asks the push service for a registration id that lets the senders push to this app. The
	// service's answer is a REGISTRATION broadcast to the app's package carrying a newly issued id,
	// which the app's GCMBroadcastReceiver hands to its GCMIntentService; here the id is issued at
	// once (no server keeps which senders it is for).
	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		answer.setPackage(context.getPackageName());
		answer.addCategory(context.getPackageName());
		answer.putExtra("registration_id", UUID.randomUUID().toString());
		context.sendBroadcast(answer);
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	// Forgets the registration id and returns the one that was kept.
	static String clearRegistrationId(Context context) {
		String old = getRegistrationId(context);
		setRegistrationId(context, "");
		return old;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
