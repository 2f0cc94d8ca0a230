/*
 * Builds a bit mask of device capabilities from PackageManager feature checks, two resource-driven
 * flags and four bits that are set unconditionally. The constructor computes the tablet and new-UI
 * flags first, because initMask reads them. Feature lookups and resource reads that throw are
 * treated as false.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.talreria.core.R;

public class DeviceFeatures {
	
	/**
	 * Each constant is a distinct power of two, so every capability occupies its own bit. Bits 2
	 * and 16384 come from resources and the OS version, not from PackageManager.
	 */
	private final static int MVDeviceCapabilityPhoneSupport = 1, 
						MVDeviceCapabilityTablet = 2,
						MVDeviceCapabilityGyroSensor = 4, 
						MVDeviceCapabilityGSensor = 8,
						MVDeviceCapabilityDigitalCompass = 16, 
						MVDeviceCapabilityProximitySensor = 32,
						MVDeviceCapabilityAmbientLightSensor = 64,
						MVDeviceCapabilityFrontCamera = 128, 
						MVDeviceCapabilityBackCamera = 256, 
						MVDeviceCapabilityFlashSupport = 512,
						MVDeviceCapabilityARInstalled =  1024,
						MVDeviceCapabilityQRInstalled =  2048,
						MVDeviceCapabilityPDFSupport =  4096,
						MVDeviceCapabilityVideoEmbedSupport =  8192,						
						MVDeviceCapabilityUI2 = 16384;

	private int featureMask;		
	private boolean isTablet;
	private boolean isNewUI;

	public int getMask() {
		return featureMask;
	}

	/**
	 * True on large and xlarge screens when the build has tablet support (see initIsTablet).
	 */
	public boolean isTablet() {
		return isTablet;
	}

	public boolean isNewUI() {
		return isNewUI;
	}	

	/**
	 * isTablet and isNewUI must be set before initMask, which reads both fields.
	 */
	public DeviceFeatures(PackageManager pm, Context context) {
		
		isTablet = initIsTablet(context.getResources());
		isNewUI = initIsNewUI(context);			
					
		initMask(pm);			
				
	}

	/**
	 * Each flag is added at most once, so += gives the same result as a bitwise OR. For example,
	 * telephony (1), back camera (256) and tablet (2), plus the four unconditional bits
	 * (1024+2048+4096+8192 = 15360), give 15619.
	 */
	private void initMask(PackageManager pm) {
		featureMask = 0;	
		
		// Check the device for telephony support
        if( hasSystemFeature(pm, PackageManager.FEATURE_TELEPHONY) ) featureMask += MVDeviceCapabilityPhoneSupport;
        
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_GYROSCOPE) ) featureMask += MVDeviceCapabilityGyroSensor;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_ACCELEROMETER) ) featureMask += MVDeviceCapabilityGSensor;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_COMPASS) ) featureMask += MVDeviceCapabilityDigitalCompass;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_CAMERA_FRONT) ) featureMask += MVDeviceCapabilityFrontCamera;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_CAMERA) ) featureMask += MVDeviceCapabilityBackCamera;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_PROXIMITY) ) featureMask += MVDeviceCapabilityProximitySensor;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_SENSOR_LIGHT) ) featureMask += MVDeviceCapabilityAmbientLightSensor;
		
		if( hasSystemFeature(pm, PackageManager.FEATURE_CAMERA_FLASH) ) featureMask += MVDeviceCapabilityFlashSupport;	

		if (isTablet) featureMask += MVDeviceCapabilityTablet;

			if (isNewUI) featureMask += MVDeviceCapabilityUI2;
			

        featureMask += MVDeviceCapabilityARInstalled;

        featureMask += MVDeviceCapabilityQRInstalled;

        featureMask += MVDeviceCapabilityPDFSupport;

        featureMask += MVDeviceCapabilityVideoEmbedSupport;

	}

	/**
	 * Any Throwable from the lookup is swallowed, so the feature counts as absent.
	 */
	private static boolean hasSystemFeature(PackageManager pm, String featureName) {
		boolean result = false; 
		try {
			result = pm.hasSystemFeature(featureName);
		} catch (Throwable t) {}
		return result;
	}

	/**
	 * Requires the hasTabletSupport resource to parse as "true" (case-insensitive), and the screen
	 * size to be large or xlarge. Any exception yields false.
	 */
	private static boolean initIsTablet(Resources resources)
	{
		boolean result = false;
		try {
			boolean hasTabletSupport = Boolean.parseBoolean( resources.getString(R.string.hasTabletSupport) );
			
		 	if( hasTabletSupport ) {
			 	Configuration config = resources.getConfiguration();
			 	boolean sLarge = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			 	boolean large = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
			 	
			 	if (sLarge || large) result = true;
			 }
		} catch (Throwable t) {}
		return result;
	}
	
	/**
	 * True only when createWithNewUI parses as true and the device runs API 13 (HONEYCOMB_MR2) or
	 * later. An exception while reading the resource gives false.
	 */
	private static boolean initIsNewUI(Context context) {
		boolean result = false;
		try {
			boolean createWithNewUI = Boolean.parseBoolean(context.getString(R.string.createWithNewUI));
			result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI;
		} catch (Exception ignore) {}
		return result;
	}	
}
