// Stand-in for com.google.android.gcm.GCMBaseIntentService (GCM client library, served by no
// registry): an IntentService that dispatches the GCM intents to the app's callbacks.
//   com.google.android.c2dm.intent.REGISTRATION: extra registration_id -> kept by GCMRegistrar,
//     onRegistered; extra unregistered -> registration id cleared, onUnregistered(old id);
//     extra error -> onRecoverableError for SERVICE_NOT_AVAILABLE, onError otherwise.
//   com.google.android.c2dm.intent.RECEIVE: message_type deleted_messages -> onDeletedMessages
//     (total_deleted); no message_type -> onMessage.
// There is no push server and no retry: a test or run delivers the intents itself.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "GCMBaseIntentService";

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String EXTRA_SPECIAL_MESSAGE = "message_type";
	private static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	private static final String EXTRA_TOTAL_DELETED = "total_deleted";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected void onDeletedMessages(Context context, int total) {
	}

	// Tells whether the error is one worth retrying (only SERVICE_NOT_AVAILABLE is).
	protected boolean onRecoverableError(Context context, String errorId) {
		return ERROR_SERVICE_NOT_AVAILABLE.equals(errorId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			String messageType = intent.getStringExtra(EXTRA_SPECIAL_MESSAGE);
			if (messageType == null) {
				onMessage(context, intent);
			} else if (VALUE_DELETED_MESSAGES.equals(messageType)) {
				String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
				if (total != null) {
					try {
						onDeletedMessages(context, Integer.parseInt(total));
					} catch (NumberFormatException e) {
						Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
					}
				}
			} else {
				Log.e(TAG, "Received unknown special message: " + messageType);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
		} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			// No retry is scheduled here; the GCM library retries with backoff when this returns
			// true.
			if (onRecoverableError(context, error)) {
				Log.d(TAG, "No GCM service to retry the registration with");
			}
		} else if (error != null) {
			onError(context, error);
		}
	}
}
