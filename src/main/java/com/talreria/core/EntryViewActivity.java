/*
 * Shows one piece of content in a WebView. The content is either an item fetched by id and shown
 * as HTML, an image or a document, or a generated map page for a map item, or a plain URL passed
 * in the intent. onCreate configures the WebView and a client that strips redirect markers from
 * URLs, serves files from local storage when offline, and hands media, document and certain host
 * URLs to other apps or to openDocument. Once the resource manager delivers a content item,
 * initData renders it on the UI thread and builds the bookmark, rating and share toolbar, and
 * every click from that toolbar goes to onClick. When the intent asks for it, location fixes are
 * passed into the loaded page through a JavaScript call, but only after the page has finished
 * loading.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LocationListener so that onCreate can register the activity itself for location
 * updates and onDestroy can unregister it.
 */
public class EntryViewActivity extends SherlockBaseAppActivity implements LocationListener {

	private static final String TAG = "EntryViewActivity";
	/**
	 * File name suffixes matched with a case-sensitive endsWith against the last path segment of a
	 * tapped link. A match is opened by an external app through ACTION_VIEW instead of loading in
	 * the WebView, so "clip.MP4" does not match.
	 */
	public static final String[] IGNORED_URLS = new String[] { ".mp3", ".mp4", ".avi", ".wmv", ".mov" };
	/**
	 * Suffixes routed to openDocument with finishThisActivity false, so the user returns to the
	 * page after viewing the downloaded file.
	 */
	public static final String[] DOCUMENT_URLS = new String[] { ".pdf" };
	/**
	 * Compared with endsWith against the host in onPageStarted, so "m.youtube.com" also matches. A
	 * matching page is handed to ACTION_VIEW and this activity finishes.
	 */
	public static final String[] IGNORED_HOSTS = new String[] { "youtube.com" };

	/**
	 * Intent extra that is read only when ENTRY_ID_PARAM is absent. The URL is loaded directly
	 * with the language and user-agent headers.
	 */
	public static final String ENTRY_URL = "url";
	/**
	 * Intent extra holding the entry id. onCreate uses it to fetch the item, and onClick reads it
	 * again to know what to rate.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	public static final String SESSION_ID_PARAM = "sessionId";

	/**
	 * Boolean intent extra. When it is true together with an entry id, the id is fetched as a map
	 * item rather than a content item.
	 */
	public static final String IS_MAP = "isMap";

	/**
	 * Set from the resource callback and null until that callback runs. onClick reads its header
	 * first, so toolbar clicks assume it has been loaded.
	 */
	private ContentItem contentItem;
	/**
	 * Created once in onCreate. initData then shows or hides its email, Twitter and Facebook
	 * entries according to the content header and configuration.
	 */
	private PopupWindow sharePopup;

	/**
	 * The processed HTML last rendered by initData. It is reloaded when a "dfmp" URL is refused,
	 * and it becomes the body of the share email.
	 */
	private String tempDetails = "";
	/**
	 * Set when the "dfmp" alert is shown and cleared by the next onPageStarted for any other URL,
	 * so the alert is not raised again while the flag is set.
	 */
	private boolean isGameAlertDisplayed = false;
	/**
	 * Copied from the "isHtmlActiveLocation" intent extra. It gates provider registration in
	 * onCreate, the JavaScript push in updateLocation and the removal of updates in onDestroy.
	 */
	private boolean isActiveHtmlLocation = false;
	/**
	 * False between onPageStarted and onPageFinished. onLocationChanged only pushes a fix into the
	 * page when this is true, so the script call is never issued against a page that is still
	 * loading.
	 */
	private boolean isPageLoadFinished = false;
	/**
	 * The same WebView as R.id.contentWebView. updateLocation uses this field instead of looking
	 * the view up again.
	 */
	private WebView contentView = null;
	/**
	 * Seeded from the provider's last known fix and replaced on each onLocationChanged. While it
	 * is null, updateLocation does nothing.
	 */
	private Location lastKnownLocation = null;
	Dialog rateDialog;
	/**
	 * The star picked in the rating dialog: 0 until a star is tapped, then 1 to 5. It is sent
	 * unchanged when the Rate button is pressed.
	 */
	int rateValue = 0;
	/**
	 * Limits initData's retry to one. The null-item branch increments it from 0 to 1 before
	 * calling itself again, and a successful load resets it to 0.
	 */
	int trialCount = 0;

	/**
	 * Chooses between three sources: an entry id (map item or content item), otherwise a URL
	 * extra, otherwise nothing is loaded and the WebView stays blank.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI and the findViewById calls below, since both look
		// up views from entry_view.
		setContentView(R.layout.entry_view);

		ApplicationConfiguration applicationConfiguration = this.getApplicationConfiguration();
		// Without a configuration the base UI and toolbar background are not applied, but the
		// WebView setup below still runs.
		if (null != applicationConfiguration) {
			initUI(applicationConfiguration);
		}

		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		this.contentView = contentView;
		// Appends the app's agent to the WebView default with a ";" separator. The result is kept
		// final so the client can restore it after the mobile Twitter override.
		final String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
		contentView.getSettings().setUserAgentString(correctAgentString);
		contentView.getSettings().setJavaScriptEnabled(true);
		WebChromeClient webChromeClient = new WebChromeClient() {
		};
		contentView.setWebChromeClient(webChromeClient);
		contentView.getSettings().setAllowFileAccess(true);
		contentView.getSettings().setLoadsImagesAutomatically(true);

		isActiveHtmlLocation = getIntent().getBooleanExtra("isHtmlActiveLocation", false);
		if (isActiveHtmlLocation) {
			// The criteria ask for fine accuracy at low power with cost allowed. getBestProvider
			// with enabledOnly true returns only an enabled provider, or null, in which case no
			// updates are requested and lastKnownLocation stays null.
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			String provider = locationManager.getBestProvider(criteria, true);
			if (null != provider) {
				lastKnownLocation = locationManager.getLastKnownLocation(provider);
				// Updates arrive at most once every 60 000 ms (60 * 1000) and only after a move of
				// at least 1 metre.
				locationManager.requestLocationUpdates(provider, 60 * 1000, 1, this);
			}
		}

		contentView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				String newUrl = url;
				if (newUrl.toLowerCase().contains("//redirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
				}
				if (newUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
				}
				// Only the stripped URL reaches the default handler.
				super.onLoadResource(view, newUrl);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse resourceResponse;
				// When offline, every request is answered from the locally stored copy that
				// Utils.getResourceFile maps the URL to. A missing file yields an empty text/plain
				// response, so the page gets an empty body.
				if (NetworkMonitor.getInstance().isOffline()) {
					FileInputStream fi;
					try {
						File file = Utils.getResourceFile(EntryViewActivity.this, url);
						fi = new FileInputStream(file);
						resourceResponse = new WebResourceResponse("*/*", "base64", fi);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ByteArrayInputStream data = new ByteArrayInputStream("".getBytes());
						resourceResponse = new WebResourceResponse("text/plain", "UTF-8", data);
						return resourceResponse;
					}
				} else {
					// When online, the default implementation decides, which lets the WebView
					// fetch the resource normally.
					resourceResponse = super.shouldInterceptRequest(view, url);
				}
				return resourceResponse;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				String newUrl = url;
				if (newUrl.toLowerCase().contains("//redirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
				}
				if (newUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
				}
				// Marks the load as finished and pushes the current fix right away, so the page
				// gets a location without waiting for the next provider update.
				isPageLoadFinished = true;
				updateLocation();
				super.onPageFinished(view, newUrl);
				// The loading indicator is hidden last. A failure there is only logged so it
				// cannot break page handling.
				try {
					finishLoading();
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The loading indicator is shown first, and isPageLoadFinished is cleared so
				// location fixes are held until onPageFinished.
				try {
					startLoading();
				} catch (Exception e2) {
					Log.d(TAG, e2.getMessage());
				}

				isPageLoadFinished = false;
				String newUrl = url;
				if (newUrl.toLowerCase().contains("//redirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
				}
				if (newUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
				}
				// A stripped URL starting with "dfmp" in any case is not shown. The WebView is
				// refilled with tempDetails and a one-time alert is displayed. This is the same
				// prefix that handleVideoTags uses for the links it generates.
				if (newUrl.toLowerCase().startsWith("dfmp") && !isGameAlertDisplayed) {
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);
					isGameAlertDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewActivity.this);
					builder.setMessage(R.string.game_not_available).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// A host listed in IGNORED_HOSTS is opened externally and the activity
					// finishes. The return skips super.onPageStarted for that page.
					isGameAlertDisplayed = false;
					Uri uri = Uri.parse(newUrl);
					String host = uri.getHost();
					if (null != host) {
						for (String ignoredHost : IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)) {
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
								EntryViewActivity.this.finish();
								return;
							}
						}
					}
					// Mobile Twitter pages get the fixed agent "mvl". Every other page restores
					// the combined agent, so the override lasts only while those pages are
					// loading.
					if (newUrl.startsWith("http://mobile.twitter.com") || newUrl.startsWith("https://mobile.twitter.com")) {
						contentView.getSettings().setUserAgentString("mvl");
					} else {
						contentView.getSettings().setUserAgentString(correctAgentString);
					}

					super.onPageStarted(view, newUrl, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The helper's doAction gets the first chance, with the current content id or null
				// when no item is loaded. Returning true there cancels the WebView's own
				// navigation.
				if (!getBaseAppActivityHelper().doAction(null, null != contentItem ? contentItem.getContentHeader().getCid() : null, url)) {
					// A marked URL is reloaded as its target with the device language and the
					// custom user-agent header. Returning true stops the WebView from also loading
					// the marked URL itself.
					if (url.toLowerCase().contains("//redirect/")) {
						String newUrl = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + "//redirect/".length());
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
						extraHeaders.put("x-bally-useragent", App.getUserAgent());
						view.loadUrl(newUrl, extraHeaders);
						return true;
					} else if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
						String newUrl = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + "//inbrowserurlredirect/".length());
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
						extraHeaders.put("x-bally-useragent", App.getUserAgent());
						view.loadUrl(newUrl, extraHeaders);
						return true;
					} else {
						Uri uri = Uri.parse(url);
						// Any URL containing "vnd.youtube" goes to an external app.
						if (url.contains("vnd.youtube")) {
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);
							return true;
						} else {
							String fileName = uri.getLastPathSegment();
							if (null != fileName) {
								for (String urlPostfix : IGNORED_URLS) {
									if (fileName.endsWith(urlPostfix)) {
										Intent i = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(i);
										return true;
									}
								}
								for (String urlPostfix : DOCUMENT_URLS) {
									if (fileName.endsWith(urlPostfix)) {
										openDocument(url, false);
										return true;
									}
								}
							}
						}
					}
				} else {
					return true;
				}
				// False lets the WebView load the URL itself.
				return false;
			}
		});

		// The four toolbar buttons and the three popup entries below all send their clicks to this
		// activity's onClick, which switches on the view id.
		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
		View popupView = getLayoutInflater().inflate(R.layout.share_popup, null, false);
		// The popup is wrap-sized and focusable (last constructor argument true). Its entries are
		// shown or hidden later in initData.
		sharePopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		sharePopup.setOutsideTouchable(true);

		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		popupView.findViewById(R.id.toTwitter).setOnClickListener(this);
		popupView.findViewById(R.id.toFacebook).setOnClickListener(this);

		String entryId = getIntent().getStringExtra(EntryViewActivity.ENTRY_ID_PARAM);
		if (entryId != null) {
			try {
				// The indicator is shown before the asynchronous fetch. On the content path,
				// initData or onPageFinished hides it again.
				startLoading();

				String sessionId = getSessionId(false);
				boolean isMap = getIntent().getBooleanExtra(EntryViewActivity.IS_MAP, false);
				if (isMap) {
					BaseAppHelper.getResourceManager().getMapItem(sessionId, entryId, new XmlResourceLoadedCallback<MapItem>() {
						@Override
						public void xmlResourceLoaded(MapItem mapItem) {
							// A null map item leaves the WebView untouched.
							if (mapItem != null) {
								double lat = mapItem.getContentHeader().getLatitude();
								double lng = mapItem.getContentHeader().getLongitude();

								StringBuilder str = new StringBuilder();
								// Builds a full-screen Google Maps page centred on the item at
								// zoom level 18. The doubles are concatenated in their default
								// form, so 32.08 and 34.78 give "new
								// google.maps.LatLng(32.08,34.78)".
								str.append("<!DOCTYPE html> <html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' />  <style type='text/css'>    html { height: 100% }   body { height: 100%; margin: 0; padding: 0 }   #map_canvas { height: 100% } </style> <script type='text/javascript'   src='http://maps.googleapis.com/maps/api/js?sensor=true'> </script> <script type='text/javascript'>   function initialize() {    var mapOptions = {      center: new google.maps.LatLng("
										+ lat + "," + lng
										+ "),      zoom: 18,      mapTypeId: google.maps.MapTypeId.ROADMAP    };    var map = new google.maps.Map(document.getElementById('map_canvas'),        mapOptions);  }</script></head><body onload='initialize()'> <div id='map_canvas' style='width:100%; height:100%'></div></body></html>");
								String data = str.toString();

								Map<String, String> extraHeaders = new HashMap<String, String>();
								extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
								extraHeaders.put("x-bally-useragent", App.getUserAgent());

								WebView contentView = (WebView) findViewById(R.id.contentWebView);
								contentView.getSettings().setJavaScriptEnabled(true);
								contentView.setVisibility(View.VISIBLE);
								contentView.loadData(data, "text/html", "UTF-8");
							}
						}
					});
				} else {
					BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId, new XmlResourceLoadedCallback<ContentItem>() {
						@Override
						public void xmlResourceLoaded(ContentItem resource) {
							// The field is assigned before posting, so initData sees the item.
							// initData is posted to the UI thread because it touches views and the
							// callback thread is not assumed to be the UI thread.
							contentItem = resource;
							Utils.disableThreadPolicy();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initData();
								}
							});
						}
					});
				}
			} catch (Exception e) {
				// A failure while starting the fetch is logged, reported through
				// Utils.sendExceptionToDeveloper, and the loading indicator is hidden so it does
				// not stay on screen.
				Log.e(TAG, "onCreate", e);
				Utils.sendExceptionToDeveloper(this, e);
				finishLoading();
			}
		} else {
			final String url = getIntent().getStringExtra(EntryViewActivity.ENTRY_URL);
			if (null != url) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				// Accept-Language carries only the device language code, such as "en", not the
				// region.
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.getUserAgent());
				contentView.loadUrl(url, extraHeaders);
			}
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		// Any exception is logged and swallowed, so the activity still opens with an unstyled
		// toolbar.
		try {
			initBaseUI(applicationConfiguration);
			View actionsContainer = findViewById(R.id.actionsContainer);
			actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			AppRater.viewContent(this, applicationConfiguration);

		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	@Override
	protected void onResume() {
		// facebookAppId is static configuration. App events are activated on every resume only
		// when it has been set.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is emptied and location updates removed before the drawables under
		// relLayout1 are unbound. Removing updates releases the LocationManager's reference to
		// this listener.
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		final String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
		contentView.getSettings().setUserAgentString(correctAgentString);
		contentView.loadData("", "text/html", "utf-8");
		if (isActiveHtmlLocation) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}

		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}

	/*
	 * Passes the last known location to the page's locationUpdateFunction.
	 */
	private void updateLocation() {
		// Needs both the location flag and a fix, and sends them through a javascript: URL, so the
		// loaded page must define locationUpdateFunction.
		if (isActiveHtmlLocation && lastKnownLocation != null) {
			double latitude = lastKnownLocation.getLatitude();
			double longitude = lastKnownLocation.getLongitude();
			float accuracy = lastKnownLocation.getAccuracy();
			double altitude = lastKnownLocation.getAltitude();
			// The age argument is a fixed 10 000 ms, and the speed argument carries the accuracy
			// value.
			long age = 10 * 1000;
			float speed = accuracy;

			// The call takes the form locationUpdateFunction(lat, lng, altitude, accuracy, speed,
			// age). For example, a fix at 32.0, 34.8, altitude 0.0 and accuracy 5.0 gives
			// "javascript:locationUpdateFunction(32.0,34.8,0.0,5.0,5.0,10000)".
			StringBuilder functionCall = new StringBuilder();
			functionCall.append("javascript:locationUpdateFunction");
			functionCall.append("(");
			functionCall.append(latitude);
			functionCall.append(",");
			functionCall.append(longitude);
			functionCall.append(",");
			functionCall.append(altitude);
			functionCall.append(",");
			functionCall.append(accuracy);
			functionCall.append(",");
			functionCall.append(speed);
			functionCall.append(",");
			functionCall.append(age);
			functionCall.append(")");
			contentView.loadUrl(functionCall.toString());
		}
	}

	private void initData() {
		// Dispatches on the header's data type. "Document" is opened through openDocument and the
		// activity finishes afterwards, "Image" treats the detail as a URL, and anything else is
		// rendered as an HTML string.
		final WebView webView = (WebView) findViewById(R.id.contentWebView);
		if (this.contentItem != null) {
			trialCount = 0;
			String detail = contentItem.getContentDetail();
			if ("Document".equals(contentItem.getContentHeader().getContentDataType())) {
				openDocument(detail, true);
			} else if ("Image".equals(contentItem.getContentHeader().getContentDataType())) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.getUserAgent());
				webView.loadUrl(detail, extraHeaders);
			} else // String/HTML
			{
				// Removes the first viewport meta tag, from its start through the next ">". For
				// example, "<p>x</p><meta name=\"viewport\" content=\"w\">y" becomes "<p>x</p>y".
				// Because the test is mvInd > 0, a tag at index 0 is kept.
				int mvInd = detail.indexOf("<meta name=\"viewport\"");

				if (mvInd > 0) {
					int endInd = detail.indexOf(">", mvInd);
					detail = detail.substring(0, mvInd) + detail.substring(endInd + 1);
				}
				// On versions below 8.0, as reported by Utils.getAndroidVersion, embedded object
				// tags are rewritten into links by handleVideoTags.
				if (Utils.getAndroidVersion() < 8.0) {
					detail = handleVideoTags(EntryViewActivity.this, detail);
				}
				// setScrollbarFadingEnabled is called through reflection. Where the method is
				// missing, the exception is ignored and scrollbars keep their default behaviour.
				if (Utils.getAndroidVersion() > 5.0) {
					try {
						Method setScrollbarFadingEnabledMethod = WebView.class.getMethod("setScrollbarFadingEnabled", new Class[] { boolean.class });
						setScrollbarFadingEnabledMethod.invoke(webView, true);
					} catch (Exception e) {
					}
				}
				// end trying setScrollbarFadingEnabled

				if (webView != null) {
					detail = detail.replaceAll("\\'www.", "\\'http://www.");
					detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
					webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					webView.setMapTrackballToArrowKeys(false);
					// The HTML is loaded with a null base URL. The loading indicator is hidden
					// right after the call, not when the page finishes.
					webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
					finishLoading();

					if (this.contentItem.getContentHeader().isForZoom()) {
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
					} else {
						webView.getSettings().setSupportZoom(false);
					}
				}
				// The processed HTML is kept for the "dfmp" reload and the email share.
				tempDetails = detail;

				// All toolbar building is wrapped in a try that swallows every exception. A
				// failure leaves the toolbar partly configured while the page is still shown.
				try {
					ContentToolBar contentToolBar = getApplicationConfiguration().getContentToolBar();
					boolean showContentToolBar = true;
					boolean hasShares = contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook()
							|| contentItem.getContentHeader().isForTwitter();
					// When the item allows none of bookmarking, rating or sharing, the toolbar is
					// hidden and the WebView is given fill-parent parameters to take its space.
					if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !hasShares) {
						showContentToolBar = false;
						findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.FILL_PARENT);
						if (webView != null) {
							webView.setLayoutParams(relParams);
						}
					}
					// Without a configured content toolbar, the layout's own buttons are used,
					// each padded 10 dp. Exactly one of set or remove bookmark is shown, depending
					// on the BookmarkManager state.
					if (contentToolBar == null && showContentToolBar) {
						final LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setPadding(Utils.fromDipToPixels(this, 10), 0, 0, 0);
						actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(getApplicationConfiguration()));
						if (contentItem.getContentHeader().isForBookmark()) {
							boolean isBookmarked = BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid());
							findViewById(R.id.setBookmarkButton).setVisibility(isBookmarked ? View.GONE : View.VISIBLE);
							findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);
						} else {
							findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
							findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
						}

						findViewById(R.id.setBookmarkButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils
								.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.removeBookmarkButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils
								.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.rateButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils
								.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);

						boolean showShare = contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook()
								|| contentItem.getContentHeader().isForTwitter();
						findViewById(R.id.shareButton).setVisibility(showShare ? View.VISIBLE : View.GONE);
						findViewById(R.id.shareButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(
								this, 10), Utils.fromDipToPixels(this, 10));

						sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(
								contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(
								contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(
								contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);

						// Facebook and Twitter sharing both need the sharing link service URL.
						// Twitter also needs a consumer key and Facebook an app id, and these
						// equals("") calls require non-null values.
						if (getApplicationConfiguration().getSharingLinkServiceURL().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);

						}
						if (getApplicationConfiguration().getTwitterConsumerKey().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);

						}
						if (getApplicationConfiguration().getFacebookAppId().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);

						}
						if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !showShare) {
							findViewById(R.id.actionsContainer).setVisibility(View.GONE);

							RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
									RelativeLayout.LayoutParams.FILL_PARENT);
							if (webView != null) {
								webView.setLayoutParams(relParams);
							}
						}
					}
					// A configured toolbar gets a background with its configured opacity. With
					// isRateControl, the inline RatingBar replaces the rate button, followed by a
					// 20 x 1 px spacer.
					if (contentToolBar != null && showContentToolBar) {
						final LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), contentToolBar.getOpacity()));
						if (contentToolBar.isRateControl() == true) {
							findViewById(R.id.rateButton).setVisibility(View.GONE);
							findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
							LinearLayout layout = new LinearLayout(this);
							layout.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
							actionsContainer.addView(layout);
						}
						if (contentToolBar.getButtonList() != null) {
							for (int i = 0; i < contentToolBar.getButtonList().size(); i++) {
								// Each configured button becomes an ImageView carrying the id of
								// the matching built-in control, so onClick's id switch handles it
								// like the layout version.
								final ContentToolBar.ToolbarButton button = contentToolBar.getButtonList().get(i);
								String imgSrc = button.getImg();
								final ImageView iv = new ImageView(this);
								iv.setOnClickListener(this);
								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) == true) {
									iv.setId(R.id.toFacebook);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE) == true) {
									findViewById(R.id.rateButton).setVisibility(View.GONE);
									findViewById(R.id.rateBarInline).setVisibility(View.GONE);
									iv.setId(R.id.rateButton);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) == true) {
									iv.setId(R.id.toTwitter);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) == true) {
									iv.setId(R.id.toEmail);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK) == true
										&& contentItem.getContentHeader().isForBookmark()) {
									// A bookmark-type button adds no image. imgSrc is set to null
									// and the layout's set and remove buttons are toggled instead.
									imgSrc = null;
									if (!BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid())) {
										ImageView img = (ImageView) findViewById(R.id.setBookmarkButton);
										img.setVisibility(View.VISIBLE);
										img = (ImageView) findViewById(R.id.removeBookmarkButton);
										img.setVisibility(View.GONE);
									} else {
										ImageView img = (ImageView) findViewById(R.id.setBookmarkButton);
										img.setVisibility(View.GONE);
										img = (ImageView) findViewById(R.id.removeBookmarkButton);
										img.setVisibility(View.VISIBLE);
									}
								}
								if (imgSrc != null) {
									// The image is requested at 48 x 48. fastAction sizes the view
									// to 1.5 times the drawable's intrinsic size, so a 48 x 48
									// drawable gives a 72 x 72 px view. action runs the same work
									// through runOnUiThread so it can be called from any thread.
									Utils.setDrawable(imgSrc, 48, 48, new Utils.Action() {

										@Override
										public void fastAction(Drawable d) {
											iv.setImageDrawable(d);
											iv.setLayoutParams(new LinearLayout.LayoutParams(d.getIntrinsicWidth() * 3 / 2, d.getIntrinsicHeight() * 3 / 2));
										}

										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											runOnUiThread(new Runnable() {
												public void run() {
													fastAction(d);
												}
											});
										}
									});
									// Only Facebook, Twitter and email buttons that the header
									// allows are added to the container, each followed by a 20 x 1
									// px spacer.
									if ((button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) == true && contentItem.getContentHeader()
											.isForFacebook()) || (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) == true && contentItem
											.getContentHeader().isForTwitter())
											|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) == true
													&& contentItem.getContentHeader().isForTellFriend() == true)) {
										actionsContainer.addView(iv);
										LinearLayout layout = new LinearLayout(this);
										layout.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
										actionsContainer.addView(layout);
									}
								}
							}
						}
					}
					// For configured share menus, the share button follows hasShares, and each
					// Facebook, Twitter or email menu button sets its popup entry from the
					// matching header flag.
					if (contentToolBar != null && contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0) {
						findViewById(R.id.shareButton).setVisibility(hasShares ? View.VISIBLE : View.GONE);
						for (int k = 0; k < contentToolBar.getMenuList().size(); k++) {
							ContentToolBar.ToolbarMenu menu = contentToolBar.getMenuList().get(k);
							for (int m = 0; m < menu.getButtonList().size(); m++) {
								ContentToolBar.ToolbarButton menuButton = menu.getButtonList().get(m);
								if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) == true) {
									sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(
											contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
								} else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) == true) {
									sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(
											contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
								} else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) == true) {
									sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(
											contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
								}
							}
						}
					}
				} catch (Exception ee) {
				}
			}
		} else {
			// With no content item, the WebView and toolbar are hidden and the empty text is
			// shown. It is styled from the configuration, falling back to
			// getApplicationConfiguration(true) when the default lookup returns null.
			webView.setVisibility(View.GONE);
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);
			TextView empty = (TextView) findViewById(R.id.empty);
			empty.setVisibility(View.VISIBLE);

			ApplicationConfiguration ac = getApplicationConfiguration();
			if (ac == null) {
				ac = getApplicationConfiguration(true);
			}
			if (ac != null) {
				empty.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));
				empty.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

				Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
				if (tf != null) {
					empty.setTypeface(tf);
				}

				// Zero points means no configured size, so the layout's text size is kept.
				if (ac.getTableCellPrimaryFontPoints() != 0) {
					empty.setTextSize((float) (ac.getTableCellPrimaryFontPoints()));
				}
			}
			finishLoading();

			// Retries once. trialCount goes from 0 to 1 before the recursive call, so the second
			// pass through this branch stops.
			if (trialCount == 0) {
				trialCount++;
				initData();
			}

		}
	}

	private void openDocument(String url, boolean finishThisActivity) {
		final DownloadManager dm = DownloadManager.getInstance(this);
		// A cached download is reused unless DownloadManager reports an updated version. In that
		// case the cached file is removed and the document is downloaded again.
		DownloadedFile df = dm.getDownloadedFile(url);

		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		if (df != null) {
			Utils.viewDownloadedFile(this, df);
			// finishThisActivity is true when the document is the whole entry (from initData) and
			// false for links tapped in a page, so the user returns to the page.
			if (finishThisActivity) {
				finish();
			}
		} else {
			// The dialog cannot be cancelled. Progress and maximum are cast from long to int on
			// each progress callback.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			dm.addDownloadListener(new DownloadManager.DownloadListener() {

				@Override
				public void onDownloadStarted(String url) {

				}

				@Override
				public void onDownloadProgress(DownloadedFile df, long total, long progress) {
					progressDialog.setProgress((int) progress);
					progressDialog.setMax((int) total);
				}

				@Override
				public void onDownloadFinished(final DownloadedFile df) {
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Utils.viewDownloadedFile(EntryViewActivity.this, df);
							if (finishThisActivity) {
								finish();
							}
						}
					});

					dm.removeDownloadListener(this);
				}
			});
			// The listener is registered before the download starts so that early progress or
			// finish callbacks reach it.
			dm.downloadAndSave(url);
		}
	}

	public static String handleVideoTags(Context context, String detail) {
		// Each object element becomes a link to "dfmp" plus the dfmp_postfix string plus
		// "://EmbeddedVideo/" and the movie parameter. The link wraps a table that shows the
		// preview parameter or the bundled default poster.
		String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";
		String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";

		// Loops while any "<object" remains, replacing one element per pass. Returning when the
		// movie parameter is missing prevents an endless loop on an element that would not be
		// replaced.
		while (detail.contains("<object")) {
			int objInd = detail.indexOf("<object");
			int objEnd = detail.indexOf("</object>", objInd) + "</object>".length();

			String url = getParamValue(detail, "movie", objInd);
			if (url == null) {
				return detail;
			}
			String preview = getParamValue(detail, "preview", objInd);
			if (preview == null) {
				preview = "file:///android_asset/default_video_poster.png";
			}

			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
			sb.append("<a href=\"").append(videoPrefix).append(url);
			sb.append("\"><table background=\"").append(preview);
			String w = getAttribute(detail, "width", objInd);
			String h = getAttribute(detail, "height", objInd);
			sb.append("\" width=").append(w).append(" height=").append(h).append(
					"><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");

			sb.append(detail.substring(objEnd));

			detail = sb.toString();
		}

		return detail;
	}

	private static String getParamValue(String detail, String paramName, int indexToStart) {
		// Finds the text after `<param name="X" value="` at or beyond indexToStart, up to the next
		// `">`. For example, `<param name="movie" value="v.mp4">` yields "v.mp4", and null is
		// returned when no such param follows.
		int embSrc = detail.indexOf("<param name=\"" + paramName + "\" value=\"", indexToStart);
		if (embSrc < 0) {
			return null;
		}
		embSrc += ("<param name=\"" + paramName + "\" value=\"").length();
		int embSrcEnd = detail.indexOf("\">", embSrc);
		return detail.substring(embSrc, embSrcEnd);
	}

	private static String getAttribute(String detail, String attrName, int indexToStart) {
		// Returns the text after `attr="` through the closing quote, which is included. For
		// example, width="320" yields `320"`, and null is returned when the attribute is not
		// found.
		int embSrc = detail.indexOf(attrName + "=\"", indexToStart);
		if (embSrc < 0) {
			return null;
		}
		embSrc += (attrName + "=\"").length();
		int embSrcEnd = detail.indexOf("\"", embSrc) + "\"".length();
		return detail.substring(embSrc, embSrcEnd);
	}

	@Override
	public void onClick(View v) {

		// The header is read before any id check, so every branch, including the delegated one,
		// needs contentItem to be loaded.
		final ContentHeader contentItemHeader = contentItem.getContentHeader();

		if (v.getId() == R.id.rateButton) {

			// The rating dialog cannot be cancelled by back or an outside touch. It closes only
			// through the Rate or Cancel buttons.
			rateDialog = new Dialog(EntryViewActivity.this, R.style.cust_rate_dialog);
			rateDialog.setContentView(R.layout.rating_layout);
			rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);
			final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
			final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
			final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
			final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
			final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);
			// Each star sets rateValue to its position, 1 to 5, and redraws stars two to five as
			// highlighted up to that position.
			startRateOne.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.empty_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 1;
				}
			});
			startRateTwo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 2;

				}
			});
			startRateThree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 3;

				}
			});
			startRateFour.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 4;

				}
			});
			startRateFive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					rateValue = 5;

				}
			});

			Button button = (Button) rateDialog.findViewById(R.id.RateBtn);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The rating is sent on a new thread. A null or empty entry id skips the call
					// but the dialog is still dismissed, and rateValue is sent as is, 0 if no star
					// was tapped.
					final String contentId = getIntent().getStringExtra(EntryViewActivity.ENTRY_ID_PARAM);
					new Thread() {
						public void run() {
							try {
								if (contentId != null && !contentId.equals("")) {
									BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
								}
								rateDialog.dismiss();

							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}
					}.start();

				}
			});

			Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rateDialog.dismiss();

				}
			});

			rateDialog.show();

			Handler mHandler = new Handler();
			Runnable mUpdate = new Runnable() {
				int i = -4;

				@Override
				public void run() {
					while (rateValue == 0) {
						i++;
						if (i == 1) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.empty_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (i == 2) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (i == 3) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (i == 4) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (i == 5) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.highlight_star);
						} else if (i == 11) {
							i = 0;
						}
					}
				}

			};
			if (rateDialog.isShowing()) {
				Timer mTimer = new Timer();
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
					}
				}, 0, 300);
			}

		} else if (v.getId() == R.id.rateBarInline) {
			// The RatingBar's float value is truncated, so 3.5 stars is sent as 3. The call runs
			// on a background thread.
			int rating = (int) ((RatingBar) v.findViewById(R.id.rateBarInline)).getRating();
			final String contentId = getIntent().getStringExtra(EntryViewActivity.ENTRY_ID_PARAM);
			new Thread() {
				public void run() {
					try {
						if (contentId != null && !contentId.equals("")) {
							BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rating);
						}

					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				}
			}.start();

		} else if (v.getId() == R.id.shareButton) {
			View view = sharePopup.getContentView();
			// The popup is measured before it is shown so its size is known. Its x offset aligns
			// the right edges and its y offset lifts it above the button: a 48 x 48 button with a
			// 200 x 150 popup gives offsets -152 and -198.
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			sharePopup.showAsDropDown(v, v.getWidth() - view.getMeasuredWidth(), -v.getHeight() - view.getMeasuredHeight());

		} else if (v.getId() == R.id.toEmail) {
			sharePopup.dismiss();
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type targets mail apps, and the chooser lets the user pick one.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": "
					+ contentItemHeader.getTitle());

			String newTempDetails = tempDetails;
			// When the HTML contains locationUpdateFunction, everything up to and including the
			// first ";" is dropped, so "a;b" becomes "b". Html.fromHtml then turns the rest into
			// styled text.
			if (newTempDetails.contains("locationUpdateFunction")) {
				newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
			}

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n"
					+ getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(newTempDetails));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
		} else if (v.getId() == R.id.toTwitter) {
			sharePopup.dismiss();
			Intent i = new Intent(this, PostToTwitterActivity.class);
			// The Twitter link is the sharing service URL followed by the content id, then
			// shortened. If shortening throws, the long link is kept.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			try {
				shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
			} catch (Exception ee) {
			}
			i.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
			startActivity(i);
		} else if (v.getId() == R.id.toFacebook) {
			sharePopup.dismiss();
			Intent i = new Intent(this, PostToFacebookActivity.class);
			// The Facebook link uses the same service URL and id but is not shortened.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			i.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
			startActivity(i);

		} else if (v.getId() == R.id.setBookmarkButton) {
			// An id that is already bookmarked only shows a toast. Otherwise the id, title and
			// summary are saved and the set and remove buttons are swapped.
			if (BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid())) {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			} else {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(contentItemHeader.getCid());
				bookmark.setTitle(contentItemHeader.getTitle());
				bookmark.setSummary(contentItemHeader.getSummary());
				BookmarkManager.getInstance().saveBookmark(bookmark);

				findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);

				Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.removeBookmarkButton) {
			// Removes the bookmark by content id and swaps the buttons back.
			BookmarkManager.getInstance().removeBookmark(contentItemHeader.getCid());

			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);

			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix is stored, but it is pushed only once the page has finished. Otherwise
		// onPageFinished sends the latest stored fix.
		lastKnownLocation = location;
		if (isPageLoadFinished)
			updateLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
