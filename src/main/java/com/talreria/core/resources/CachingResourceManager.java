/*
 * Fetches configuration, content lists, content items, maps, beacons and identifiers from a
 * content web service, keeps raw responses and parsed objects in app-private files, and reports
 * actions and locations back to the service. Most loaders go through loadData, which on a
 * background thread first hands the callback any cached file, then requests a fresh copy through
 * the shared Volley queue, caches it and hands it over again, so a callback may fire twice. Parsed
 * objects are reused from '.parsed' files by getParsedObject when they are not older than the
 * data, otherwise rebuilt by parseDocument. The static fields lastOfflineTime and
 * networkUnreachable hold one offline state for all instances: a failed request marks the network
 * down, isOffline then answers true for ten seconds, and while it does, requests are recorded as
 * offline stats when that feature is enabled. Requests are built from serviceUrl plus a relative
 * path, then extended with passkeys and the last known location.
 */
package com.talreria.core.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.SandboxActivity;
import com.talreria.core.ServerUtilities;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BeaconInfo;
import com.talreria.core.model.Beacons;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.TransferrableObjectFactory;
import com.talreria.core.tools.InputStreamRequest;
import com.talreria.core.tools.MvlSingleton;
import com.talreria.core.tools.WebServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.w3c.dom.Document;

/**
 * Class loads resources from the service and caches them locally.
 * <p>
 * To notify the caller, that data is loaded, we use callbacks, because the request to load data from the remote service is sent even if the data
 * exists locally, so the data could be refreshed.
 */
@SuppressLint("DefaultLocale")
public class CachingResourceManager implements LocationListener {
	private static final String TAG = "CachingResourceManager";

	/**
	 * Pattern for timestamps of the form day name, day, month, year, time and zone; the English
	 * locale keeps day and month names independent of the device language.
	 */
	private static final SimpleDateFormat LAST_MODIFIED_TIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);

	/**
	 * Milliseconds for which isOffline keeps answering true after the last network failure; a
	 * failure recorded at 0 reports offline until just past 10000.
	 */
	private static final long CHECK_OFFLINE_TIMEOUT = 10000;

	/**
	 * Time of the last network failure, or null when none is pending; static, so every instance
	 * shares one offline window.
	 */
	private static Date lastOfflineTime = null;

	/**
	 * Set by a failed request and cleared by a successful one; static and shared. While it is
	 * true, sendOfflineStats posts nothing.
	 */
	private static boolean networkUnreachable = false;

	/**
	 * Tab and category titles of the list most recently loaded by loadCategoryContentList; static,
	 * and reused with groupName to name the view reported when a content item is parsed.
	 */
	static String tabName = "";

	static String groupName = "";

	/**
	 * Last configuration kept by getApplicationConfiguration; it is also saved to the 'appConfig'
	 * file so it can be restored when the service asks for cache-only mode.
	 */
	static ApplicationConfiguration appConfig = null;

	/**
	 * Name of the private file that mirrors statsJSONArray as a JSON string.
	 */
	private static String OFFLINE_STATS_ARRAY = "offlineStatsArray";

	/**
	 * Requests recorded while offline, each an object with 'date' and 'req'; static and shared,
	 * appended by saveOfflineStats and cleared only after sendOfflineStats has posted them.
	 */
	private static JSONArray statsJSONArray = new JSONArray();

	/**
	 * Seconds runInputStreamRequest waits for a Volley response before it gives up and returns
	 * null.
	 */
	private static int REQUEST_TIMEOUT = 60;

	/**
	 * Service url.
	 */
	private String serviceUrl;

	/**
	 * Current app context.
	 */
	private Context context;

	/**
	 * Datasource used by the app.
	 */
	private String appDatasource;

	/**
	 * Changeset id of the app.
	 */
	private String changeSetID;

	/**
	 * Comma separated list of supported content types.
	 */
	private String supportedContentTypes;

	/**
	 * Application key, assigned only from App in sandbox mode, where getInstanceId sends it as the
	 * ecid value.
	 */
	private String appKey;

	/**
	 * Last location where device was.
	 */
	private Location lastKnownLocation = null;

	/**
	 * Space to store persistent accessible preferences.
	 */
	private SharedPreferences prefs;

	/**
	 * Last load times of resources, keyed by url.
	 */
	private HashMap<String, Long> resourceLastLoadTimes = new HashMap<String, Long>();

	/**
	 * Read from a string resource in the constructor; gates both recording and posting of offline
	 * stats and changes how getInstanceId finds the id.
	 */
	private boolean isOfflineStatsEnabled = false;

	/**
	 * Becomes true when location updates are requested while
	 * ApplicationConfiguration.isTrackUserLocation is set.
	 */
	private boolean isTrackingStarted = false;

	/**
	 * Parses xml response into DOM.
	 */
	private XmlDataLoader dataLoader;

	/**
	 * Attempts left for getInstanceId after generic failures. It is decremented before each retry
	 * and not reset, so once four retries have been spent, later calls get a single attempt each.
	 */
	int retry = 5;

	/**
	 * Keeps the application context rather than the caller's, reads service url, datasource,
	 * changeset and content types from resources, and lets sandbox mode replace them with values
	 * from App. Preferences come from the caller's context. Any failure while subscribing to
	 * location updates is swallowed, so the instance is still usable without location.
	 */
	public CachingResourceManager(Context parentContext, String url) {
		this.dataLoader = new XmlDataLoader();
		this.context = parentContext.getApplicationContext();
		this.serviceUrl = url;
		this.appDatasource = context.getString(R.string.app_datasource);
		this.changeSetID = context.getString(R.string.changeset_id);
		this.supportedContentTypes = context.getString(R.string.supportedContentTypes);
		prefs = parentContext.getSharedPreferences("macroview", Context.MODE_PRIVATE);
		isOfflineStatsEnabled = Boolean.parseBoolean(context.getString(R.string.isOfflineStatsEnabled));
		// Overwrites the stats file with the in-memory array, so the file starts from what this
		// process has recorded rather than from an older file.
		if (isOfflineStatsEnabled) {
			saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
		}
		if (App.isSandboxApp) {
			this.serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}
		try {
			// Location is gathered only when Utils.isSendLocation allows it; the best enabled
			// provider for fine accuracy at low power is chosen.
			if (Utils.isSendLocation(parentContext) && (lastKnownLocation == null || !isTrackingStarted)) {
				LocationManager locationManager = (LocationManager) parentContext.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW);

				String provider = locationManager.getBestProvider(criteria, true);

				if (provider != null) {
					// Seeds lastKnownLocation so extendRequest can add coordinates before the
					// first update arrives.
					lastKnownLocation = locationManager.getLastKnownLocation(provider);
					if (ApplicationConfiguration.isTrackUserLocation) {
						isTrackingStarted = true;
					}
					// Asks for updates with a 60000 ms minimum interval and a 1 m minimum
					// distance; they reach onLocationChanged on this instance.
					locationManager.requestLocationUpdates(provider, 60000, 1, this);
				}
			}
		} catch (Throwable th) {
		}

	}

	/**
	 * Answers true while cache-only mode is forced or within CHECK_OFFLINE_TIMEOUT of the last
	 * failure. When no failure is pending, or the window has passed, it clears the window, tries
	 * to post queued offline stats and answers false. A failure at 5000 and a call at 12000 gives
	 * 7000, still offline; a call at 15001 gives 10001 and reopens the network. Because
	 * sendOfflineStats runs on the calling thread, this check can block on a network post.
	 */
	public boolean isOffline() {
		if (ApplicationConfiguration.isForceCacheOnlyMode) {
			// Forced cache-only mode also marks the network unreachable, which keeps
			// sendOfflineStats from posting.
			networkUnreachable = true;
		} else if (lastOfflineTime == null) {
			sendOfflineStats();
			return false;
		} else if (System.currentTimeMillis() - lastOfflineTime.getTime() > CHECK_OFFLINE_TIMEOUT) {
			lastOfflineTime = null;
			sendOfflineStats();
			return false;
		}
		return true;
	}

	/**
	 * Posts the persisted offline request list to an analytics endpoint, then empties both the
	 * in-memory array and the stats file. A host lookup failure starts a new offline window; other
	 * failures are only printed and leave the queue for a later call.
	 */
	private void sendOfflineStats() {
		if (isOfflineStatsEnabled && !networkUnreachable && !statsJSONArray.toJSONString().equals("")) {
			final String offlineStatsArray = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);
			if (offlineStatsArray.length() > 0) {
				try {
					// The endpoint is derived from serviceUrl by dropping '/ContentService':
					// 'host/ContentService/' becomes 'host/OfflineApi/PostClientAnalytics'.
					String requestString = serviceUrl.replaceAll("/ContentService", "") + "OfflineApi/PostClientAnalytics";
					URL mUrl = new URL(requestString);
					HttpURLConnection urlConn = (HttpURLConnection) mUrl.openConnection();
					urlConn.setRequestProperty("User-Agent", App.getUserAgent());
					urlConn.setRequestProperty("x-bally-useragent", App.getUserAgent());
					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15 * 1000);
					urlConn.setReadTimeout(15 * 1000);
					urlConn.setDoOutput(true);

					// Unquotes the 'req' and 'date' keys in the JSON text and replaces null
					// instance and session values inside the recorded urls with fixed tokens
					// before sending.
					String formattedString = statsJSONArray.toJSONString().replaceAll("\"req\"", "req").replaceAll("\"date\"", "date")
							.replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED").replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");

					urlConn.getOutputStream().write(formattedString.getBytes("UTF8"), 0, formattedString.getBytes("UTF8").length);
					InputStream serviceStream = urlConn.getInputStream();

					InputStreamReader is = new InputStreamReader(serviceStream);
					StringBuilder sb = new StringBuilder();
					BufferedReader br = new BufferedReader(is);
					String read = br.readLine();

					while (read != null) {
						sb.append(read);
						read = br.readLine();
					}
					// The response body becomes the stored instance id for this app version, but
					// only when none is stored and the reply is HTTP 200; getInstanceId reads the
					// same preference key.
					String appVersion = Utils.appVersion();
					String instanceId = prefs.getString("instanceId" + appVersion, null);
					if (instanceId == null && urlConn.getResponseCode() == 200) {
						prefs.edit().putString("instanceId" + appVersion, sb.toString()).commit();
						BaseAppHelper.offlineStatsComplete = true;
					}
					serviceStream.close();
					// The queue is cleared only after a successful post, so a failure keeps its
					// entries for the next attempt.
					statsJSONArray.clear();
					saveObjectInFile("", OFFLINE_STATS_ARRAY);
					networkUnreachable = false;
				} catch (UnknownHostException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isNetworkUnreachable() {
		return networkUnreachable;
	}

	/**
	 * Sends a download-count GET for the instance and discards the body; nothing is sent while
	 * offline. A host lookup failure is only logged and starts no offline window, and other
	 * exceptions reach the caller.
	 */
	public void notifyDownload(String instanceId) throws Exception {
		String relativeURL = "Verify/DownloadCounts?i=" + instanceId + "&deviceType=Android";
		if (!isOffline()) {
			try {
				String requestString = serviceUrl + relativeURL;
				URLConnection urlCon = new URL(requestString).openConnection();
				urlCon.setRequestProperty("User-Agent", App.getUserAgent());
				urlCon.setRequestProperty("x-bally-useragent", App.getUserAgent());
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();
				networkUnreachable = false;
			} catch (UnknownHostException e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Reports region entry and exit times with the region centre and radius as a GET on the
	 * calling thread, reading no body. Values go into the query unencoded, so callers pass
	 * url-safe strings; exceptions other than host lookup failures reach the caller.
	 */
	public void monitorPlayerRegion(String playerId, String instanceId, long inRegionDate, long outRegionDate, String latitude, String longitude,
			String radius) throws Exception {
		String relativeURL = "Player/MonitorPlayerRegion/" + playerId + "?i=" + instanceId + "&devType=Android&regionId=&inRegionDate=" + inRegionDate
				+ "&outRegionDate=" + outRegionDate + "&latitude=" + latitude + "&longitude=" + longitude + "&radius=" + radius;
		if (!isOffline()) {
			try {
				String requestString = serviceUrl + relativeURL;
				URLConnection urlCon = new URL(requestString).openConnection();
				urlCon.setRequestProperty("User-Agent", App.getUserAgent());
				urlCon.setRequestProperty("x-bally-useragent", App.getUserAgent());
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();
				networkUnreachable = false;
			} catch (UnknownHostException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Fetches an arbitrary callback url without the user-agent headers, reads and drops its body,
	 * and swallows every failure; nothing is sent while offline.
	 */
	public void pingCallbackUrl(String callbackUrl) throws Exception {
		if (!isOffline()) {
			try {
				String requestString = callbackUrl;
				URLConnection urlCon = new URL(requestString).openConnection();
				InputStream serviceStream = urlCon.getInputStream();

				InputStreamReader is = new InputStreamReader(serviceStream);
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(is);
				String read = br.readLine();

				while (read != null) {
					sb.append(read);
					read = br.readLine();
				}
				serviceStream.close();
				networkUnreachable = false;
			} catch (UnknownHostException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.i(TAG, "pingCallbackUrl e=" + e);
			}
		}
	}

	/**
	 * Will return instance id for current device, retrying a few times on errors.
	 */
	public String getInstanceId(String ecid, String av) throws Exception {
		// A process-wide id in App short-circuits every request.
		if (App.instanceId != null) {
			return App.instanceId;
		}
		// In sandbox mode the application key is sent as ecid.
		if (App.isSandboxApp) {
			ecid = appKey;
		}
		final String relativeURL = "App/Instance?ecid=" + ecid + "&av=" + av + "&format=&ds=" + appDatasource;
		// The first isOffline check only records the request for offline stats; the second gates
		// the real call, and the state can change in between because isOffline may post queued
		// stats.
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		if (!isOffline()) {
			try {

				Utils.disableThreadPolicy();

				// With offline stats on, the id comes from the preference written by
				// sendOfflineStats for this app version; until that post has completed, null is
				// returned and no request is sent.
				if (isOfflineStatsEnabled) {
					String appVersion = Utils.appVersion();
					String instanceId = prefs.getString("instanceId" + appVersion, null);
					if (instanceId != null) {
						return instanceId;
					}

					if (!BaseAppHelper.offlineStatsComplete && instanceId == null) {
						return null;
					}
				}

				final String requestString = serviceUrl + relativeURL;
				Log.i(TAG, "InstanceId requestString= " + requestString);

				// Blocks for up to REQUEST_TIMEOUT seconds; the error listener is empty, so a
				// failure shows only as a null stream.
				InputStream serviceStream = runInputStreamRequest(Request.Method.GET, requestString, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {

					}
				});
				Document doc = dataLoader.loadXmlResourceContent(serviceStream);
				// The id is the text of the first 'string' element of the XML reply.
				String instanceId = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
				serviceStream.close();
				networkUnreachable = false;

				// Stored in App so later calls, and the configuration load, reuse it without a
				// request.
				App.instanceId = instanceId;

				return instanceId;
			} catch (UnknownHostException e) {
				Log.d(TAG, "network unreachable");
				lastOfflineTime = new Date();
				networkUnreachable = true;
			} catch (Exception e) {
				Log.d(TAG, "network unreachable " + e);
				// Any other failure retries recursively while the retry field stays above zero,
				// then falls through to null.
				retry--;
				if (retry > 0)
					return getInstanceId(ecid, av);
			}
		}
		return null;
	}

	/**
	 * Returns the session id, which is stored in the preferences once it was loaded.
	 */
	@SuppressLint("DefaultLocale")
	public String getSessionId(String instanceId) throws Exception {
		// A non-empty stored session id is returned without any request; it stays in preferences
		// under 'session_id', and nothing here expires it.
		if (!prefs.getString("session_id", "").equals("")) {
			return prefs.getString("session_id", "");
		}

		// The session request carries the changeset, the device feature mask and the supported
		// content types.
		final String relativeURL = "App/Session?i=" + instanceId + "&csid=" + changeSetID + "&df=" + App.getDeviceFeatures().getMask()
				+ "&format=&devType=&os=&sct=" + supportedContentTypes;
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		if (!isOffline()) {
			try {

				Utils.disableThreadPolicy();

				// Sandbox values are re-read from App on each call; with no service url yet, the
				// sandbox screen is started in a new task and the resource url is used for this
				// request.
				if (App.isSandboxApp) {
					this.serviceUrl = App.serviceURL;
					this.appDatasource = App.datasource;
					this.changeSetID = App.changeSetID;
					this.supportedContentTypes = App.supportedContentTypes;
					this.appKey = App.appKey;
					if (this.serviceUrl == null) {
						Intent showCategoryIntent = new Intent(context, SandboxActivity.class);
						App.isSandboxLoaded = true;
						showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(showCategoryIntent);
						this.serviceUrl = context.getString(R.string.service_url);
					}
				}

				// Extended with passkeys and location, then sent through URLConnection on the
				// calling thread rather than through Volley; exceptions other than host lookup
				// failures reach the caller.
				String requestString = extendRequest(serviceUrl + relativeURL);
				URLConnection urlCon = new URL(requestString).openConnection();
				urlCon.setRequestProperty("User-Agent", App.getUserAgent());
				urlCon.setRequestProperty("x-bally-useragent", App.getUserAgent());
				InputStream serviceStream = urlCon.getInputStream();

				Document doc = dataLoader.loadXmlResourceContent(serviceStream);
				String sessionId = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
				serviceStream.close();
				networkUnreachable = false;

				// Persisting the id means every later call returns it straight from preferences.
				prefs.edit().putString("session_id", sessionId).commit();
				return sessionId;
			} catch (UnknownHostException e) {
				Log.d(TAG, "network unreachable");
				lastOfflineTime = new Date();
				networkUnreachable = true;
			}
		}
		return null;
	}

	/**
	 * Loads the application configuration and passes it to the callback.
	 * @param applicationConfigurationReloadedCallback
	 *            - call back which will be called as soon as content will be retrieved.
	 * @param forceLoad
	 *            - if set, the configuration is delivered once, after the load has finished.
	 * @throws Exception
	 */

	public void getApplicationConfiguration(String sessionId, final XmlResourceLoadedCallback<ApplicationConfiguration> applicationConfigurationReloadedCallback,
			final boolean forceLoad) throws Exception {
		// The hash comes from getSessionId(App.instanceId), which returns the stored session id
		// when there is one, rather than from the sessionId argument.
		String relativeURL = "App/Config?hash=" + getSessionId(App.instanceId) + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		final String requestString = extendRequest(serviceUrl + relativeURL);
		Log.d(TAG, "request string " + requestString);
		// Without forceLoad each delivery is parsed and reported at once, so the callback can run
		// for the cached copy and again for the fresh one. With forceLoad the callback keeps only
		// the latest stream and parses it in finish, giving one report built from the newest data
		// loadData obtained.
		loadData(requestString, new DataLoadCallback() {

			InputStream data;
			boolean newlyLoaded;

			private Date lmDate;

			boolean isFromPreBundle;

			@Override
			public void onLoad(InputStream data, File cachedFile, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
				// Closes a stream held from an earlier delivery before keeping the newer one, so
				// at most one stream stays open.
				if (forceLoad) {
					if (this.data != null) {
						Utils.safeClose(this.data);
					}
					this.data = data;
					this.lmDate = lastModified;
					this.newlyLoaded = newlyLoaded;
					this.isFromPreBundle = isFromPreBundle;
				} else {
					try {
						getAC(data, lastModified, newlyLoaded, isFromPreBundle);
					} finally {
						Utils.safeClose(data);
					}
				}

			}

			// Reuses the '.parsed' object when it is fresh enough, otherwise parses the stream; a
			// newly loaded copy is also re-parsed when the stored object's own last-modified date
			// is before the delivery time.
			private void getAC(InputStream data, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
				ApplicationConfiguration result = null;
				try {
					result = getParsedObject(requestString, data, lastModified);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result == null || (newlyLoaded && result.getLastModifiedDate().before(lastModified))) {
					result = parseDocument(requestString, data, ApplicationConfiguration.FACTORY);
				}

				// In cache-only mode the previously saved configuration replaces the received one,
				// flagged cache-only and saved again; if none was saved, the received one is used.
				// Otherwise the received configuration becomes appConfig and is saved.
				if (result.isForceCacheOnlyMode()) {
					appConfig = (ApplicationConfiguration) loadObjectFromFile("appConfig");

					if (appConfig != null) {
						appConfig.setForceCacheOnlyMode(true);
						saveObjectInFile(appConfig, "appConfig");
						result = appConfig;
					}
				} else {
					appConfig = result;
					saveObjectInFile(appConfig, "appConfig");
				}
				// Registers for push only when a GCM id exists, the configuration enables push, no
				// earlier registration is recorded in preferences and an instance id is known. The
				// work runs on its own thread and sets the flag after ServerUtilities.register
				// returns, which stops later registrations.
				if (!GCMRegistrar.getRegistrationId(context).equals("") && result.isPushEnabled() && !prefs.getBoolean("isPushEnabled", false)
						&& App.instanceId != null) {
					new Thread() {
						public void run() {
							ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context), App.instanceId);
							prefs.edit().putBoolean("isPushEnabled", true).commit();
						};
					}.start();
				}
				// On tablets appConfig is set to the delivered result in every mode.
				if (App.getDeviceFeatures().isTablet()) {
					appConfig = result;
				}
				applicationConfigurationReloadedCallback.xmlResourceLoaded(result);
			}

			@Override
			public void inaccessible() {
				// Reports null when neither the cache nor the service produced data.
				applicationConfigurationReloadedCallback.xmlResourceLoaded(null);
			}

			@Override
			public void finish() {
				// Only here, after loadData has finished both stages, is a forceLoad delivery
				// parsed; errors are logged and not passed to the callback.
				if (forceLoad) {
					try {
						getAC(data, lmDate, newlyLoaded, isFromPreBundle);
					} catch (Exception e) {
						Log.e(TAG, "finish", e);
					} finally {
						Utils.safeClose(data);
					}
				}
			}
		}, forceLoad, null);
	}

	/**
	 * Serializes obj into an app-private file, replacing its earlier contents, and syncs it to
	 * disk. Failures, including a non-serializable object, are only logged, so callers cannot tell
	 * whether the write happened.
	 */
	private void saveObjectInFile(Object obj, String fileName) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			try {
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(new BufferedOutputStream(fos, 10240));
				oos.writeObject(obj);
				oos.flush();
				fos.getFD().sync();
			} catch (Exception ex) {
				Log.e(TAG, "saveCategoryContentList", ex);
			}
		} finally {
			Utils.safeClose(oos);
			Utils.safeClose(fos);
		}
	}

	/**
	 * Returns the deserialized object, or null when the file is missing or cannot be read; reads
	 * are serialized on this instance.
	 */
	public synchronized Object loadObjectFromFile(String fileName) {
		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file), 10240));
				return ois.readUnshared();
			} catch (Exception ex) {
				Log.e(TAG, "loadNotificationsCategoryContentList", ex);
			} finally {
				Utils.safeClose(ois);
			}
		}
		return null;
	}

	/**
	 * Loads category content list for specific category key.
	 * @throws Exception
	 */
	public void getCategoryContentList(final ApplicationConfiguration ac, String sessionId, String categoryKey, final boolean ignoreOld,
			final String specificPk, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
		// Runs only with a session or while offline, when a cached copy can still be served;
		// otherwise the callback is never called.
		if (sessionId != null || isOffline()) {
			loadCategoryContentList(ac, sessionId, categoryKey, ignoreOld, specificPk, new XmlResourceLoadedCallback<CategoryContentList>() {
				@Override
				public void xmlResourceLoaded(CategoryContentList resource) {
					if (resource != null) {
						// For a notification category matching the key that already has a stored
						// list, new items are merged into the stored list, which is saved, flagged
						// as a notification and returned in place of the received one.
						for (TabConfiguration tabConfiguration : ac.getTabs()) {
							for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
								if (cc.isNotificationGroup() && cc.getKey().equals(categoryKey)) {
									CategoryContentList res = loadOldCategoryContentList(cc.getKey());
									if (res != null) {
										merge(res, resource);
										saveCategoryContentList(cc.getKey(), res);
										res.setNotification(true);
										categoryContentListLoadCallback.xmlResourceLoaded(res);
										return;
									}
								}
							}
						}
						// Lists not flagged as notifications have every header marked viewed.
						if (!resource.isNotification()) {
							for (CategoryContent content : resource.getCategoryContent()) {
								for (ContentHeader ch : content.getHeaders()) {
									ch.setViewed(true);
								}
							}
						}
						categoryContentListLoadCallback.xmlResourceLoaded(resource);
					} else {
						categoryContentListLoadCallback.xmlResourceLoaded(null);
					}
				}
			});
		}

	}

	/**
	 * Loads the list without configuration or passkey filter and saves each non-null result to the
	 * notification file before passing it on, so a cached and a fresh delivery are saved in turn.
	 */
	public void getNotificationsCategoryContentList(String sessionId, final String categoryKey, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback)
			throws Exception {
		if (sessionId != null || isOffline()) {
			loadCategoryContentList(null, sessionId, categoryKey, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
				@Override
				public void xmlResourceLoaded(CategoryContentList resource) {
					if (resource != null) {
						saveNotificationsCategoryContentList(resource);
						categoryContentListLoadCallback.xmlResourceLoaded(resource);
					} else {
						categoryContentListLoadCallback.xmlResourceLoaded(null);
					}
				}
			});
		}

	}

	/**
	 * Merges ccl into oldData in place and reports whether oldData changed. Contents are matched
	 * by name: for a match, headers already expired are dropped from the old list and new
	 * unexpired headers with unseen cids go to the front, dated now. Unmatched new contents are
	 * appended with their expired headers removed, and contents left without headers are removed.
	 * Old 'News' [a expired, b] with new 'News' [b, c] gives 'News' [c, b] and true.
	 */
	public boolean merge(CategoryContentList oldData, CategoryContentList ccl) {
		Date currentDate = new Date();
		boolean changed = false;

		for (int i = 0; i < oldData.getCategoryContent().size(); i++) {
			CategoryContent oldContent = oldData.getCategoryContent().get(i);
			for (CategoryContent newContent : ccl.getCategoryContent()) {
				if (!oldContent.getName().equals(newContent.getName())) {
					continue;
				}
				// Headers with a known cid but different contents take the viewed flag of their
				// old copy and count as a change.
				changed |= checkAndMergeChanges(oldContent.getHeaders(), newContent.getHeaders());

				HashSet<String> keys = new HashSet<String>();
				Iterator<ContentHeader> iterator = oldContent.getHeaders().iterator();
				while (iterator.hasNext()) {
					ContentHeader ch = iterator.next();
					if (ch.getExpirationDate().before(currentDate)) {
						iterator.remove();
						changed = true;
					} else {
						keys.add(ch.getCid());
					}
				}

				for (ContentHeader ch : newContent.getHeaders()) {
					if (!keys.contains(ch.getCid()) && ch.getExpirationDate().after(currentDate)) {
						ch.setDate(new Date());
						oldContent.getHeaders().add(0, ch);
						changed = true;
					}
				}
				// A name is merged only with the first new content of that name.
				break;
			}
		}

		// Labelled loop that skips new contents whose name already exists in oldData.
		nextNew: for (CategoryContent newContent : ccl.getCategoryContent()) {
			for (CategoryContent oldContent : oldData.getCategoryContent()) {
				if (oldContent.getName().equals(newContent.getName())) {
					continue nextNew;
				}
			}
			oldData.getCategoryContent().add(newContent);
			Iterator<ContentHeader> iterator = newContent.getHeaders().iterator();
			while (iterator.hasNext()) {
				ContentHeader ch = iterator.next();
				if (ch.getExpirationDate().before(currentDate)) {
					iterator.remove();
				}
			}
			changed = true;
		}

		// Runs after both passes, so contents emptied by expiry, and new contents holding only
		// expired headers, are dropped.
		Iterator<CategoryContent> iterator = oldData.getCategoryContent().iterator();
		while (iterator.hasNext()) {
			CategoryContent cc = iterator.next();
			if (cc.getHeaders().isEmpty()) {
				iterator.remove();
			}
		}

		return changed;
	}

	/**
	 * Matches headers by cid; each new header whose old counterpart is not deepEquals gets the old
	 * viewed flag, and the result is true if any did.
	 */
	private boolean checkAndMergeChanges(ArrayList<ContentHeader> oldData, ArrayList<ContentHeader> newData) {
		boolean changed = false;
		for (int i = 0; i < newData.size(); i++) {
			ContentHeader newHeader = newData.get(i);
			for (ContentHeader oldHeader : oldData) {
				if (newHeader.getCid().equals(oldHeader.getCid()) && !newHeader.deepEquals(oldHeader)) {
					newHeader.setViewed(oldHeader.isViewed());
					changed = true;
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * Looks only in the in-memory App.ccHashMap under 'NotificationCategory_' plus key plus
	 * '.stored', never on disk.
	 */
	public synchronized CategoryContentList loadOldCategoryContentList(String categoryKey) {
		return App.ccHashMap.get("NotificationCategory_" + categoryKey + ".stored");
	}

	/**
	 * Reads the single notification list file written by saveNotificationsCategoryContentList;
	 * null when it is absent or unreadable.
	 */
	public synchronized CategoryContentList loadNotificationsCategoryContentList() {
		File notificationCategoryFile = context.getFileStreamPath("LocalNotificationCategory.stored");
		if (notificationCategoryFile.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(notificationCategoryFile), 10240));
				return (CategoryContentList) ois.readUnshared();
			} catch (Exception ex) {
				Log.e(TAG, "loadNotificationsCategoryContentList", ex);
			} finally {
				Utils.safeClose(ois);
			}
		}
		return null;
	}

	/**
	 * Before replacing the stored entry, headers in ccl take the viewed flag from any stored
	 * header with the same title, so a title viewed once stays viewed. Exceptions are swallowed;
	 * one thrown after the removal leaves the key without an entry.
	 */
	public synchronized void saveCategoryContentList(String categoryKey, CategoryContentList ccl) {
		try {
			CategoryContentList existingCCList = App.ccHashMap.get("NotificationCategory_" + categoryKey + ".stored");
			if (existingCCList != null) {
				for (CategoryContent cc : ccl.getCategoryContent()) {
					for (ContentHeader ch : cc.getHeaders()) {
						for (CategoryContent ecc : existingCCList.getCategoryContent()) {
							for (ContentHeader ech : ecc.getHeaders()) {
								if (ch.getTitle().equals(ech.getTitle())) {
									if (ech.isViewed()) {
										ch.setViewed(true);
									}
								}
							}
						}
					}
				}
				App.ccHashMap.remove("NotificationCategory_" + categoryKey + ".stored");
			}
			App.ccHashMap.put("NotificationCategory_" + categoryKey + ".stored", ccl.deepCopy());
		} catch (Exception ignore) {
		}

	}

	@SuppressWarnings("PMD.CloseResource")
	public synchronized void saveNotificationsCategoryContentList(CategoryContentList ccl) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			try {
				fos = context.openFileOutput("LocalNotificationCategory.stored", Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(new BufferedOutputStream(fos, 10240));
				oos.writeObject(ccl);
				oos.flush();
				fos.getFD().sync();
			} catch (Exception ex) {
				Log.e(TAG, "saveNotificationsCategoryContentList", ex);
			}
		} finally {
			Utils.safeClose(oos);
			Utils.safeClose(fos);
		}
	}

	/**
	 * Loads category content list for specific category key.
	 * @throws Exception
	 */
	public void loadCategoryContentList(final ApplicationConfiguration ac, String sessionId, String categoryKey, final boolean ignoreOld,
			final String specificPk, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
		if (sessionId != null || isOffline()) {

			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				appDatasource = App.datasource;
				changeSetID = App.changeSetID;
				supportedContentTypes = App.supportedContentTypes;
				appKey = App.appKey;
			}

			String relativeURL;
			// Without a specific passkey only the hash is sent; with one, the passkey, the device
			// mask and empty pivotDate, px and format parameters are added.
			if (specificPk == null) {
				relativeURL = "ContentList/" + categoryKey + "?hash=" + sessionId;
			} else {
				relativeURL = "ContentList/" + categoryKey + "?hash=" + sessionId + "&pk=" + specificPk + "&pivotDate=&df=" + App.getDeviceFeatures().getMask()
						+ "&px=&format=";
			}
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			// extendRequest appends the current passkeys too, so with specificPk the url carries
			// two pk parameters.
			final String requestString = extendRequest(serviceUrl + relativeURL);

			String gaView = null;
			if (ac != null) {
				// Finds the tab and category titles for the key; they stay in the static tabName
				// and groupName and form the view '/tab/category' that loadData reports when a
				// tracker exists.
				tabLoop: for (TabConfiguration tc : ac.getTabs()) {
					for (CategoryConfiguration cc : tc.getCategories()) {
						if (categoryKey.equals(cc.getKey())) {
							tabName = tc.getTitle();
							groupName = cc.getTitle();
							break tabLoop;
						}
					}
				}

				if (App.mGaTracker != null) {
					gaView = "/" + tabName + "/" + groupName;
				}
			}

			loadData(requestString, new DataLoadCallback() {

				@Override
				public void onLoad(InputStream data, File f, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
					try {
						// ignoreOld skips the cached delivery so only a fresh response reaches the
						// callback; the stream is still closed by the finally block.
						if (ignoreOld && !newlyLoaded) {
							return;
						}
						CategoryContentList result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						} catch (Exception e) {
						}
						if (result == null) {
							result = parseDocument(requestString, data, CategoryContentList.FACTORY);
						}
						categoryContentListLoadCallback.xmlResourceLoaded(result);
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, gaView);

		}

	}

	public void search(String sessionId, final String request, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback)
			throws Exception {
		if (sessionId != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				appDatasource = App.datasource;
				changeSetID = App.changeSetID;
				supportedContentTypes = App.supportedContentTypes;
				appKey = App.appKey;
			}

			// The query is encoded with Uri.encode, and the response goes through loadData, so it
			// is cached per url like any list.
			String relativeURL = "Search/Content?search=" + Uri.encode(request) + "&hash=" + sessionId;
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);

			loadData(requestString, new DataLoadCallback() {

				@Override
				public void onLoad(InputStream data, File f, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
					try {
						CategoryContentList result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						} catch (Exception e) {
						}
						if (result != null) {
							categoryContentListLoadCallback.xmlResourceLoaded(result);
						} else {
							result = parseDocument(requestString, data, CategoryContentList.FACTORY);
							categoryContentListLoadCallback.xmlResourceLoaded(result);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, null);
		}

	}

	/**
	 * Returns the stored parsed object for the request if it is not older than lastModifiedDate, otherwise null.
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	<T> T getParsedObject(String requestString, InputStream data, Date lastModifiedDate) throws Exception {
		// Looks for the serialized object that parseDocument stored for this url and returns it
		// when its file time is not before lastModifiedDate; equal times count as fresh. Stored at
		// 2000 ms with data dated 1000 ms gives the stored object; data dated 3000 ms gives null.
		// Read errors are printed and give null, and a type mismatch shows only where the caller
		// assigns the result.
		String parsedFileName = Utils.urlToFileName(requestString) + ".parsed";
		File parsedFile = context.getFileStreamPath(parsedFileName);
		if (parsedFile.exists() && !new Date(parsedFile.lastModified()).before(lastModifiedDate)) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(parsedFile), 10240));
				T result = (T) ois.readObject();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Utils.safeClose(ois);
			}
		}
		return null;
	}

	@SuppressWarnings("resource")
	<T> T getCachedObject(String requestString, InputStream data) throws Exception {
		String parsedFileName = Utils.urlToFileName(requestString) + ".parsed";
		File parsedFile = context.getFileStreamPath(parsedFileName);
		if (parsedFile.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(parsedFile), 10240));
				T result = (T) ois.readObject();
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Utils.safeClose(ois);
			}
		}
		return null;
	}

	/**
	 * Parses the document with the given factory and stores the parsed object in a ".parsed" file for the request.
	 * @return the parsed object.
	 * @throws Exception
	 *             WebServiceException if the service returned an error code.
	 */
	@SuppressWarnings({ "resource", "PMD.CloseResource" })
	synchronized <T> T parseDocument(String requestString, InputStream data, TransferrableObjectFactory<T> factory) throws Exception {
		// Parses the XML stream into a map; an 'ErrorCode' key becomes a WebServiceException
		// before anything is stored. Otherwise the factory builds the object, which is serialized
		// to the url's '.parsed' file so getParsedObject can reuse it. Synchronized, so two loads
		// on this instance do not write a file at once.
		String objectFileName = Utils.urlToFileName(requestString) + ".parsed";

		HashMap<String, ?> docElement = dataLoader.parse(data);
		if (docElement.containsKey("ErrorCode")) {
			throw new WebServiceException(docElement);
		}

		T res = factory.createObject(docElement);

		docElement.clear();
		FileOutputStream fos = context.openFileOutput(objectFileName, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos, 10240));
		oos.writeObject(res);
		oos.flush();
		Utils.safeClose(oos);
		Utils.safeClose(fos);

		return res;
	}

	/**
	 * Loads an instance of Content Item and passes it to the callback.
	 * <p>
	 * 
	 * @param contentItemReloadedCallback
	 *            - call back which will be notified as soon as service call is
	 *            done.
	 */
	public void getContentItem(String sessionId, final String ciId, final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback)
			throws Exception {
		if (sessionId != null || isOffline()) {
			// The url names the item and carries the session hash and device mask; extendRequest
			// then adds passkeys and location.
			final String relativeURL = "Content/" + ciId + "?hash=" + sessionId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);

			loadData(requestString, new DataLoadCallback() {

				@Override
				public void onLoad(InputStream data, File f, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
					try {
						ContentItem result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						} catch (Exception e) {
						}
						try {
							// A reused parsed object is delivered without analytics; only a fresh
							// parse reports a view '/tab/category/title' to each configured
							// tracker, after the passkey dimension is set.
							if (result != null) {
								contentItemReloadedCallback.xmlResourceLoaded(result);
							} else {
								result = parseDocument(requestString, data, ContentItem.FACTORY);
								if (App.mGaTracker != null) {
									trackPasskeys(App.mGaTracker);

									App.mGaTracker.sendView("/" + tabName + "/" + groupName + "/" + result.getContentHeader().getTitle());
								}
								if (App.mBallyGaTracker != null) {
									trackPasskeys(App.mBallyGaTracker);

									App.mBallyGaTracker.sendView("/" + tabName + "/" + groupName + "/" + result.getContentHeader().getTitle());
								}
								contentItemReloadedCallback.xmlResourceLoaded(result);
							}
						} catch (Exception e) {
							Log.e(TAG, "error on loading content item id=" + ciId, e);
							contentItemReloadedCallback.xmlResourceLoaded(null);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					contentItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, null);
		}
	}

	/**
	 * Loads an instance of Content Item and notifies the callback only when it had to be parsed anew.
	 * <p>
	 * @param contentItemReloadedCallback
	 * @throws Exception
	 */

	public void getContentItemFromServerOnly(String sessionId, final String ciId,
			final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback) throws Exception {
		if (sessionId != null || isOffline()) {
			final String relativeURL = "Content/" + ciId + "?hash=" + sessionId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);

			loadData(requestString, new DataLoadCallback() {

				@Override
				public void onLoad(InputStream data, File f, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
					try {
						ContentItem result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						} catch (Exception e) {
						}
						// A fresh stored object means nothing new, so the callback is skipped; it
						// hears only about items that had to be parsed.
						if (result != null) {
							return;
						}
						try {
							result = parseDocument(requestString, data, ContentItem.FACTORY);
							if (App.mGaTracker != null) {
								trackPasskeys(App.mGaTracker);

								App.mGaTracker.sendView("/" + tabName + "/" + groupName + "/" + result.getContentHeader().getTitle());
							}
							if (App.mBallyGaTracker != null) {
								trackPasskeys(App.mBallyGaTracker);

								App.mBallyGaTracker.sendView("/" + tabName + "/" + groupName + "/" + result.getContentHeader().getTitle());
							}

							contentItemReloadedCallback.xmlResourceLoaded(result);
						} catch (Exception e) {
							Log.e(TAG, "error on loading content item id=" + ciId, e);
							contentItemReloadedCallback.xmlResourceLoaded(null);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					contentItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, null);
		}
	}

	/**
	 * Reload an instance of Map Item.
	 * <p>
	 * @param mapItemReloadedCallback
	 * @throws Exception
	 */

	public void getMapItem(String sessionId, final String miId, final XmlResourceLoadedCallback<MapItem> mapItemReloadedCallback) throws Exception {
		if (sessionId != null || isOffline()) {
			if (App.isSandboxApp) {
				this.serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			final String relativeURL = "Map/" + miId + "?hash=" + sessionId + "&df=" + App.getDeviceFeatures().getMask() + "&px=&format=";
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);
			// gaView stays null, so loadData reports no view for maps.
			String gaView = null;

			loadData(requestString, new DataLoadCallback() {

				@Override
				public void onLoad(InputStream data, File f, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
					try {
						MapItem result = null;
						try {
							result = getParsedObject(requestString, data, lastModified);
						} catch (Exception e) {
						}
						if (result != null) {
							mapItemReloadedCallback.xmlResourceLoaded(result);
						} else {
							result = parseDocument(requestString, data, MapItem.FACTORY);
							mapItemReloadedCallback.xmlResourceLoaded(result);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					mapItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {

				}
			}, false, gaView);
		}
	}

	/**
	 * Sends a rating on the calling thread with a new HTTP client, first reporting a
	 * 'Content'/'Rate' event with the rating as value to each tracker. Null or empty content ids
	 * send nothing; an IOException starts an offline window.
	 */
	public void rate(String sessionId, String contentId, Integer rate) throws Exception {
		if ((sessionId != null || isOffline())) {
			if (App.isSandboxApp) {
				this.serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			if (contentId != null && !contentId.equals("")) {
				final String relativeURL = "Content/" + contentId + "/AddRating/" + rate + "?hash=" + sessionId;
				if (isOffline()) {
					saveOfflineStats(relativeURL);
				}
				String requestString = extendRequest(serviceUrl + relativeURL);

				String event = "Content";
				if (App.mGaTracker != null) {
					// The rating goes through a string to become the event's long value; 4 becomes
					// 4L.
					App.mGaTracker.sendEvent(event, "Rate", contentId, Long.parseLong("" + rate));
				}
				if (App.mBallyGaTracker != null) {
					App.mBallyGaTracker.sendEvent(event, "Rate", contentId, Long.parseLong("" + rate));
				}
				try {
					HttpGet request = new HttpGet(requestString);
					request.setHeader("User-Agent", App.getUserAgent());
					request.setHeader("x-bally-useragent", App.getUserAgent());
					request.setHeader("Accept-Language", Locale.getDefault().getLanguage());
					getHttpClient().execute(request, new BasicHttpContext());
				} catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no session and the network is up, null while offline,
	 * and otherwise posts inputURL as the body and returns the first 'string' element of the
	 * reply. A null inputURL posts an empty body. Runs on the calling thread.
	 */
	public String getShortURL(String inputURL, String sessionId) throws Exception {
		if (sessionId == null && !isOffline())
			return "";
		if (isOffline()) {
			return null;
		}
		try {
			final String requestString = serviceUrl + "Short/Url?hash=" + sessionId;
			URL mUrl = new URL(requestString);
			HttpURLConnection urlConn = (HttpURLConnection) mUrl.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setConnectTimeout(15 * 1000);
			urlConn.setReadTimeout(15 * 1000);
			urlConn.setDoOutput(true);
			if (inputURL != null) {
				urlConn.getOutputStream().write(inputURL.getBytes("UTF8"), 0, inputURL.getBytes("UTF8").length);
			}
			InputStream serviceStream = urlConn.getInputStream();
			Document doc = dataLoader.loadXmlResourceContent(serviceStream);
			String shortURLString = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
			serviceStream.close();
			networkUnreachable = false;
			return shortURLString;
		} catch (UnknownHostException e) {
			Log.d(TAG, "network unreachable");
			lastOfflineTime = new Date();
			networkUnreachable = true;
		}
		return null;
	}

	/**
	 * Records an action for content and group; null ids are sent as empty values and dfmpRequest
	 * is url-encoded with the platform default charset. The GET runs on a new thread, so the
	 * caller neither waits nor sees failures; an IOException starts an offline window.
	 */
	public void notifyDfmp(String sessionId, String contentId, String groupId, String dfmpRequest) {
		if ((sessionId != null || isOffline())) {
			if (App.isSandboxApp) {
				this.serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			final String relativeURL = "Content/AddAction?hash=" + sessionId + "&cid=" + (contentId == null ? "" : contentId) + "&gid=" + (groupId == null ? ""
					: groupId) + "&dfmp=" + URLEncoder.encode(dfmpRequest) + "&df=" + App.getDeviceFeatures().getMask() + "&px=";
			if (isOffline()) {
				saveOfflineStats(relativeURL);
			}
			final String requestString = extendRequest(serviceUrl + relativeURL);

			new Thread() {
				@Override
				public void run() {
					try {
						HttpGet request = new HttpGet(requestString);
						request.setHeader("User-Agent", App.getUserAgent());
						request.setHeader("x-bally-useragent", App.getUserAgent());
						request.setHeader("Accept-Language", Locale.getDefault().getLanguage());
						getHttpClient().execute(request, new BasicHttpContext());
					} catch (IOException e) {
						Log.d(TAG, "network unreachable");
						lastOfflineTime = new Date();
						networkUnreachable = true;
					}
				}
			}.start();
		}
	}

	/**
	 * Registers the device id for push under the instance id on a new thread. There is no offline
	 * gate: while offline the request is recorded for stats and still sent.
	 */
	public void registerPush(String instanceId) {
		if (App.isSandboxApp) {
			this.serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}

		final String relativeURL = "Push/Register?i=" + instanceId + "&devType=Android&devID=" + App.deviceId + "&tags=";
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		final String requestString = extendRequest(serviceUrl + relativeURL);

		new Thread() {
			@Override
			public void run() {
				try {
					HttpGet request = new HttpGet(requestString);
					request.setHeader("User-Agent", App.getUserAgent());
					request.setHeader("x-bally-useragent", App.getUserAgent());
					request.setHeader("Accept-Language", Locale.getDefault().getLanguage());
					getHttpClient().execute(request, new BasicHttpContext());
				} catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			}
		}.start();

	}

	/**
	 * params is appended as raw query text, so 'tags=a,b' gives 'Push/ChangeTags?i=ID&tags=a,b'
	 * and the caller must encode it. Sent on a new thread, as registerPush is.
	 */
	public void sendPushTags(String params, String instanceId) {
		if (App.isSandboxApp) {
			this.serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}

		final String relativeURL = "Push/ChangeTags?i=" + instanceId + "&" + params;
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		final String requestString = extendRequest(serviceUrl + relativeURL);

		new Thread() {
			@Override
			public void run() {
				try {
					HttpGet request = new HttpGet(requestString);
					request.setHeader("User-Agent", App.getUserAgent());
					request.setHeader("x-bally-useragent", App.getUserAgent());
					request.setHeader("Accept-Language", Locale.getDefault().getLanguage());
					getHttpClient().execute(request, new BasicHttpContext());
				} catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			}
		}.start();
	}

	/**
	 * Creates a new client for every request, so no connections are shared between calls.
	 */
	public HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * Starts a thread that downloads the data if needed and calls the callback upon download. The callback will receive an {@link InputStream}
	 * containing the data after the download or load from a cache if it was loaded before.
	 * @param dataUrl
	 *            resource of the url
	 * @param callback
	 *            instance receiving the data after the load is complete
	 * @throws Exception
	 */
	public void loadData(final String dataUrl, final DataLoadCallback callback, final boolean forceLoad, final String gaView) throws Exception {
		if (dataUrl == null || dataUrl.length() == 0) {
			throw new IllegalArgumentException("empty url - programm error");
		}
		// All work runs on this new thread, and every callback method is called on it, never on
		// the caller's thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				boolean resourceInaccessible = true;

				// The view is reported once per load, before any data, with the passkey dimension
				// set first.
				if (gaView != null && (App.mGaTracker != null)) {
					// tracking passkeys which were used for this content
					trackPasskeys(App.mGaTracker);
					App.mGaTracker.sendView(gaView);

				}

				if (gaView != null && (App.mBallyGaTracker != null)) {
					// tracking passkeys which were used for this content
					trackPasskeys(App.mBallyGaTracker);

					App.mBallyGaTracker.sendView(gaView);
				}

				String filePath;
				// Service urls map to a cache path through Utils; any other url becomes a path by
				// replacing each '?' and '&' with '_', so 'a?b&c' becomes 'a_b_c'.
				if (dataUrl.startsWith(serviceUrl)) {
					filePath = Utils.convertUrlToFilePath(dataUrl);
				} else {
					filePath = dataUrl.replaceAll("[\\?\\&]", "_");
				}
				File file = Utils.getResourceFile(context, filePath);
				ClosableBufferedInputStream fileInputStream = null;
				try {
					// A cached or bundled copy is delivered first, flagged as not newly loaded and
					// as pre-bundled, with the file's time as its last-modified date.
					if (file != null && file.exists()) {
						fileInputStream = new ClosableBufferedInputStream(openFileForReading(filePath));
						callback.onLoad(fileInputStream, Utils.getResourceFile(context, filePath), new Date(file.lastModified()), false, true);
						resourceInaccessible = false;
					} else if (dataUrl.startsWith(serviceUrl)) {
						// If no file exists for the exact url, a path without the passkey part is
						// tried, unless it is the same path.
						String anotherFilePathToTry = Utils.convertUrlToFilePathWithoutPk(dataUrl);
						if (anotherFilePathToTry.equals(filePath)) {
							// no point to try this again
						} else {
							filePath = anotherFilePathToTry;
							file = Utils.getResourceFile(context, filePath);
							if (file != null && file.exists()) {
								fileInputStream = new ClosableBufferedInputStream(openFileForReading(filePath));
								callback.onLoad(fileInputStream, Utils.getResourceFile(context, filePath), new Date(file.lastModified()), false, true);
								resourceInaccessible = false;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "unable to use precached file " + dataUrl, e);
				}

				// The network is tried when online, and always for the configuration request, so a
				// config refresh is attempted even inside an offline window.
				if (!isOffline() || dataUrl.toLowerCase().contains("app/config")) {
					try {
						// After a cached delivery, waits half a second before the network request
						// unless forceLoad is set.
						if (!resourceInaccessible && !forceLoad) {
							Thread.sleep(500);
						}
						Long l = resourceLastLoadTimes.get(dataUrl);
						Long rt = null;
						// A url with no recorded load time is always requested.
						if (l == null || (System.currentTimeMillis() - rt) >= 30 * 1000) {
							final String requestString = dataUrl;
							InputStream serviceStream = runInputStreamRequest(Request.Method.GET, requestString, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError arg0) {

								}
							});
							// A failed or timed-out request leaves the cached file as it is.
							if (serviceStream == null) {
								// The thrown IOException falls into the generic handler below,
								// which starts an offline window.
								throw new IOException("no response for " + requestString);
							}

							if (file.exists()) {
								long lastModifiedTime = 0;
								if (System.currentTimeMillis() == lastModifiedTime) {
									ByteArrayBuffer tmpBuf = new ByteArrayBuffer(10240);
									InputStream oldIs = null;
									boolean save = false;
									try {
										oldIs = openFileForReading(filePath);
										if (!Utils.contentEquals(serviceStream, oldIs, tmpBuf)) {
											save = true;
										} else {
											save = false;
										}
									} catch (FileNotFoundException e) {
										Log.d(TAG, "files comparison exception", e);
									} finally {
										Utils.safeClose(serviceStream);
										Utils.safeClose(oldIs);
									}

									if (save) {
										if (!forceLoad) {
											// file exists and we need to
											// re-save it
											while (!fileInputStream.isClosed()) {
												Thread.sleep(100);
											}
										}
										FileOutputStream fileOutput = new FileOutputStream(file);
										ByteArrayInputStream bais = new ByteArrayInputStream(tmpBuf.toByteArray());
										Utils.copy(bais, fileOutput);
										bais.close();
										fileOutput.close();
										callback.onLoad(new FileInputStream(file), file, new Date(), true, false);
									}
								} else if (System.currentTimeMillis() > lastModifiedTime) {
									// Copies the response over the cache file and delivers a
									// stream on the new copy, flagged as newly loaded, dated now
									// and not pre-bundled.
									callback.onLoad(loadAndCacheData(filePath, serviceStream), Utils.getResourceFile(context, filePath), new Date(), true,
											false);
								}
							} else {
								// With no cached file yet, the response is cached and delivered
								// the same way.
								callback.onLoad(loadAndCacheData(filePath, serviceStream), Utils.getResourceFile(context, filePath), new Date(), true,
										false);
							}
							resourceInaccessible = false;
							networkUnreachable = false;
						}
					} catch (WebServiceException wse) {
						wse.printStackTrace();
						Log.d(TAG, "WebServiceException", wse);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.d(TAG, "network unreachable", ex);
						lastOfflineTime = new Date();
						networkUnreachable = true;
					}
				}
				// inaccessible is called only if neither the cache nor the service delivered data;
				// finish always comes last.
				if (resourceInaccessible) {
					callback.inaccessible();
				}
				callback.finish();

			}
		};
		t.start();
	}

	/**
	 * Copies an Apache HTTP response entity into the cache file, replacing it, and returns a
	 * 10240-byte buffered stream over the stored copy rather than the network stream.
	 */
	synchronized InputStream loadAndCacheData(String filePath, HttpResponse response) throws IOException, FileNotFoundException {
		InputStream serviceStream = new BufferedInputStream(response.getEntity().getContent());
		File f = Utils.getResourceFile(context, filePath);
		f.createNewFile();
		FileOutputStream fileOutput = new FileOutputStream(f);
		Utils.copy(serviceStream, fileOutput);
		serviceStream.close();
		fileOutput.close();
		return new BufferedInputStream(new FileInputStream(f), 10240);
	}

	/**
	 * A copy error reaches the caller and leaves no partial file. Both streams are closed.
	 */
	InputStream loadAndCacheData(String filePath, InputStream serviceStream) throws IOException, FileNotFoundException {
		// createNewFile does nothing when the file exists; the FileOutputStream then truncates it
		// before the copy.
		File f = Utils.getResourceFile(context, filePath);
		f.createNewFile();
		FileOutputStream fileOutput = new FileOutputStream(f);
		try {
			Utils.copy(serviceStream, fileOutput);
		} catch (IOException e) {
			Utils.safeClose(fileOutput);
			f.delete();
			throw e;
		} finally {
			serviceStream.close();
			fileOutput.close();
		}
		// Callers read from the stored file, so the bytes they see are the bytes that were cached.
		return new BufferedInputStream(new FileInputStream(f), 10240);
	}

	/**
	 * Resolves the path through Utils.getResourceFile, the same lookup loadData uses for its
	 * existence checks.
	 */
	FileInputStream openFileForReading(String filePath) throws FileNotFoundException {
		return new FileInputStream(Utils.getResourceFile(context, filePath));
	}

	/**
	 * Passkeys are url-encoded and joined by commas, the trailing comma is cut, and the separator
	 * is '&' when the url has a '?' past its first character. 'x?hash=s' with keys A and B and a
	 * location gives 'x?hash=s&pk=A,B&lat=..&lng=..'; with no keys and no location the url is
	 * unchanged.
	 */
	String extendRequest(String request) {
		StringBuilder req = new StringBuilder(request);
		List<Passkey> keys = PasskeysManager.getInstance().getAllPasskeys();
		if (!keys.isEmpty()) {
			req.append((req.indexOf("?") > 0) ? "&" : "?").append("pk=");
			for (Passkey passkey : keys) {
				req.append(URLEncoder.encode(passkey.getKey())).append(",");
			}
			req.setLength(req.length() - 1);
		}
		if (lastKnownLocation != null) {
			req.append((req.indexOf("?") > 0) ? "&lat=" : "?lat=").append(lastKnownLocation.getLatitude());
			req.append("&lng=").append(lastKnownLocation.getLongitude());
		}
		return req.toString();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Keeps the newest fix so requests built later by extendRequest carry it; nothing else
		// happens on an update.
		lastKnownLocation = location;
	}

	/**
	 * Posts the given location as a MERGE of a table entity to the configured user location url.
	 */
	public void trackUserLocation(Location location) {
		if (ApplicationConfiguration.isTrackUserLocation) {
			try {
				String requestString = ApplicationConfiguration.postUserLocURL;
				Map<String, String> params = new HashMap<String, String>();
				String partitionKey = "PARTITION_KEY_PLACEHOLDER";
				String rowKey = "ROW_KEY_PLACEHOLDER";
				params.put("Latitude", "" + location.getLatitude());
				params.put("Longitude", "" + location.getLongitude());
				params.put("PartitionKey", partitionKey);
				params.put("RowKey", rowKey);
				URL mUrl = new URL(requestString);
				HttpURLConnection urlConn = (HttpURLConnection) mUrl.openConnection();
				// The POST carries MERGE in this header as the operation to apply.
				urlConn.setRequestProperty("X-HTTP-METHOD", "MERGE");
				urlConn.setRequestMethod("POST");
				urlConn.setConnectTimeout(15 * 1000);
				urlConn.setReadTimeout(15 * 1000);
				urlConn.setDoOutput(true);

				// The body is an Atom entry whose properties hold latitude and longitude as
				// doubles plus the partition and row keys.
				String formattedString = new StringBuilder()
						.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://www.w3.org/2005/Atom\">  <title /> <updated></updated>  <author>    <name />  </author>  <id></id>  <content type=\"application/xml\">    <m:properties>     <d:Latitude m:type=\"Edm.Double\">")
						.append(location.getLatitude()).append("</d:Latitude>")
						.append("     <d:Longitude m:type=\"Edm.Double\">").append(location.getLongitude())
						.append("</d:Longitude>").append("     <d:PartitionKey>").append(partitionKey)
						.append("</d:PartitionKey>").append("     <d:RowKey>").append(rowKey).append("</d:RowKey>")
						.append("    </m:properties>").append("  </content>").append("</entry>").toString();

				urlConn.getOutputStream().write(formattedString.getBytes("UTF8"), 0, formattedString.getBytes("UTF8").length);
				InputStream serviceStream = urlConn.getInputStream();

				InputStreamReader is = new InputStreamReader(serviceStream);
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(is);
				String read = br.readLine();

				while (read != null) {
					sb.append(read);
					read = br.readLine();
				}
				// A 200 reply sets the same completion flag that sendOfflineStats sets.
				if (urlConn.getResponseCode() == 200) {
					BaseAppHelper.offlineStatsComplete = true;
				}
				serviceStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * Clear resource cache.
	 * <p>
	 * @param resourceName
	 *            - resource name
	 */
	public void clearResource(String resourceName) {
		// Removes the cached file for a service url and forgets its load time, so the next
		// loadData for it has no cached copy to deliver first.
		String filePath = Utils.convertUrlToFilePath(resourceName);
		// remove the cached resource file
		File file = Utils.getResourceFile(context, filePath);
		file.delete();
		// remove resource from the cached map.
		resourceLastLoadTimes.remove(resourceName);
	}

	/**
	 * Sets custom dimension 1 of the tracker to the comma-joined, url-encoded passkeys; with no
	 * passkeys the dimension is left as it was.
	 */
	private void trackPasskeys(Tracker tracker) {
		StringBuffer passkeys = new StringBuffer("");
		List<Passkey> keys = PasskeysManager.getInstance().getAllPasskeys();
		if (!keys.isEmpty()) {
			for (Passkey passkey : keys) {
				passkeys.append(URLEncoder.encode(passkey.getKey())).append(",");
			}
			passkeys.setLength(passkeys.length() - 1);
			tracker.setCustomDimension(1, passkeys.toString());
		}
	}

	/**
	 * Appends a record of the relative url, with the current time and zone offset, to the static
	 * array and rewrites the whole stats file; does nothing when offline stats are disabled. A
	 * date value reads '/Date(' then the epoch milliseconds, then an offset such as '+0530', then
	 * ')/'.
	 */
	private void saveOfflineStats(String relativeURL) {
		if (isOfflineStatsEnabled) {
			String offlineStatsArray = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);
			try {
				JSONObject object = new JSONObject();
				object.put("date", "/Date(" + (new Date().getTime()) + getCurrentTimezoneOffset() + ")/");
				object.put("req", relativeURL);
				statsJSONArray.add(object);
				saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Formats the device's current UTC offset as sign, two-digit hours and minutes without a
	 * colon. An offset of 19800000 ms gives hours 5 and minutes 330 % 60 = 30, so '+0530';
	 * -12600000 ms gives -3 and -210 % 60 = -30, made positive, so '-0330'. The offset at the
	 * current instant is used, so daylight saving is included.
	 */
	@SuppressLint("DefaultLocale")
	public static String getCurrentTimezoneOffset() {

		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

		return offset.replaceAll(":", "");
	}

	/**
	 * Returns two fixed beacon descriptions built in code rather than loaded from the service; a
	 * new list is built on every call.
	 */
	public ArrayList<BeaconInfo> getBeaconsInfo() {
		ArrayList<BeaconInfo> beaconsInfo = new ArrayList<BeaconInfo>();
		BeaconInfo beaconInfo = new BeaconInfo();
		beaconInfo.setUUID("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		beaconInfo.setMajor(59936);
		beaconInfo.setMinor(22446);
		beaconInfo.setName("Beacon 1");
		beaconInfo.setDescription("");
		beaconInfo.setType("");
		beaconInfo.setLatitude("0");
		beaconInfo.setLongitude("0");
		beaconInfo.setMapCoordinateX(216);
		beaconInfo.setMapCoordinateY(305);
		beaconInfo.setPopupViewEntryCID("You are close to beacon 1");
		beaconsInfo.add(beaconInfo);

		BeaconInfo beaconInfo1 = new BeaconInfo();
		beaconInfo1.setUUID("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		beaconInfo1.setMajor(32164);
		beaconInfo1.setMinor(58315);
		beaconInfo1.setName("Beacon 2");
		beaconInfo1.setDescription("");
		beaconInfo1.setType("");
		beaconInfo1.setLatitude("0");
		beaconInfo1.setLongitude("0");
		beaconInfo1.setMapCoordinateX(216);
		beaconInfo1.setMapCoordinateY(305);
		beaconInfo1.setPopupViewEntryCID("You are close to beacon 2");
		beaconsInfo.add(beaconInfo1);

		return beaconsInfo;
	}

	/**
	 * Variant that also sends the player's position and in/out status. 'In' blanks the exit date,
	 * 'Out' blanks the entry date, and any other status sends both dates as given. Nothing is sent
	 * while offline, and values are not encoded.
	 */
	public void monitorPlayerRegion(String playerId, String instanceId, String inRegionDate, String outRegionDate, String latitude, String longitude, String radius, String playerLatitude, String playerLongitude, String playerInOutStatus) throws Exception {
		if (playerInOutStatus.equals("In")) {
			outRegionDate = "";
		} else if (playerInOutStatus.equals("Out")) {
			inRegionDate = "";
		}
		String relativeURL = "Player/MonitorPlayerRegion/" + playerId + "?i=" + instanceId + "&devType=Android&playerInOutStatus=" + playerInOutStatus + "&regionId=&inRegionDate=" + inRegionDate
				+ "&outRegionDate=" + outRegionDate + "&latitude=" + latitude + "&longitude=" + longitude + "&radius=" + radius + "&playerLatitude=" + playerLatitude + "&playerLongitude=" + playerLongitude;
		if (!isOffline()) {
			try {
				String requestString = serviceUrl + relativeURL;
				URLConnection urlCon = new URL(requestString).openConnection();
				urlCon.setRequestProperty("User-Agent", App.getUserAgent());
				urlCon.setRequestProperty("x-bally-useragent", App.getUserAgent());
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();
				networkUnreachable = false;
			} catch (UnknownHostException e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Reports region events to a separate fixed host rather than serviceUrl, without passkeys,
	 * location or user-agent headers. The region description is 'lat,lng', the region id
	 * 'lat,lng,radius', and the timestamp is wrapped in single quotes, each url-encoded.
	 * IOExceptions are logged; other exceptions reach the caller.
	 */
	public void monitorPlayerRegionForEldorado(String instanceId,String events, String latitude, String longitude, String radius, String timeStamp) throws Exception {
		String requestString = "http://region-service.example:81/Service1.svc/UpdateInfo?&instanceID="+instanceId+"&deviceType=Android&events="+events+"&regionDesc="+java.net.URLEncoder.encode(latitude+","+longitude)+"&regionId="+java.net.URLEncoder.encode(latitude+","+longitude+","+radius)+"&timeStamp="+java.net.URLEncoder.encode("\'"+timeStamp+"\'");
		if (!isOffline()) {
			try {
				HttpGet request = new HttpGet(requestString);
				getHttpClient().execute(request);
			} catch (IOException e) {
				Log.d(TAG, "network unreachable");
				e.printStackTrace();
			}
		}

	}
	/**
	 * Always parses the delivered stream anew without consulting the '.parsed' cache, so the
	 * callback can run for the cached copy and again for a fresh one. forceLoad is set, so
	 * loadData skips its half-second wait, and the view '/IndoorGeofencing' is reported only when
	 * a tracker exists.
	 */
	public void fetchBeacons(String instanceId, String sessionId, final XmlResourceLoadedCallback<Beacons> beaconsReloadedCallback)
			throws Exception {
		final String relativeURL = "IndoorGeofencing/Configuration?i=" + instanceId + "&hash=" + sessionId;
		if (isOffline()) {
			saveOfflineStats(relativeURL);
		}
		final String requestString = extendRequest(serviceUrl + relativeURL);
		String gaView = null;
		if (App.mGaTracker != null) {
			gaView = "/IndoorGeofencing";
		}
		loadData(requestString, new DataLoadCallback() {

			@Override
			public void onLoad(InputStream data, File f, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
				try {
					Beacons result = parseDocument(requestString, data, Beacons.FACTORY);
					beaconsReloadedCallback.xmlResourceLoaded(result);
				} finally {
					Utils.safeClose(data);
				}
			}

			@Override
			public void inaccessible() {
				beaconsReloadedCallback.xmlResourceLoaded(null);
			}

			@Override
			public void finish() {

			}
		}, true, gaView);
	}

	/**
	 * Adds a request to the shared Volley queue and blocks the calling thread on its future for up
	 * to REQUEST_TIMEOUT seconds. Interruption, a failed request or a timeout is passed to
	 * errorListener wrapped in a VolleyError, and null is returned, so callers must treat null as
	 * no data.
	 */
	public InputStream runInputStreamRequest(int method, String url, Response.ErrorListener errorListener) {
		RequestFuture<InputStream> future = RequestFuture.newFuture();
		InputStreamRequest request = new InputStreamRequest(method, url, future, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("User-Agent", App.getUserAgent());
				params.put("x-bally-useragent", App.getUserAgent());
				params.put("Accept-Language", Locale.getDefault().getLanguage());
				return params;
			}
		};
		// The request goes through the shared Volley queue. The headers supplied above replace any
		// defaults for every call made through this method.
		MvlSingleton.getInstance(context).getRequestQueue().add(request);
		try {
			return future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			errorListener.onErrorResponse(new VolleyError(e));
		} catch (ExecutionException e) {
			errorListener.onErrorResponse(new VolleyError(e));
		} catch (TimeoutException e) {
			errorListener.onErrorResponse(new VolleyError(e));
		}
		return null;
	}
}
