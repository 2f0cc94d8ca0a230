/*
 * Starts the Adjust attribution SDK with an app token and forwards lifecycle calls to it. Either
 * init overload sets the static initialized flag, but only when the token is non-empty. onResume
 * and onPause reach the SDK only once that flag is set, so init must run first. initReceiver
 * passes a referrer intent straight to the SDK's receiver without checking the flag.
 */
package com.talreria.core.ext;

import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.LogLevel;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.tools.Log;

public class AdjustService {
	private final static String TAG = AdjustService.class.getSimpleName() + " [Adjust]";
	
	private static boolean initialized = false;
	
	public static boolean isInitialized(){
		return initialized;
	}
	
	public static void initReceiver(Context context, Intent intent){
		Log.i(TAG, "Calling AdjustReferrerReceiver");
		AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
		adjustReferrerReceiver.onReceive(context, intent);
	}
	
	public static void init(Context context, ApplicationConfiguration mApplicationConfig){
		String appToken = mApplicationConfig.getAdjustAppToken();
		// An empty token skips setup and leaves initialized false, so the lifecycle calls stay
		// no-ops.
		if(!appToken.isEmpty()){
			String environment = "production";
			
			AdjustConfig config = new AdjustConfig(context, appToken, environment);
			config.setLogLevel(LogLevel.INFO);  
			Adjust.onCreate(config);
			
			initialized = true;
			Log.i(TAG, "Configured Adjust SDK");
		}
	}
	
	/**
	 * Does the same setup as the configuration overload but takes the token directly, and it logs
	 * the token whether or not setup ran.
	 */
	public static void init(Context context, String appToken){
		if(!appToken.isEmpty()){
			String environment = "production";
			
			AdjustConfig config = new AdjustConfig(context, appToken, environment);
			config.setLogLevel(LogLevel.INFO);  
			Adjust.onCreate(config);
			
			initialized = true;
			Log.i(TAG, "Configured Adjust SDK");
		}
		Log.i(TAG, "Adjust Service appToken " + appToken);
	}
	
	public static void onResume(){
		if(initialized){
			Adjust.onResume();
			Log.d(TAG,"Adjust.onResume() called.");	
		}
	}
	
	public static void onPause(){
		if(initialized){
			Adjust.onPause();
			Log.d(TAG,"Adjust.onPause() called.");
		}
	}
}
