package com.talreria.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.ext.CrittercismService;
import com.talreria.core.ext.QuantcastService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.DeviceFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The application class. It holds the state shared by the screens and services, and sets up the
 * process-wide parts in onCreate, before any activity runs.
 */
public class App extends Application {

    /**
     * Compared with the lower-cased manufacturer name.
     */
    public static final String AMAZON = "amazon";

    private static Context appContext;
    private static String userAgent;
    private static DeviceFeatures deviceFeatures;

    // Google Analytics; the trackers are created once the configuration names their ids.
    public static GoogleAnalytics mGaInstance;
    public static Tracker mGaTracker;
    public static Tracker mBallyGaTracker;
    public static boolean isTrackingEnabled;

    // Sandbox builds let the tester choose the service; SandboxActivity fills these.
    public static boolean isSandboxApp;
    public static boolean isSandboxLoaded;
    public static String serviceURL;
    public static String datasource;
    public static String appKey;
    public static String changeSetID;
    public static String supportedContentTypes;
    /**
     * Set to fetch a new instance id on the next BaseAppHelper.getInstanceId call.
     */
    public static boolean forceGetInstanceId;

    public static String instanceId;
    public static String deviceId;

    /**
     * Stored notification category lists, keyed "NotificationCategory_<key>.stored".
     */
    public static HashMap<String, CategoryContentList> ccHashMap = new HashMap<String, CategoryContentList>();
    public static BaseAppActivityFragmentHelper baseHelper;
    public static ApplicationConfiguration ac;
    public static List<Activity> activityStack = new ArrayList<Activity>();
    public static int activityCount;
    public static String currentCategoryKey;
    /**
     * This is static too, so it outlives the activity that set it until it is replaced.
     */
    public static Fragment _mapInstance;

    public static boolean enableAnimations;
    public static boolean isNestList;
    public static boolean isFragmentInitiated;
    /**
     * These flags are static, so they last as long as the process. TabletFragmentTabsPager sets
     * them after showing its popups, so the popups appear once per process, not once per activity.
     */
    public static boolean isAppStartPopupsDisplayed;
    public static boolean isScheduledPopupsDisplayed;
    public static boolean isNewVersionChecked;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // appContext must be set before this and the init calls below receive it.
        AppSharedPreferences.init(appContext);

        deviceFeatures = new DeviceFeatures(getPackageManager(), appContext);
        userAgent = getString(R.string.app_name) + "/" + Utils.appVersion() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MANUFACTURER + " " + Build.MODEL + ")";
        // ServerUtilities.register later overwrites this with the GCM registration id.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // A sandbox build says so in the string resource isSandboxApp ("true"); without it the
        // app is not a sandbox.
        int sandboxId = getResources().getIdentifier("isSandboxApp", "string", getPackageName());
        // getIdentifier returns 0 for a missing resource. Checking it first avoids getString(0),
        // which would throw Resources.NotFoundException.
        isSandboxApp = sandboxId != 0 && Boolean.parseBoolean(getString(sandboxId));

        // Quantcast and Crittercism take their keys from resources (an empty Crittercism id leaves
        // Crittercism off).
        QuantcastService.init(getResources());
        CrittercismService.init(appContext);

        mGaInstance = GoogleAnalytics.getInstance(appContext);
        isTrackingEnabled = true;
        enableAnimations = true;

        // Push: the registration id arrives in GCMIntentService.onRegistered; the configuration
        // load then sends it to the content service (CachingResourceManager, ServerUtilities).
        if (GCMRegistrar.getRegistrationId(this).equals("")) {
            // Registration runs only while GCMRegistrar holds no id (""). Once GCM has returned an
            // id, later starts skip it.
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The app's own part of the user agent: name/version and the device, e.g.
     * "The Meadows/and-2.3.7.2.730 (Android 14; Google Pixel 7)".
     */
    public static String getUserAgent() {
        return userAgent;
    }

    public static DeviceFeatures getDeviceFeatures() {
        return deviceFeatures;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
