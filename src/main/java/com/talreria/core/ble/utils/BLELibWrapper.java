package com.talreria.core.ble.utils;

import android.content.Intent;

import com.talreria.core.Utils;
import com.talreria.core.tools.Log;

import java.lang.reflect.Field;

/**
 * Looks up optional classes in the com.talreria.core.ble package by name, so callers compile and run
 * even when that package is absent.
 */
public class BLELibWrapper {
	private static final String TAG = BLELibWrapper.class.getSimpleName();
	
	public static Class<?> getClass(String className){
		return Utils.stringToClass("com.talreria.core.ble." + className); 
	}
	
	/**
	 * Returns false when the service class, its PARAM_IS_FROM_BEACON field or the extra is
	 * missing; any lookup failure is logged, not thrown.
	 */
	public static boolean isFromBeacon(Intent intent) {
		boolean result = false;
		Class<?> c = getClass("BeaconContentSwitchService");
		if (c != null) {
			try {
				Field paramIsFromBeaconField = c.getDeclaredField("PARAM_IS_FROM_BEACON");
				// get(null) only works because the field is static; an instance field would throw
				// here and the method would return false.
				String paramIsFromBeacon = (String)	paramIsFromBeaconField.get(null);
				
				result = intent.getBooleanExtra(paramIsFromBeacon, false);
			} catch (Exception e) {
				Log.e(TAG, "Failed to get BeaconContentSwitchService.PARAM_IS_FROM_BEACON", e);
			}
		}
		return result;
	}
}
