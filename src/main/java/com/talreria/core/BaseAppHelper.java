/*
 * Keeps the app's identity and remote configuration in one process-wide place. It gets and stores
 * an instance id, derives a session id from it, and loads the ApplicationConfiguration through one
 * shared CachingResourceManager. Calls chain from getApplicationConfiguration to getSessionId to
 * getInstanceId, and each result is cached so later calls skip another request. The context,
 * manager and configuration are static, so getInstance must run before any of them is used.
 */
package com.talreria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talreria.core.ext.AdjustService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.Date;

public class BaseAppHelper {

    private static final String TAG = "BaseAppHelper";
    private static BaseAppHelper instance;
    private static ApplicationConfiguration applicationConfiguration = null;
    private static CachingResourceManager rm;
    public static final String PREFERENCES_NAME = "macroview";
    public static final String INSTANCE_ID_PREF = "instanceId";
    public static final String SESSION_ID = "session_id";
    public static final String APP_INSTALL_TIMESTAMP = "app_install_time";
    public static final String FIRST_TIME = "first_time_app_open";
    public static final String APP_RATED = "app_rated";
    public static final String APP_VISITED = "app_visited";
    public static final String CONTENT_VISITED = "content_visited";
    public static final String IS_PUSH_ENABLED = "isPushEnabled";
    /**
     * 2592000 is 30 × 86,400, which is thirty days counted in seconds.
     */
    public static long thirtyDayTimePeriod = 2592000L;
    public static String PREF_APP_KEYS = "app_keys";
    public static String PREF_API_URL = "api_url";
    public static String PREF_CHANGE_SET = "change_set";
    public static String PREF_UA_APP_KEY = "ua_app_key";
    public static String PREF_UA_APP_SECRET = "ua_app_secret";

    public static String PREF_SCT = "sct";
    public static boolean offlineStatsComplete = false;

    /**
     * Set only by the constructor; getResourceManager reads it, so it stays null until getInstance
     * has run.
     */
    private static Context mContext;
    SharedPreferences prefs;
    private String sessionId;


    private BaseAppHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Lazy singleton: only the first caller's context is kept, stored as its application context.
     */
    public static BaseAppHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BaseAppHelper(context);
        }
        return instance;
    }

    protected String getServiceUrl() {
        return mContext.getString(R.string.service_url);
    }

    /**
     * Returns the stored id unless none is stored or App.forceGetInstanceId is set. In those cases
     * it asks the resource manager: a first fetch is seeded with the instance_id resource and a
     * forced one with the stored id. It saves a non-null answer with a blocking commit and clears
     * the flag, and it also publishes the result to App.instanceId.
     */
    public synchronized String getInstanceId() throws Exception {
        prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String appVersion = Utils.appVersion();
        String instanceId = prefs.getString(INSTANCE_ID_PREF, null);
        if (instanceId == null && !App.forceGetInstanceId) {
            instanceId = getResourceManager().getInstanceId(mContext.getString(R.string.instance_id), appVersion);
            if (instanceId != null) {
                // persist
                prefs.edit().putString(INSTANCE_ID_PREF, instanceId).commit();
            }
            App.forceGetInstanceId = false;
        } else if (App.forceGetInstanceId){
            instanceId = getResourceManager().getInstanceId(instanceId, appVersion);
            if (instanceId != null) {
                // persist
                prefs.edit().putString(INSTANCE_ID_PREF, instanceId).commit();
            }
            App.forceGetInstanceId = false;
        }
        // 0 means no install time is saved, so the first call stamps the current time in
        // milliseconds and later calls keep it.
        long appInstallTime = prefs.getLong(APP_INSTALL_TIMESTAMP, 0);
        if (appInstallTime == 0)
            prefs.edit()
            .putLong(APP_INSTALL_TIMESTAMP, new Date().getTime())
            .commit();
        App.instanceId = instanceId;
        return instanceId;
    }

    /**
     * With useOldSession false, a cached id is reused and a new one is fetched only if none
     * exists. With true, the saved SESSION_ID preference takes priority. Failures are logged, and
     * the previous value, possibly null, is returned.
     */
    public synchronized String getSessionId(boolean useOldSession) {
        if (sessionId == null && !useOldSession) {
            try {
                sessionId = getResourceManager().getSessionId(getInstanceId());
            } catch (Exception e) {
                Log.e(TAG, "getSessionId", e);
            }
        } else if (useOldSession) {
            try {
                // Java evaluates the default argument first, so a fresh session id is requested
                // even when a saved one exists.
                sessionId = prefs.getString(SESSION_ID, getResourceManager().getSessionId(getInstanceId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sessionId;
    }

    /**
     * Created on first use with the service_url resource; every later caller shares this manager
     * and its cache.
     */
    public static CachingResourceManager getResourceManager() {
        if (rm == null) {
            rm = new CachingResourceManager(mContext, mContext.getString(R.string.service_url));
        }
        return rm;
    }


    public interface ApplicationConfigurationCallbackHandler {
        public abstract void onResult(
                ApplicationConfiguration applicationConfiguration);
    }


    public synchronized ApplicationConfiguration getApplicationConfiguration(
            final boolean useOldSession, final ApplicationConfigurationCallbackHandler handler) {
        return getApplicationConfiguration(useOldSession, handler, false);
    }

    public synchronized ApplicationConfiguration getApplicationConfiguration(
            final boolean useOldSession, final ApplicationConfigurationCallbackHandler handler, boolean forceLoad) {
        // Loads only when nothing is cached or forceLoad is set. The method returns whatever is
        // cached at that moment, so if the callback arrives later the caller sees the older or
        // null value and gets the new one through handler.
        if (applicationConfiguration == null || forceLoad) {
            try {
                getResourceManager().getApplicationConfiguration(
                        getSessionId(false),
                        new XmlResourceLoadedCallback<ApplicationConfiguration>() {
                            @Override
                            public void xmlResourceLoaded(
                                    ApplicationConfiguration applicationConfiguration) {
                                // A null result leaves the cached configuration unchanged, and the
                                // handler is not called.
                                if (applicationConfiguration != null) {
                                    BaseAppHelper.applicationConfiguration = applicationConfiguration;
                                    // Adjust starts with the app token the configuration names.
                                    AdjustService.init(mContext, applicationConfiguration);
                                    try {
                                        handler.onResult(applicationConfiguration);
                                    } catch (Exception e) {
                                        Log.e(TAG, "getApplicationConfiguration", e);
                                    }
                                }
                            }
                        }, forceLoad);
            } catch (Exception e) {
                Log.e(TAG, "getApplicationConfiguration", e);
            }
        }
        return applicationConfiguration;
    }

}
