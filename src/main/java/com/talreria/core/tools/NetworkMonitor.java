/*
 * Tracks whether the backend is reachable and, when the isOfflineStatsEnabled resource is true,
 * records requests made while offline and posts them once the network is back. fail timestamps an
 * outage, and isOffline keeps reporting offline for 10 seconds after it, then forgets the failure
 * and tries to send the queued records. Each record is appended to the in-memory statsJSONArray,
 * and the whole array is saved as a JSON string in a private file through FileManager. A
 * successful send stores the response as the instance id when none is saved yet, then empties both
 * the array and the file.
 */
package com.talreria.core.tools;

import android.content.Context;

import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.StringResourceCache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * The unchecked warnings come from adding to the raw json-simple JSONArray.
 */
@SuppressWarnings("unchecked")
public class NetworkMonitor {

    private static final String TAG = NetworkMonitor.class.getSimpleName();
    private static final String OFFLINE_STATS_ARRAY = "offlineStatsArray";

    /**
     * Set by fail and cleared by success or by a successful send. isOffline also sets it in
     * force-cache-only mode.
     */
    private boolean networkUnreachable;
    private boolean isOfflineStatsEnabled;
    /**
     * Time of the latest fail, or null when no outage is pending; isOffline measures its 10-second
     * window from this value.
     */
    private Date lastOfflineTime;

    private static final long CHECK_OFFLINE_TIMEOUT_MS = 10000;

    /**
     * Holds only this process's records: the constructor starts it empty and overwrites the saved
     * file with the empty array, so records from an earlier run are dropped.
     */
    private JSONArray statsJSONArray;
    private Context appContext;

    private static SoftReference<NetworkMonitor> instanceRef;

    /**
     * Whenever the soft reference has been cleared, a new instance is built, which resets the
     * state and rewrites the stats file.
     */
    public static NetworkMonitor getInstance() {
        if (instanceRef == null || instanceRef.get() == null) {
            instanceRef = new SoftReference<NetworkMonitor>(new NetworkMonitor(App.getAppContext()));
        }
        return instanceRef.get();
    }

    public NetworkMonitor(Context appContext) {
        this.appContext = appContext;
        networkUnreachable = false;
        lastOfflineTime = null;
        isOfflineStatsEnabled = Boolean
                .parseBoolean(appContext.getString(R.string.isOfflineStatsEnabled));
        statsJSONArray = new JSONArray();
        if (isOfflineStatsEnabled) {
            FileManager.getInstance().saveObjectInFile(statsJSONArray.toJSONString(),
                    OFFLINE_STATS_ARRAY);
        }
    }

    public boolean isOfflineStatsEnabled() {
        return isOfflineStatsEnabled;
    }

    public boolean isNetworkUnreachable() {
        return networkUnreachable;
    }

    /**
     * Each call restarts the 10-second offline window from now.
     */
    public void fail() {
        lastOfflineTime = new Date();
        networkUnreachable = true;
    }

    /**
     * Clears only the flag: lastOfflineTime stays set, so isOffline still waits out the window.
     */
    public void success() {
        networkUnreachable = false;
    }

    /**
     * Force-cache-only mode always reports offline. With no recorded failure, the method reports
     * online after attempting a send. After a failure it reports offline until more than 10000 ms
     * have passed: a fail at t=0 gives offline at t=10000 and online at t=10001, when the failure
     * is forgotten. Any send happens on the calling thread, which blocks for the HTTP round trip.
     */
    public boolean isOffline() {
        boolean offline = true;
        if (ApplicationConfiguration.isForceCacheOnlyMode) {
            networkUnreachable = true;
        } else if (lastOfflineTime == null) {
            sendOfflineStats();
            offline = false;
        } else if (System.currentTimeMillis() - lastOfflineTime.getTime() > CHECK_OFFLINE_TIMEOUT_MS) {
            lastOfflineTime = null;
            success();
            sendOfflineStats();
            offline = false;
        }
        return offline;
    }

    /**
     * Records one offline request. After the saved file is read in the background, a date and req
     * object is appended to the in-memory array, and the whole array is saved again.
     */
    public void saveOfflineStats(final String relativeURL) {
        if (isOfflineStatsEnabled) {
            final FileManager fileManager = FileManager.getInstance();
            fileManager.loadObjectFromFileAsync(OFFLINE_STATS_ARRAY, new AsyncTasks.PostExecutor<Object>() {
                @Override
                public void onPostExecute(Object object) {
                    try {
                        String s = (String) object;

                        // Builds a .NET style "/Date(millis+hhmm)/" timestamp
                        // using the current local UTC offset.
                        TimeZone tz = TimeZone.getDefault();
                        Calendar cal = GregorianCalendar.getInstance(tz);
                        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

                        // Math.abs is applied to each part because integer division keeps the
                        // sign. For example, -12600000 ms gives hours 3 and minutes 30, so
                        // "-03:30" and then "-0330"; 19800000 ms gives "+0530".
                        String offset = String
                                .format(
                                        "%02d:%02d",
                                        Math.abs(offsetInMillis / (60 * 60 * 1000)),
                                        Math.abs(offsetInMillis / (60 * 1000) % 60));
                        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
                        offset = offset.replaceAll(":", "");
                        JSONObject jsonObj = new JSONObject();
                        // For example, time 1500000000000 at offset +0530 gives
                        // "/Date(1500000000000+0530)/".
                        jsonObj.put("date", "/Date(" + new Date().getTime() + offset + ")/");
                        jsonObj.put("req", relativeURL);
                        statsJSONArray.add(jsonObj);
                        fileManager.saveObjectInFile(statsJSONArray.toJSONString(),
                                OFFLINE_STATS_ARRAY);
                    } catch (JSONException e) {
                        Log.v(TAG,
                                "Somehow got json error when saving offline stats...", e);
                    }
                }
            });
        }
    }

    public void sendOfflineStats() {
        // Posts only when stats are enabled, the network is not marked unreachable, the in-memory
        // array is non-empty and the saved file holds a non-empty string. The request body is
        // built from the in-memory array. Any exception calls fail and keeps the records for a
        // later try.
        if (isOfflineStatsEnabled && !networkUnreachable && !statsJSONArray.isEmpty()) {
            FileManager fileManager = FileManager.getInstance();
            String statsJSONString = (String) fileManager.loadObjectFromFile(OFFLINE_STATS_ARRAY);
            if (statsJSONString != null && statsJSONString.length() > 0) {
                URL mUrl;
                HttpURLConnection urlConn;
                try {
                    String serviceUrl = StringResourceCache.get(appContext, R.string.service_url);
                    // Drops "/ContentService" from service_url and appends the endpoint path, so
                    // "x/ContentService/" becomes "x/OfflineApi/PostClientAnalytics".
                    String requestString = serviceUrl.replaceAll("/ContentService", "")
                            + "OfflineApi/PostClientAnalytics";
                    mUrl = new URL(requestString);
                    urlConn = (HttpURLConnection) mUrl.openConnection();
                    urlConn.setRequestProperty("User-Agent", App.getUserAgent());
                    urlConn.setRequestProperty("x-bally-useragent", App.getUserAgent());
                    urlConn.setRequestMethod("POST");
                    urlConn.setConnectTimeout(15000);
                    urlConn.setReadTimeout(15000);
                    urlConn.setDoOutput(true);
                    // Unquotes the two keys and replaces the literal i=null and hash=null values
                    // with fixed placeholders. For example, "req":"a?i=null" becomes
                    // req:"a?i=OFFLINE_INSTANCE_ID_NEEDED".
                    String statsJSONStringNoQuotes = statsJSONArray.toJSONString()
                            .replaceAll("\"req\"", "req").replaceAll("\"date\"", "date")
                            .replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED")
                            .replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");
                    urlConn.getOutputStream()
                            .write(statsJSONStringNoQuotes.getBytes("UTF8"), 0,
                                    statsJSONStringNoQuotes.getBytes("UTF8").length);
                    InputStream serviceStream = urlConn.getInputStream();
                    InputStreamReader is = new InputStreamReader(serviceStream);
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(is);
                    String read = br.readLine();

                    while (read != null) {
                        sb.append(read);
                        read = br.readLine();
                    }
                    String instanceId = AppSharedPreferences.Macroview
                            .getVersionedInstanceId();
                    // The whole response body is stored as the instance id only when none is saved
                    // yet and the server answered 200, and only then is BaseAppHelper flagged as
                    // complete.
                    if (instanceId == null && urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        AppSharedPreferences.Macroview.setVersionedInstanceId(sb
                                .toString());
                        BaseAppHelper.offlineStatsComplete = true;
                    }
                    serviceStream.close();
                    // Empties the records in memory and writes an empty string to the file, so
                    // later calls skip sending until new records arrive.
                    statsJSONArray.clear();
                    fileManager.saveObjectInFile("", OFFLINE_STATS_ARRAY);
                    networkUnreachable = false;
                } catch (UnknownHostException e) {
                    Log.d(TAG, "network unreachable");
                    fail();
                } catch (Exception ex) {
                    // a timeout, a refused connection or an error status also counts as a failure
                    ex.printStackTrace();
                    fail();
                }
            }
        }
    }

    /**
     * Queues a GET for url through VolleyService unless isOffline reports offline. The isOffline
     * call itself may send queued stats first.
     */
    public void ping(String url) throws Exception {
        if (!isOffline()) {
            VolleyService.getInstance(appContext).addToRequestQueue(
                    new VolleyService.SimpleGetRequest(url));
        }
    }
}
