/*
 * Maps a Google Play services ConnectionResult error code to a localized message from the app's
 * string resources. Any code not listed, including SUCCESS, falls to the generic unknown-error
 * string.
 */
package com.talreria.core;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;

/**
 * Maps Google Play services connection error codes to readable messages.
 */
public class LocationServiceErrorMessages {
	
	/**
	 * Private constructor: only the static method is meant to be used.
	 */
	private LocationServiceErrorMessages() {}

	/**
	 * For example, ConnectionResult.NETWORK_ERROR returns the connection_error_network string in
	 * the current locale.
	 */
	public static String getErrorString(Context context, int errorCode) {
		 Resources mResources = context.getResources();
	        switch (errorCode) {
	            case ConnectionResult.DEVELOPER_ERROR:
	                return mResources.getString(R.string.connection_error_misconfigured);
	            case ConnectionResult.INTERNAL_ERROR:
	                return mResources.getString(R.string.connection_error_internal);
	            case ConnectionResult.INVALID_ACCOUNT:
	                return mResources.getString(R.string.connection_error_invalid_account);
	            case ConnectionResult.LICENSE_CHECK_FAILED:
	                return mResources.getString(R.string.connection_error_license_check_failed);
	            case ConnectionResult.NETWORK_ERROR:
	                return mResources.getString(R.string.connection_error_network);
	            case ConnectionResult.RESOLUTION_REQUIRED:
	                return mResources.getString(R.string.connection_error_needs_resolution);
	            case ConnectionResult.SERVICE_DISABLED:
	                return mResources.getString(R.string.connection_error_disabled);
	            case ConnectionResult.SERVICE_INVALID:
	                return mResources.getString(R.string.connection_error_invalid);
	            case ConnectionResult.SERVICE_MISSING:
	                return mResources.getString(R.string.connection_error_missing);
	            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
	                return mResources.getString(R.string.connection_error_outdated);
	            case ConnectionResult.SIGN_IN_REQUIRED:
	                return mResources.getString(R.string.connection_error_sign_in_required);
	            default:
	                return mResources.getString(R.string.connection_error_unknown);
	        }
	}

}
