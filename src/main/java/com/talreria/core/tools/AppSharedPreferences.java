/*
 * Keeps app state in private SharedPreferences files, one file for each nested group, and exposes
 * it through static getters and setters. Each group holds a Preferences wrapper that only records
 * a file name and mode. The file is opened from the shared context on every read or write, so
 * init(Context) must run before any accessor, or Preferences.get throws IllegalStateException.
 * Every write goes through Preferences.save. Every getter supplies a fixed default when its key is
 * absent.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talreria.core.Utils;

import java.util.Date;

public class AppSharedPreferences {

    /**
     * Application context used by every Preferences instance. It is assigned only in init and read
     * on each access.
     */
    private static Context context;

    /**
     * Holds the "macroview" file. Besides the fixed keys, raw content list ids are used as keys,
     * both for stored times and for viewed markers.
     */
    public static class Macroview {

        private static final String CONTENT_VISITED = "content_visited";
        private static final String APP_VISITED = "app_visited";
        private static final String FIRST_TIME = "first_time_app_open";

        private static final String APP_INSTALL_TIMESTAMP = "app_install_time";
        private static final String APP_RATED = "app_rated";

        private static final String AUTH_TOKEN = "auth_token";
        private static final String AUTH_TOKEN_SECRET = "auth_token_secret";
        private static final String LOYALTY_TOKEN = "PlayerPortalToken";

        private static final String IS_PUSH_ENABLED = "isPushEnabled";

        private static final String PREF_APP_KEYS = "app_keys";
        private static final String PREF_API_URL = "api_url";
        private static final String PREF_CHANGE_SET = "change_set";
        private static final String PREF_UA_APP_KEY = "ua_app_key";
        private static final String PREF_UA_APP_SECRET = "ua_app_secret";
        private static final String PREF_SCT = "sct";

        private static final String PREF_COOKIES = "cookies";
        private static final  String PREF_HTML_STRING= "htmlString";

        private static final String INSTANCE_ID_PREF = "instanceId";
        /**
         * Built once when the class loads by appending Utils.appVersion() to the instanceId key. A
         * value stored while that string was different is not read back, so getVersionedInstanceId
         * returns null until it is set again.
         */
        private static final String INSTANCE_ID_VERSION = INSTANCE_ID_PREF + Utils.appVersion();
        private static final String SESSION_ID= "session_id";

        private static final String CARD_ID = "cardId";

        /**
         * Creating the wrapper here needs no context, because the file is only opened later,
         * inside get().
         */
        private static Preferences prefs = new Preferences("macroview", Context.MODE_PRIVATE);

        public static String getInstanceId() {
            return prefs.get().getString(INSTANCE_ID_PREF, null);
        }

        public static void setInstanceId(String instanceId) {
            Preferences.save(prefs.editor().putString(INSTANCE_ID_PREF, instanceId));
        }

        public static String getVersionedInstanceId() {
            return prefs.get().getString(INSTANCE_ID_VERSION, null);
        }

        public static void setVersionedInstanceId(String value) {
            Preferences.save(prefs.editor().putString(INSTANCE_ID_VERSION, value));
        }

        public static String getSessionId() {
            return prefs.get().getString(SESSION_ID, null);
        }

        public static void setSessionId(String value) {
            Preferences.save(prefs.editor().putString(SESSION_ID, value));
        }

        /**
         * Returns 0 when no install time has been recorded.
         */
        public static long getInstallTime() {
            return prefs.get().getLong(APP_INSTALL_TIMESTAMP, 0);
        }

        /**
         * A stored 0 counts as unset, so only the first call records the current time and later
         * calls keep it. The overload below overwrites the value whatever is stored.
         */
        public static void setInstallTime() {
            if (prefs.get().getLong(APP_INSTALL_TIMESTAMP, 0) == 0) {
                Preferences.save(prefs.editor().putLong(APP_INSTALL_TIMESTAMP, new Date().getTime()));
            }            
        }

        public static void setInstallTime(long explicitTime) {
            Preferences.save(prefs.editor().putLong(APP_INSTALL_TIMESTAMP, explicitTime));
        }

        public static int getContentVisitCount() {
            return prefs.get().getInt(CONTENT_VISITED, 0);
        }

        /**
         * Reads the count, adds one and writes it back. The new value is returned, so the first
         * call on a fresh file returns 1.
         */
        public static int incrementContentVisitCount() {
            int count = getContentVisitCount();
            Preferences.save(prefs.editor().putInt(CONTENT_VISITED, ++count));
            return count;
        }

        /**
         * Same read, add one, write sequence as the content counter, but for the app visit key.
         * The first call returns 1.
         */
        public static int incrementAppVisitCount() {
            int count = prefs.get().getInt(APP_VISITED, 0);
            Preferences.save(prefs.editor().putInt(APP_VISITED, ++count));
            return count;
        }

        public static long getContentIdTime(String contentListId) {
            return prefs.get().getLong(contentListId, 0);
        }

        /**
         * Stores the current epoch millis under the id itself. getContentIdTime returns 0 for an
         * id that was never updated.
         */
        public static void updateContentIdTime(String contentListId) {
            Preferences.save(prefs.editor().putLong(contentListId, System.currentTimeMillis()));
        }

        /**
         * Defaults to true, so a fresh install reports a first open until setFirstAppOpen stores
         * false.
         */
        public static boolean isFirstAppOpen() {
            return prefs.get().getBoolean(FIRST_TIME, true);
        }

        public static void setFirstAppOpen() {
            Preferences.save(prefs.editor().putBoolean(FIRST_TIME, false));
        }

        public static boolean isAppRated() {
            return prefs.get().getBoolean(APP_RATED, false);
        }

        public static void setAppRated() {
            Preferences.save(prefs.editor().putBoolean(APP_RATED, true));
        }

        public static String getLoyaltyToken() {
            return prefs.get().getString(LOYALTY_TOKEN, null);
        }

        public static void setLoyaltyToken(String value) {
            Preferences.save(prefs.editor().putString(LOYALTY_TOKEN, value));
        }

        /**
         * After removal, getLoyaltyToken returns null again.
         */
        public static void removeLoyaltyToken() {
            Preferences.save(prefs.editor().remove(LOYALTY_TOKEN));
        }

        /**
         * Unlike the loyalty token, this getter and the token-secret getter default to an empty
         * string, so callers get "" rather than null when nothing is stored.
         */
        public static String getTwitterOAuthToken() {
            return prefs.get().getString(AUTH_TOKEN, "");

        }

        public static void setTwitterOAuthToken(String value) {
            Preferences.save(prefs.editor().putString(AUTH_TOKEN, value));
        }

        public static String getTwitterOAuthTokenSecret() {
            return prefs.get().getString(AUTH_TOKEN_SECRET, "");
        }

        public static void setTwitterOAuthTokenSecret(String value) {
            Preferences.save(prefs.editor().putString(AUTH_TOKEN_SECRET, value));
        }

        public static boolean isPushEnabled() {
            return prefs.get().getBoolean(IS_PUSH_ENABLED, false);
        }

        public static void setPushEnabled(boolean value) {
            Preferences.save(prefs.editor().putBoolean(IS_PUSH_ENABLED, value));
        }

        public static String getAppKeys() {
            return prefs.get().getString(PREF_APP_KEYS, "");
        }

        /**
         * The string is stored exactly as passed. Like the other string settings below, it reads
         * back as "" when unset.
         */
        public static void setAppKeys(String encryptedKeys) {
            Preferences.save(prefs.editor().putString(PREF_APP_KEYS, encryptedKeys));
        }

        public static String getApiUrl() {
            return prefs.get().getString(PREF_API_URL, "");
        }

        public static void setApiUrl(String value) {
            Preferences.save(prefs.editor().putString(PREF_API_URL, value));
        }

        public static String getChangeSet() {
            return prefs.get().getString(PREF_CHANGE_SET, "");
        }

        public static void setChangeSet(String value) {
            Preferences.save(prefs.editor().putString(PREF_CHANGE_SET, value));
        }

        public static String getUaAppKey() {
            return prefs.get().getString(PREF_UA_APP_KEY, "");
        }

        public static void setUaAppKey(String value) {
            Preferences.save(prefs.editor().putString(PREF_UA_APP_KEY, value));
        }

        public static String getUaAppSecret() {
            return prefs.get().getString(PREF_UA_APP_SECRET, "");
        }

        public static void setUaAppSecret(String value) {
            Preferences.save(prefs.editor().putString(PREF_UA_APP_SECRET, value));
        }

        public static String getSct() {
            return prefs.get().getString(PREF_SCT, "");
        }

        public static void setSct(String value) {
            Preferences.save(prefs.editor().putString(PREF_SCT, value));
        }


        /**
         * Returns true once setContentIdViewed has run for the id.
         */
        public static boolean isContentIdViewed(String contentListId) {
            return null != prefs.get().getString(contentListId, null);
        }

        public static String getCookies() {
            return prefs.get().getString(PREF_COOKIES, "");
        }

        public static void setCookies(String cookie) {
            Preferences.save(prefs.editor().putString(PREF_COOKIES, cookie));
        }

        public static String getHTMLString() {
            return prefs.get().getString(PREF_HTML_STRING, "");
        }

        public static void setHTMLString(String htmlString) {
            Preferences.save(prefs.editor().putString(PREF_HTML_STRING, htmlString));
        }

        /**
         * Stores a fixed marker string. isContentIdViewed checks only that some string is present,
         * not its contents.
         */
        public static void setContentIdViewed(String contentListId) {
            Preferences.save(prefs.editor().putString(contentListId, "Viewed"));
        }


        public static String getCardId() {
            return prefs.get().getString(CARD_ID, "");
        }

        public static void setCardId(String cardId) {
            Preferences.save(prefs.editor().putString(CARD_ID, cardId));
        }



    }

    /**
     * Holds the "DEEP_FIELD" file, covering version, cleanup, location and map display settings.
     */
    public static class DeepField {        

        private static final String INITIALIZED_TIME_PREF = "initializedTime";
        private static final String FILES_DELETED = "fileDeleted";
        private static final String LAST_VERSION = "lastVersion";
        private static final String MAP_MODE_INITIALISED_PREF = "mapModeInitialised";
        private static final String SATELLITE_PREF = "mapMode";
        private static final String TRAFFIC_PREF = "traffic";
        private static final String STREET_VIEW_PREF = "streetView";
        private static final String SEND_LOCATION_PREF = "sendLocation";        

        private static Preferences prefs = new Preferences("DEEP_FIELD", Context.MODE_PRIVATE);        

        public static long getInitializedTime() {
            return prefs.get().getLong(INITIALIZED_TIME_PREF, 0);
        }

        /**
         * Overwrites the value with the current epoch millis on every call. getInitializedTime
         * returns 0 before the first call.
         */
        public static void updateInitializedTime() {
            Preferences.save(prefs.editor().putLong(INITIALIZED_TIME_PREF, System.currentTimeMillis()));
        }

        public static int getLastVersion() {
            return prefs.get().getInt(LAST_VERSION, 0);
        }

        public static void setLastVersion(int value) {
            Preferences.save(prefs.editor().putInt(LAST_VERSION, value));
        }

        public static boolean isFilesDeleted() {
            return prefs.get().getBoolean(FILES_DELETED, false);
        }

        public static void setFiledDeleted() {
            Preferences.save(prefs.editor().putBoolean(FILES_DELETED, true));
        }

        public static boolean isSendLocation() {
            return prefs.get().getBoolean(SEND_LOCATION_PREF, false);
        }

        public static void setSendLocation(boolean value) {
            Preferences.save(prefs.editor().putBoolean(SEND_LOCATION_PREF, value));
        }

        /**
         * All four values go into one editor and one save, so the initialised flag is stored
         * together with the three mode flags.
         */
        public static void setMapMode(boolean satellite, boolean streetView, boolean traffic) {
            SharedPreferences.Editor editor = prefs.editor();
            editor.putBoolean(SATELLITE_PREF, satellite);
            editor.putBoolean(TRAFFIC_PREF, traffic);
            editor.putBoolean(STREET_VIEW_PREF, streetView);
            editor.putBoolean(MAP_MODE_INITIALISED_PREF, true);

            Preferences.save(editor);
        }        

        /**
         * Returns null until setMapMode has run. After that it returns [satellite, streetView,
         * traffic], matching setMapMode's parameter order. For example, setMapMode(true, false,
         * true) reads back as {true, false, true}.
         */
        public static boolean[] getMapMode() {
            boolean[] mapMode = null;
            if (prefs.get().getBoolean(MAP_MODE_INITIALISED_PREF, false)){
                mapMode = new boolean[3];
                try {
                    mapMode[0] = prefs.get().getBoolean(SATELLITE_PREF, false);
                } catch (ClassCastException classEx) {
                    // stored value is not a boolean; fall back to satellite mode
                    mapMode[0] = true;
                }
                mapMode[1] = prefs.get().getBoolean(STREET_VIEW_PREF, false);
                mapMode[2] = prefs.get().getBoolean(TRAFFIC_PREF, false);
            }
            return mapMode;
        }
    }

    public static class Location {
        /**
         * Holds boolean flags keyed by content list id, in a file separate from the Macroview
         * keys. An unknown id reads as false.
         */
        private static Preferences prefs = new Preferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        public static boolean getContentIdFlag(String contentListId){
            return prefs.get().getBoolean(contentListId,false);
        }

        public static void setContentIdFlag(String contentListId, boolean value){
            Preferences.save(prefs.editor().putBoolean(contentListId, value));
        }
    }

    public static class Package {
        /**
         * Stays null until Package.init runs, so getToken or setToken before then throws
         * NullPointerException.
         */
        private static Preferences prefs;
        private static String TOKEN = "mc_token";

        /**
         * Replaces the wrapper on every call. The file name comes from the caller, and
         * AppSharedPreferences.init passes the package name.
         */
        public static void init(String preferencesName){
            prefs = new Preferences(preferencesName, Context.MODE_PRIVATE);
        }

        public static String getToken(){
            return prefs.get().getString(TOKEN, null);
        }

        public static void setToken(String authToken){
            Preferences.save(prefs.editor().putString(TOKEN, authToken));
        }
    }

    /**
     * The context must be assigned first, because the DeepField read below goes through
     * Preferences.get, which throws while the context is null.
     */
    public static void init(Context appContext) {
        context = appContext;

        // Writes 24 only while no last version is stored, so a value stored by an earlier
        // version is still returned by getLastVersion.
        if (DeepField.getLastVersion() == 0) {
            DeepField.setLastVersion(24);
        }

        Package.init(appContext.getPackageName());
    }

    /**
     * Wraps a file name and mode. It holds no SharedPreferences reference itself, so it can be
     * created before a context exists.
     */
    private static class Preferences {

        private String prefsFile;
        private int mode;

        public Preferences(String preferencesFile, int fileMode) {
            this.prefsFile = preferencesFile;
            this.mode = fileMode;
        }

        /**
         * Looks the file up by name through the shared context on each call.
         */
        public SharedPreferences get() {
            if (context == null) {
                throw new IllegalStateException("Failed to initialize " + AppSharedPreferences.class.getSimpleName());
            }
            return context.getSharedPreferences(prefsFile, mode);
        }

        /**
         * Returns a new editor on each call. Its changes reach the file only when passed to save.
         */
        public SharedPreferences.Editor editor() {
            return get().edit();
        }

        /**
         * Uses commit up to API 8, because Editor.apply exists only from API 9. apply updates the
         * in-memory values at once and writes to disk in the background without reporting success.
         * commit writes synchronously. Either way, a following get() sees the new value.
         */
        public static void save(SharedPreferences.Editor editor) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                editor.commit();
            } else {
                editor.apply();
            }
        }

    }


    /**
     * Stores in the user's preferences the flag indicating whether they want
     * the app to show the rating alert again or not.
     */


    public static class AppRating {

        private static final String DONT_SHOW_AGAIN = "dont_show_again";
        private static final String SESSION_COUNTER = "session_counter";
        private static final String CONTENT_COUNTER = "content_counter";

        /**
         * Holds the "appRater" file, with the do-not-show flag and the session and content
         * counters.
         */
        private static Preferences prefs = new Preferences("appRater", Context.MODE_PRIVATE);

        public static boolean isDontShowAgain() {
            return prefs.get().getBoolean(DONT_SHOW_AGAIN, false);
        }

        public static void setDontShowAgain() {
            Preferences.save(prefs.editor().putBoolean(DONT_SHOW_AGAIN, true));
        }

        public static long getSessionCounter() {
            return prefs.get().getLong(SESSION_COUNTER, 0);
        }

        /**
         * Adds one to the stored count (0 when absent) and returns the new value, so the first
         * call returns 1. resetSessionCounter stores 0 rather than removing the key, which reads
         * back the same as absent.
         */
        public static long incrementSessionCounter() {
            long sessionCounter = prefs.get().getLong(SESSION_COUNTER, 0) + 1;
            Preferences.save(prefs.editor().putLong(SESSION_COUNTER, sessionCounter));
            return sessionCounter;
        }

        public static void resetSessionCounter() {
            Preferences.save(prefs.editor().putLong(SESSION_COUNTER, 0));
        }

        public static long getContentCounter() {
            return prefs.get().getLong(CONTENT_COUNTER, 0);
        }

        /**
         * Same add-one-and-return sequence as the session counter. A reset stores 0 explicitly.
         */
        public static long incrementContentCounter() {
            long contentCounter = prefs.get().getLong(CONTENT_COUNTER, 0) + 1;
            Preferences.save(prefs.editor().putLong(CONTENT_COUNTER, contentCounter));
            return contentCounter;
        }

        public static void resetContentCounter() {
            Preferences.save(prefs.editor().putLong(CONTENT_COUNTER, 0));
        }
    }

}
