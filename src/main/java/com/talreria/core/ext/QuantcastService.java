/*
 * Forwards activity start and stop and named events to the Quantcast client, using a key that init
 * reads from string resources.
 */
package com.talreria.core.ext;

import android.content.Context;
import android.content.res.Resources;

import com.talreria.core.App;
import com.talreria.core.R;
import com.quantcast.measurement.service.QuantcastClient;

public class QuantcastService {
	/**
	 * The key starts as an empty string, not null, so the null checks below also pass before init
	 * has run.
	 */
	public static String quantcastKey = "";
	
	public static void init(Resources resources){
		quantcastKey = resources.getString(R.string.quantcastKey);
	}
	
	public static void logEvent(String quantcastLabel){
		if(quantcastKey != null){
			QuantcastClient.logEvent(quantcastLabel, "");
		}
	}
	
	public static void activityStart(Context context){
		if(quantcastKey != null){
			QuantcastClient.activityStart(context,  quantcastKey, App.deviceId, null);
		}
	}
	
	public static void activityStop(){
		if(quantcastKey != null){
			QuantcastClient.activityStop();
		}
	}
}
