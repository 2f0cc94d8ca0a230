/*
 * Starts crash reporting with the Crittercism SDK, using an app id from string resources, and
 * skips setup when that id is empty.
 */
package com.talreria.core.ext;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.talreria.core.R;

public class CrittercismService {
	private final static String TAG = CrittercismService.class.getSimpleName();
	
	public static void init(Context appContext){
		String appId = appContext.getResources().getString(R.string.crittercismAppId);
		if(!appId.isEmpty()){
			Crittercism.initialize(appContext, appId);
		}
	}
}
