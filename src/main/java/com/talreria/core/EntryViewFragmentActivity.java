/*
 * Shows one content entry in a WebView and wires native actions around it: bookmarking, rating,
 * sharing by email, Twitter or Facebook, PDF downloads and optional location push into the page.
 * onResume fetches the ContentItem for the entry id in the intent, or loads a bare URL, and
 * initData then renders the detail as HTML, an image URL or a document. initData also builds the
 * bottom toolbar and share popup from the header flags and the app's ContentToolBar configuration.
 * The WebViewClient set in onCreate strips redirect markers, sends media and some hosts to outside
 * apps, serves local files when offline, and after each load runs scripts that call back into the
 * HTMLOUT bridge. Shared fields such as contentItem, tempDetails (the last HTML shown) and
 * lastKnownLocation tie these paths together, so onCreate must create contentView and sharePopup
 * before any loading or click handling.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.facebook.AppEventsLogger;
import com.talreria.core.ext.QuantcastService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.PasskeyMetaTags;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.NetworkMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the action bar navigation listener and, when HTML location is enabled, as the
 * LocationListener whose fixes are forwarded into the page.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EntryViewFragmentActivity extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener, LocationListener {

	/**
	 * Bridge registered on the WebView under the name HTMLOUT; the scripts injected in
	 * onPageFinished read values from the page's meta tags and pass them to these methods.
	 */
	private class JsObject {
		private Activity activity;

		public JsObject(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Called by the injected app-version script, which writes the version into the page
		 * itself, so the native side has nothing to do.
		 */
		@JavascriptInterface
		public void addAppVersion() {

		}

		/**
		 * Receives every meta tag name of the page joined by "~". For each name it saves the
		 * passkey of every configured PasskeyMetaTags entry whose meta tags contain that name.
		 */
		@JavascriptInterface
		public void processPasskeyMetaTags(String metaTags) {
			// JavaScript undefined arrives as the text "undefined", so it is treated like an empty
			// value. Example: "news~premium~" gives the tokens "news" and "premium";
			// StringTokenizer drops the empty piece after the last separator.
			if (metaTags != null && metaTags.length() > 0 && !metaTags.equalsIgnoreCase("undefined")) {
				StringTokenizer strToken = new StringTokenizer(metaTags,"~");
				 ArrayList<PasskeyMetaTags> passkeyMetaTags = getApplicationConfiguration().getPasskeyMetaTags();
				 if (passkeyMetaTags != null) {
					while (strToken.hasMoreTokens()) {
						String metaTag = strToken.nextToken();
						for (PasskeyMetaTags passkeyMetaTag : passkeyMetaTags ) {
							if (passkeyMetaTag.getMetaTags().contains(metaTag)) {
								Passkey passkey = new Passkey();
								passkey.setKey(passkeyMetaTag.getPasskey());
								// Checking first keeps a passkey from being saved twice when
								// several meta names map to the same key.
								if (!PasskeysManager.getInstance().havePasskey(passkeyMetaTag.getPasskey())) {
									PasskeysManager.getInstance().savePasskey(passkey);
								}
							}
						}
					}
				 }
			}
		}

		/**
		 * Receives the content of the DisableNativeScrolling meta tag. Only the value "true", in
		 * any letter case, changes anything, and nothing here removes the listener for later
		 * pages.
		 */
		@JavascriptInterface
		public void processDisableNativeScrolling(String isDisableNativeScrolling) {

			if (isDisableNativeScrolling != null && isDisableNativeScrolling.length() > 0 && !isDisableNativeScrolling.equalsIgnoreCase("undefined")) {
				if (isDisableNativeScrolling.equalsIgnoreCase("true")) {
					// Consuming ACTION_MOVE stops drag scrolling of the WebView, while down and up
					// events return false and still reach the page as taps.
					contentView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if(event.getAction() == MotionEvent.ACTION_MOVE) {
								return true;
							}
							return false;
						}
					});
				}
			}
		}
	}

	private static final String TAG = "EntryViewFragmentActivity";

	/**
	 * Intent extra holding the content id that onResume fetches and that the rating requests send
	 * to the server.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	public static final String SESSION_ID_PARAM = "sessionId";

	/**
	 * Intent extra with a URL that onResume loads directly when no entry id is given.
	 */
	public static final String ENTRY_URL = "url";

	//Extensions and hosts of resources that don't require download and should be opened directly
	//E.g. videos and external apps
	public static final String[] IGNORED_URLS = new String[]{".mp3", ".mp4", ".avi", ".wmv", ".mov"};

	/**
	 * Last-path-segment endings that shouldOverrideUrlLoading passes to openDocument instead of
	 * the WebView.
	 */
	public static final String[] DOCUMENT_URLS = new String[]{".pdf"};

	/**
	 * Host suffixes opened by an outside app in onPageStarted; because endsWith is used, a
	 * subdomain such as m.youtube.com also matches.
	 */
	public static final String[] IGNORED_HOSTS = new String[]{"youtube.com"};

	/**
	 * Filled asynchronously by the onResume callback and null until then; initData treats null as
	 * the empty-content case.
	 */
	private ContentItem contentItem;
	/**
	 * Header cached by the options menu handlers; refreshed from contentItem before each bookmark
	 * toggle.
	 */
	ContentHeader contentItemHeader;

	private LinearLayout customHeaderView;
	protected LocationManager locationManager;

	/**
	 * HTML most recently rendered by initData; shown again in place of a blocked game link and
	 * used as the email share body.
	 */
	private String tempDetails = "";

	/**
	 * Set while the game alert is showing so a blocked link does not raise a second alert; the
	 * next non-game page start clears it.
	 */
	private boolean isGameAlertDisplayed = false;

	/**
	 * Read from the isHtmlActiveLocation extra; gates requesting location updates, removing them
	 * in onDestroy and pushing fixes into the page.
	 */
	private boolean isActiveHtmlLocation = false;

	/**
	 * False between onPageStarted and onPageFinished, so fixes arriving mid-load are stored but
	 * not pushed into a page that is still loading.
	 */
	private boolean isPageLoadFinished = false;
	private Location lastKnownLocation = null;
	private WebView contentView = null;

	/**
	 * Entry id last loaded; onResume compares it with the intent's id to decide whether to fetch
	 * again.
	 */
	private String currentEntryId = "";

    Dialog rateDialog;
    /**
     * Stars chosen in the rating dialog, 1 to 5; stays at its previous value, initially 0, if the
     * user presses Rate without tapping a star.
     */
    int rateValue = 0;

    private PopupWindow sharePopup;

	private MenuItem subMenu2Item;
    /**
     * Cleared by a star tap in the dialog built by onClick; the runnable in that dialog loops
     * while it is true.
     */
    boolean isAnimationRunning = true;

    /**
     * Parsed from the useDarkAssets string resource; selects the gray icon set and gray header
     * text instead of the light ones.
     */
    boolean useDarkAssets = false;

    /**
     * Counts retries of initData when content is missing, so the method calls itself at most once.
     */
    int trialCount = 0;

	/**
	 * Builds the WebView and its client, the share popup and the custom action bar header. Content
	 * is not loaded here; onResume does that once this setup exists.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry_view_fragment);

		// Phones are locked to portrait, while tablets may rotate.
		if(!App.getDeviceFeatures().isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if(applicationConfiguration!=null)
			initUI(applicationConfiguration);

		contentView = (WebView) findViewById(R.id.contentWebView);
			// The default agent plus App.getUserAgent() is captured before the fixed agent below
			// replaces it. onPageStarted switches back to this captured value for every page
			// except mobile Twitter pages.
			String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
		contentView.getSettings().setUserAgentString(correctAgentString);

		String useDarkAssetsString= getResources().getString(R.string.useDarkAssets);
		useDarkAssets=Boolean.parseBoolean(useDarkAssetsString);

        isActiveHtmlLocation = getIntent().getBooleanExtra("isHtmlActiveLocation", false);
		// The universal file access setter only exists from API 16, hence the version check here
		// and in onLoadResource.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			contentView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// A fixed agent string replaces the one just set; onPageStarted later restores
		// correctAgentString on pages that are not mobile Twitter pages.
		contentView.getSettings().setUserAgentString(
				"Mozilla/5.0 (Linux; U; Android 4.4; en-gb; ManylandWebView) " +
						"AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		contentView.getSettings().setDomStorageEnabled(true);

		contentView.setWebChromeClient(new WebChromeClient() {});
		contentView.getSettings().setLoadsImagesAutomatically(true);
		// The cache is emptied on each creation; when offline, requests are answered by
		// shouldInterceptRequest rather than by the WebView cache.
		contentView.clearCache(true);
		
		
				
				
		if(isActiveHtmlLocation)
		{
				LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			// Define the criteria for selecting the location provider
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setAltitudeRequired(false);
					criteria.setBearingRequired(false);
					criteria.setCostAllowed(true);
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					// Picks the best enabled provider for fine, low-power fixes. With no provider
					// enabled, no updates are requested and lastKnownLocation stays null, so
					// updateLocation pushes nothing.
					String provider = locationManager.getBestProvider(criteria, true);
					
					
					if(provider != null)
					{
						lastKnownLocation = locationManager.getLastKnownLocation(provider);
						// Updates arrive at most every 60000 ms (one minute) and only after moving
						// at least 1 metre, and are delivered to onLocationChanged.
						locationManager.requestLocationUpdates(provider, 60000L, 1.0f, this);
					}
		}
        // Registered before any page loads so the scripts injected in onPageFinished can find
        // HTMLOUT.
        contentView.addJavascriptInterface(new JsObject(this), "HTMLOUT");
		contentView.setWebViewClient(
		new WebViewClient(){

			// Strips redirect prefixes from the resource URL before passing it on. The offsets 11
			// and 23 are the lengths of "//redirect/" and "//inbrowserurlredirect/", so
			// "a//redirect/b.html" becomes "b.html".
			@Override
			public void onLoadResource(WebView view, String url) {

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					contentView.getSettings().setAllowUniversalAccessFromFileURLs(true);
				}

				if(url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
				}

				// resetURL
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				super.onLoadResource(view, url);
			}

			// When NetworkMonitor reports offline, each request is answered from the local file
			// that Utils.getResourceFile maps the URL to. Any failure, such as a missing file,
			// yields an empty text/plain body so the request never goes to the network. Online,
			// the default handling returns null and the WebView fetches normally.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				WebResourceResponse response = null;
				if (NetworkMonitor.getInstance().isOffline()){
					try {
						File file = Utils.getResourceFile(EntryViewFragmentActivity.this, url);
						FileInputStream fi =new FileInputStream(file);
						response = new WebResourceResponse("*/*", "base64",fi);
					} catch (Exception e) {
						String emptyString = "";
						InputStream fi = new ByteArrayInputStream( emptyString.getBytes() );
						response = new WebResourceResponse("text/plain", "UTF-8",fi);
					}
				} else {
					response = super.shouldInterceptRequest(view, url);
				}
				return response;
			};

			// After each load it runs three scripts: one sends the DisableNativeScrolling meta
			// content, one sends all meta names joined by "~", and one writes the app's
			// versionName into the element with id MVLAppVersionNumber. It then marks the page
			// loaded, pushes any known location and ends the loading indicator.
			@Override
			public void onPageFinished(final WebView view, String url) {

				if(url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
				}

				// resetURL
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}

				view.loadUrl("javascript:HTMLOUT.processDisableNativeScrolling((function getDisableNativeScrolling(){for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { if(document.getElementsByTagName(\"meta\")[i].name == \"DisableNativeScrolling\"){ return document.getElementsByTagName(\"meta\")[i].content }}})());");
				view.loadUrl("javascript:HTMLOUT.processPasskeyMetaTags((function getMetaTags(){var metaTags = ''; for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { metaTags = metaTags + document.getElementsByTagName(\"meta\")[i].name + '~';} return metaTags;})());");
				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String appVersion = pInfo.versionName;
				view.loadUrl("javascript:HTMLOUT.addAppVersion((function fillAppVersion(){ document.getElementById(\"MVLAppVersionNumber\").innerHTML='" + appVersion + "'; })());");
				// From here on onLocationChanged pushes new fixes straight into the page; the
				// stored fix is pushed once right away.
				isPageLoadFinished = true;
				updateLocation();
				super.onPageFinished(view, url);

				// Errors from the loading indicator are only logged, so they do not interrupt page
				// handling.
				try{
					finishLoading();
				}catch(Exception e){
					Log.d(TAG, e.getMessage());
				};	

				
			}
			
			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
						Log.i(TAG,"HTTPERROR TOMANY " + cancelMsg.toString());
						super.onTooManyRedirects(view, cancelMsg, continueMsg);
					}
	
					@Override
					public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
						Log.i(TAG,"HTTPERROR ERROR " + description);
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
			
			// Runs for every navigation, including the HTML that initData loads. It shows the
			// loading indicator, blocks game links, hands ignored hosts to other apps and restores
			// the app user agent.
			@Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
					
				try{
					startLoading();
				}catch(Exception e){
					Log.d(TAG, e.getMessage());
				};	
				
				// Cleared so that location fixes arriving during this load are stored but not
				// pushed until onPageFinished.
				isPageLoadFinished = false;
				
				
				if(url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
				}


				// resetURL
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}

				// check for game url
				boolean gamefound = false;
				// A URL counts as a game link if it contains either of the two dfmp prefixes or
				// starts with "dfmp" at all.
				if( url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url.toLowerCase().startsWith("dfmp")){
				    gamefound = true;
				}
				
				
				// check for game as we need to ignore launching it and display
				// alert
				if (gamefound && !isGameAlertDisplayed)
				{
					// Instead of following the game link, the last content HTML is shown again and
					// an alert says the game is not available.
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null); //full loading 
					 isGameAlertDisplayed = true;
					    AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewFragmentActivity.this);
					    builder.setMessage(R.string.game_not_available)
					           .setCancelable(false)
					           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					        	       dialog.dismiss();
					               }
					           });

					    AlertDialog alert = builder.create();
					    alert.show();
					return;
				}

					//Check if we need to launch an activity for specific urls (e.g youtube videos, apps)
					isGameAlertDisplayed = false;
					// Any host ending in an IGNORED_HOSTS entry is opened with ACTION_VIEW by
					// whichever app handles it, and this screen closes.
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					if (host != null) {
						for(String ignoredHost : IGNORED_HOSTS)
						if (host.endsWith(ignoredHost)) {
							Intent intent = new Intent( Intent.ACTION_VIEW, uri);
							startActivity(intent);
							finish();
							return;
						}
					}

				// Mobile Twitter pages keep the agent that is already set; all other pages get the
				// agent captured in onCreate.
				if ((!url.startsWith("http://mobile.twitter.com")) && (!url.startsWith("https://mobile.twitter.com"))) {
					contentView.getSettings().setUserAgentString(correctAgentString);
				}
					super.onPageStarted(view, url, favicon);
			
				
			}

            // Returns true when the app handled the link itself and false only when the WebView
            // should load it. Bookmark and dismiss commands are checked first, then the
            // container's doAction, then redirects, YouTube links, media files and PDFs, before
            // anything else falls through to the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean shouldOverrideUrlLoadingResult = true;
				Log.i(TAG,"shouldOverrideUrlLoading " + url + "--" + view.getSettings().getUserAgentString());

				// A link containing "//bookmark" saves the current entry and one containing
				// "//dismiss" closes the screen; both return true, so the WebView does not follow
				// them.
				if(url.toLowerCase().contains("//bookmark")) {
					saveBookmark();
				} else if(url.toLowerCase().contains("//dismiss")) {
					finish();
				} else {

					// Twitter links are loaded directly in this view, and handling then continues
					// with the checks below.
					if(url.toLowerCase().contains("https://twitter.com") || url.toLowerCase().contains("https://mobile.twitter.com")){
						view.loadUrl(url);

					}


				// Gives the shared helper first claim on the URL, passing the entry's cid when
				// content is loaded; if it handles the link, nothing else happens here.
				boolean handledByContainer = getBaseAppActivityHelper().doAction(null, contentItem != null ? contentItem.getContentHeader().getCid() : null, url);
                if (!handledByContainer) {
				// Redirect links load only the part after the marker, sent with the device
				// language and App.getUserAgent() as extra headers. Example: "a//redirect/b.html"
				// loads "b.html".
				if(url.toLowerCase().contains("//redirect/")) {
					String locUrl = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);

					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
		extraHeaders.put("x-bally-useragent", App.getUserAgent());

					view.loadUrl(locUrl, extraHeaders);
				} else if(url.toLowerCase().contains("//inbrowserurlredirect/")) {
					String locUrl = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);

					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
					extraHeaders.put("x-bally-useragent", App.getUserAgent());

					view.loadUrl(locUrl, extraHeaders);
				}else {
					Uri uri = Uri.parse(url);

					//check for youtube
                    if (url.contains("vnd.youtube"))
					{
						// vnd.youtube links go to an outside app, and the method still returns
						// true so the WebView does not try them.
						Intent intent = new Intent( Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}else {
						// Decides by the last path segment: "clip.mp4" opens in an outside player,
						// and "guide.pdf" goes to openDocument without closing this screen. A URL
						// with no path segment, or any other ending, falls through to the WebView.
						String lastPathSegment = uri.getLastPathSegment();
						if (lastPathSegment != null) {
							for(String s : IGNORED_URLS) {
								if (lastPathSegment.endsWith(s)) {
									Intent intent = new Intent( Intent.ACTION_VIEW, uri);
									startActivity(intent);
									return shouldOverrideUrlLoadingResult;
								}
							}

							for(String s : DOCUMENT_URLS) {
								if (lastPathSegment.endsWith(s)) {
									openDocument(url, false);
					                return shouldOverrideUrlLoadingResult;
								}
							}
						}

						//let the WebView load the url itself
						shouldOverrideUrlLoadingResult = false;
				    }
				}
				} else {
					Log.i(TAG,"shouldOverrideUrlLoading TRUE");
				}
				}
				return shouldOverrideUrlLoadingResult;
			}
		});

		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
		// The share popup is built once here and reused; initData and the toolbar setup only
		// change which targets in it are visible.
		View popupView = getLayoutInflater().inflate(R.layout.share_popup, null, false);
		sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sharePopup.setOutsideTouchable(true);
		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		popupView.findViewById(R.id.toTwitter).setOnClickListener(this);
		popupView.findViewById(R.id.toFacebook).setOnClickListener(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		customHeaderView = (LinearLayout)inflater.inflate(R.layout.inner_action_bar, null);

		customHeaderView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// FragmentTabsPager.itemPosition and categoryPosition hold the current selection from the
		// tab screen; -1 means no tab, which leaves both header titles blank, as does any
		// exception such as an out-of-range index.
		int itemPosition = FragmentTabsPager.itemPosition;

		try {
			if (itemPosition!=-1) {
				CharSequence tabTitle = this.getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText(tabTitle);

				// Title color rule: gray #585858 with dark assets, otherwise the header_text_color
				// string, or white when that string is empty.
				int gray = Utils.getColorValue("#585858");

				if(useDarkAssets)
				((ImageView)customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item_gray));
				else
				((ImageView)customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item));

				if(useDarkAssets)
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(gray);
				else if(getString(R.string.header_text_color).isEmpty())
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(Color.WHITE);
				else
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(Utils.getColorValue(getString(R.string.header_text_color)));


				TabConfiguration selectedTab = this.getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition);
				CharSequence categoryTitle = selectedTab.getCategories().get(FragmentTabsPager.categoryPosition).getTitle();
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText(categoryTitle);


				if(useDarkAssets)
					((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setTextColor(gray);
				else if(getString(R.string.header_text_color).isEmpty())
					((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setTextColor(Color.WHITE);
				else
					((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setTextColor(Utils.getColorValue(getString(R.string.header_text_color)));

			}else {
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
			}
		} catch (Exception e) {
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
			}

		// Replaces the action bar contents with the custom header, whose tap acts like Back.
		getActionBar().setCustomView(customHeaderView);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		if (applicationConfiguration!=null)
			getActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
	}

	/**
	 * Applies the base styling and the bottom bar background, then registers a content view with
	 * AppRater. Errors are logged rather than thrown, so a bad configuration does not stop
	 * onCreate.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);

			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
            AppRater.viewContent(this, applicationConfiguration);

		} catch (Exception ex) {
			Log.e(TAG, "init activity", ex);
		}
	}

	/**
	 * QuantcastService.activityStart here is paired with activityStop in onStop.
	 */
	@Override	 
	protected void  onStart()	
	{
		QuantcastService.activityStart(this);
		 super. onStart();  	 
	}

	@Override	 
	protected void  onStop()	
	{
		 QuantcastService.activityStop();
		 super. onStop();
	}

	/**
	 * Releases the page: blanks the WebView, stops location updates if they were requested, and
	 * unbinds the drawables under relLayout1.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
				String correctAgentString = contentView.getSettings().getUserAgentString() +";" + App.getUserAgent();
		contentView.getSettings().setUserAgentString(correctAgentString);
		if(contentView!=null) {
			contentView.loadData("", "text/html", "utf-8");
		}
		if(isActiveHtmlLocation) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}

    /**
     * Calls the page's locationUpdateFunction with latitude, longitude, altitude, accuracy twice
     * and a fixed 10000. Example: a fix at 51.5, -0.12 with altitude 0 and accuracy 20 runs
     * locationUpdateFunction(51.5,-0.12,0.0,20.0,20.0,10000). Nothing happens unless HTML location
     * is on and a fix exists.
     */
    private void updateLocation()
    {
		if(isActiveHtmlLocation && lastKnownLocation != null)
		{
	        double lat = lastKnownLocation.getLatitude();
	        double lon = lastKnownLocation.getLongitude();
	        float  acc = lastKnownLocation.getAccuracy();
	        double alt = lastKnownLocation.getAltitude();
	        long time = 10000;
		contentView.loadUrl("javascript:locationUpdateFunction(" + lat + "," + lon + "," + alt + "," + acc + "," + acc + "," + time + ")");
       }
    }

	/**
	 * Renders contentItem into the WebView and sets up the bottom toolbar and share popup from its
	 * header; called on the UI thread from onResume's load callback. Without content it shows the
	 * empty view, styled from the app configuration, and retries once.
	 */
	private void initData() throws Exception {
		WebView contentView = (WebView)findViewById(R.id.contentWebView);
		contentView.clearCache(true);
		contentView.destroyDrawingCache();

		if(contentItem==null)
		{
			contentView.setVisibility(View.GONE);
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);
			TextView emptyView = (TextView)findViewById(R.id.empty);
			emptyView.setVisibility(View.VISIBLE);

			ApplicationConfiguration ac = getApplicationConfiguration();
			if(ac==null){
				ac = getApplicationConfiguration(true);
			}
			if(ac!=null){
				emptyView.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));
				emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
				Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
				if(tf!=null)
					emptyView.setTypeface(tf);
				if(ac.getTableCellPrimaryFontPoints()!=0)
					emptyView.setTextSize((float)ac.getTableCellPrimaryFontPoints());
			}
			finishLoading();

			// retry once
			if (trialCount == 0) {
				// trialCount limits the retry to one extra call: the nested call sees 1 and stops,
				// and a later successful load resets it to 0.
				trialCount = 1;
				initData();
			}
		}
		else
		{
			trialCount = 0;
			String detail = contentItem.getContentDetail();

			// Documents open through openDocument and this screen then closes; images load as a
			// URL with the language and user-agent headers; anything else is treated as HTML.
			if("Document".equals(contentItem.getContentHeader().getContentDataType()))
			{
				openDocument(detail,true);
			}
			else if("Image".equals(contentItem.getContentHeader().getContentDataType()))
			{
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
	 	extraHeaders.put("x-bally-useragent", App.getUserAgent());

				contentView.loadUrl(detail, extraHeaders); 
			}
			else
			{

				//remove unwanted meta-tag adding in content
				final String mvMeta = "<meta name=\"viewport\"";
				// Drops the first viewport meta tag, from its start to the next ">", but only if
				// it does not start at index 0. Example: "<p>x</p><meta name="viewport"
				// content="w">y" becomes "<p>x</p>y".
				int mvInd = detail.indexOf(mvMeta);
				if (mvInd > 0) {
					int endInd = detail.indexOf(">", mvInd);
					detail = detail.substring(0, mvInd) + detail.substring(endInd + 1);
				}
				
				// On Android versions below 8, object tags are rewritten into links by
				// handleVideoTags.
				if(Utils.getAndroidVersion() < 8)						
					detail = handleVideoTags(this, detail);

				// Called through reflection, so if the method is missing on the running version
				// the call only lands in the empty catch.
				if(Utils.getAndroidVersion() > 5)
				try {
					Method m = WebView.class.getMethod("setScrollbarFadingEnabled",
							boolean.class);
					m.invoke(contentView, true);
				} catch (Exception e) {
				}

				if (contentView!=null)
				{
					detail = detail.replaceAll("\\'www.","\\'http://www.");
					detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;","\"");

					//change position of scroll bar
					contentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					contentView.setMapTrackballToArrowKeys(false);

					// On API 16 to 18 the HTML is loaded with a fixed http base URL; other
					// versions load it with no base URL.
					if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)) {
						contentView.loadDataWithBaseURL("http://mobileapp.example/", detail, "text/html", "UTF-8", null);
					} else {
						contentView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
					}
					finishLoading();

					// Zoom support, with the built-in controls, is enabled only for headers marked
					// for zoom.
					if (contentItem.getContentHeader().isForZoom()) {
						contentView.getSettings().setSupportZoom(true);
						contentView.getSettings().setBuiltInZoomControls(true);
					} else {
						contentView.getSettings().setSupportZoom(false);
					}
				}
				// Kept for the game fallback in onPageStarted and for the email share body.
				tempDetails = detail;

				try {
					final ContentToolBar contentToolBar = getApplicationConfiguration().getContentToolBar();
					boolean tellFriend = false;
					boolean showAppBar = true; 
					// Any share flag sets tellFriend and keeps the toolbar; otherwise the bookmark
					// or rating flags keep it. With none of these flags the toolbar is hidden and
					// the WebView fills the layout.
					if (contentItem.getContentHeader().isForTellFriend() ||
							contentItem.getContentHeader().isForFacebook() ||
							contentItem.getContentHeader().isForTwitter()) {
						tellFriend = true;
					}
					else if  (contentItem.getContentHeader().isForBookmark() ||
							contentItem.getContentHeader().isForRating() ||
							tellFriend) {
						showAppBar=true;
					} else {
						showAppBar=false;
						findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						final ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						contentView.setLayoutParams(params);
					}

					//Default behavior when content toolbar is not configured            
					if(contentToolBar == null  && showAppBar){

						// Default toolbar, used when no ContentToolBar is configured: the
						// bookmark, rate and share buttons are shown according to the header
						// flags, each with 10 dp padding.
						LinearLayout actionsContainer = (LinearLayout)findViewById(R.id.actionsContainer);    
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setPadding(Utils.fromDipToPixels(this, 10), 0, 0, 0);
						//Display default icons
						actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(getApplicationConfiguration()));

						if (contentItem.getContentHeader().isForBookmark()) {
							boolean isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid());
							findViewById(R.id.setBookmarkButton).setVisibility(!isBookmarkAdded ? View.VISIBLE : View.GONE);
							findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarkAdded ? View.VISIBLE : View.GONE);
						} else {
							findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
							findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
						}

						findViewById(R.id.setBookmarkButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.removeBookmarkButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						(findViewById(R.id.rateButton)).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);
						findViewById(R.id.shareButton).setVisibility(tellFriend ? View.VISIBLE : View.GONE);
						findViewById(R.id.shareButton).setPadding(Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));

						sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);

						// Share targets also depend on configuration: an empty sharing link URL
						// hides both Facebook and Twitter, an empty Twitter consumer key hides
						// Twitter, and an empty Facebook app id hides Facebook.
						if (getApplicationConfiguration().getSharingLinkServiceURL().equals("") )
						{
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
						}
						if (getApplicationConfiguration().getTwitterConsumerKey().equals(""))
						{
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
						}

						if (getApplicationConfiguration().getFacebookAppId().equals(""))
						{
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
						}
						
						if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating() && !tellFriend) {
							findViewById(R.id.actionsContainer).setVisibility(View.GONE);
							final ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							contentView.setLayoutParams(params);
						}
					}

					//==========================================================================
					//Configured Content toolbar is displayed when its not null
					//==========================================================================					
					if(contentToolBar != null && showAppBar){						 
						// Configured toolbar: the background uses the configured opacity, and a
						// rate control replaces the rate button with the inline RatingBar followed
						// by a 20-pixel spacer.
						final int opacity = contentToolBar.getOpacity();
							final LinearLayout actionsContainer = (LinearLayout)findViewById(R.id.actionsContainer);							
							
							actionsContainer.setVisibility(View.VISIBLE);
							actionsContainer.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(),opacity));

							if(contentToolBar.isRateControl())
							      {
					                 findViewById(R.id.rateButton).setVisibility(View.GONE);
					                 findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
									LinearLayout linear = new LinearLayout(this);
									LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(20, 1);
									linear.setLayoutParams(lparams);
									
									actionsContainer.addView(linear);
									//Add space
							      }
							 if( contentToolBar.getButtonList() != null){
								 for(int i=0;i<contentToolBar.getButtonList().size();i++){
								 // Each configured button becomes an ImageView whose id matches a
								 // branch in onClick, so a tap on it is routed like a tap on the
								 // default button.
								 final ContentToolBar.ToolbarButton button = contentToolBar.getButtonList().get(i);								
								 String imgSrc = button.getImg(); 
								     final ImageView iv = new ImageView(this);
								     iv.setOnClickListener(this);

									 if(button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK))
										  iv.setId(R.id.toFacebook);
									 else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE))
										 {
						                 findViewById(R.id.rateButton).setVisibility(View.GONE);
						                 findViewById(R.id.rateBarInline).setVisibility(View.GONE);
										  iv.setId(R.id.rateButton);
										 }
									 else  if(button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER))
										  iv.setId(R.id.toTwitter);
									 else  if(button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL))
										  iv.setId(R.id.toEmail);
									 else  if(button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK)) {
										// For a bookmark button no image is loaded; instead the
										// existing set and remove bookmark buttons are toggled.
										if(contentItem.getContentHeader().isForBookmark()) {
											imgSrc = null;
											if(BookmarkManager.getInstance().isBookmarked(contentItem.getContentHeader().getCid()))
											{
												ImageView ivSetBookMarkButton = (ImageView)findViewById(R.id.setBookmarkButton);
												ivSetBookMarkButton.setVisibility(View.VISIBLE);
												ImageView ivRemoveBookMarkButton = (ImageView)findViewById(R.id.removeBookmarkButton);
												ivRemoveBookMarkButton.setVisibility(View.GONE);
											}else													
										{
												ImageView ivSetBookMarkButton = (ImageView)findViewById(R.id.setBookmarkButton);
												ivSetBookMarkButton.setVisibility(View.GONE);
												ImageView ivRemoveBookMarkButton = (ImageView)findViewById(R.id.removeBookmarkButton);
												ivRemoveBookMarkButton.setVisibility(View.VISIBLE);

										}
								}
								   }
									 
									 
									 
								 
                        // Icons load through Utils.setDrawable at 48x48; action forwards to
                        // fastAction through runOnUiThread. fastAction sizes the view to 1.5 times
                        // the icon, so 48 by 48 becomes 72 by 72.
                        if(imgSrc != null) {
						 Utils.setDrawable(imgSrc, 48, 48, new Utils.Action(){

								@Override
								public void fastAction(Drawable d) {
									iv.setImageDrawable(d);
									iv.setLayoutParams(new LinearLayout.LayoutParams((d.getIntrinsicWidth() * 3) / 2, (d.getIntrinsicHeight() * 3) / 2));
								}

								@Override
								public void action(final Drawable d) {							
							        Utils.disableThreadPolicy();	
							        runOnUiThread(new Runnable() {									
										@Override
										public void run() {
											fastAction(d);
										}
									});
								}										 
							 });	
						// Only Facebook, Twitter and email buttons whose header flag is set are
						// added to the bar, each followed by a 20-pixel spacer; the rate and
						// bookmark button views are built but not added.
						if((button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && (contentItem.getContentHeader().isForFacebook())) || (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && (contentItem.getContentHeader().isForTwitter())) || (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && (contentItem.getContentHeader().isForTellFriend())))
						   {
						   actionsContainer.addView(iv);
							LinearLayout linear = new LinearLayout(this);
							LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(20, 1);
							linear.setLayoutParams(lparams);
							
							actionsContainer.addView(linear);
						   }
                        }
								 }
							 }
					}

							 // Menu entries in the configuration set the visibility of the
							 // matching share popup items from the header flags.
							 if((contentToolBar.getMenuList() != null) && (contentToolBar.getMenuList().size() > 0)){
								 findViewById(R.id.shareButton).setVisibility(tellFriend ? View.VISIBLE : View.GONE);
								 for(int i=0;i<contentToolBar.getMenuList().size();i++){
									 ContentToolBar.ToolbarMenu menu = contentToolBar.getMenuList().get(i);
									 for(int j=0; j<menu.getButtonList().size();j++){
										 ContentToolBar.ToolbarButton menuButton = menu.getButtonList().get(j);
										 if(menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)){
											 sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
										 }else if(menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)){
											 sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
										 } else if(menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)){
											 sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
										 }
									 }										 
								 }								
							 }

				}catch (Exception e){}

			}
		}
		

		try {
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);
		} catch(Exception e){}
	}

	/**
	 * Only URLs containing ".pdf" are handled, and anything else is ignored. A cached copy is
	 * shown at once unless DownloadManager reports a newer version; in that case the copy is
	 * deleted and downloaded again behind a non-cancelable progress dialog. finishThisActivity
	 * closes this screen after viewing, which initData uses when the entry itself is a document.
	 */
	private void openDocument(String detail, final boolean finishThisActivity) {
		if(detail.toLowerCase().contains(".pdf"))
		{
				final DownloadManager dm = DownloadManager.getInstance(EntryViewFragmentActivity.this);
			DownloadedFile df = dm.getDownloadedFile(detail);
			if(df!=null) {
				if(dm.isUpdatedVersionExists(df)) {
					dm.removeFile(df);
					df = null;
				}
			}

			if(df!=null){
				Utils.viewDownloadedFile(EntryViewFragmentActivity.this, df);
				if(finishThisActivity)
					finish();
			}
			else{
				final ProgressDialog progressDialog = new ProgressDialog( EntryViewFragmentActivity.this );
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The listener removes itself after one finished download, so later downloads do
				// not open the viewer from this screen again.
				dm.addDownloadListener(new DownloadManager.DownloadListener(){
					@Override
					public void onDownloadStarted(String url) {
					}
					@Override
					public void onDownloadFinished(final DownloadedFile df) {
					    Utils.disableThreadPolicy();	
					    runOnUiThread(new Runnable() {
			                    public void run() {
			                    	progressDialog.dismiss();
					                 Utils.viewDownloadedFile(EntryViewFragmentActivity.this, df);
					                 if(finishThisActivity)
									    finish();
			                    }   
					    });
						dm.removeDownloadListener(this);								
					}

					@Override
					public void onDownloadProgress(DownloadedFile df, long size,
							long downloaded) {
						progressDialog.setProgress((int)downloaded);
						progressDialog.setMax((int)size);
					}
				});
				dm.downloadAndSave(detail);
			}
		}
	}

		/**
	    * Replaces embedded video object tags in the content with links to the dfmp video player.
	    * @param context
	    * @param detail - ContentDetail
	    * @return detail
	*/
	public static String handleVideoTags(Context context, String detail) {
		// The link scheme is built from "dfmp", the dfmp_postfix string and "://", and each video
		// URL is appended after "EmbeddedVideo/".
		final String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";

		final String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";

		// Replaces one object block per pass until none remain. An object without a "movie" param
		// stops the loop and leaves it, and any later objects, unchanged. Example: an object with
		// movie "v.mp4" becomes a link to EmbeddedVideo/v.mp4 around a table that shows the
		// preview image, sized by the object's width and height.
		while(detail.contains("<object"))
		{
			int objInd =  detail.indexOf("<object");
			int objEnd = detail.indexOf("</object>", objInd) + "</object>".length();
			
		    String url =  getParamValue(detail, "movie", objInd);
		    if (url==null) {
		    	break;
		    }
			String preview =  getParamValue(detail, "preview", objInd);
			if (preview==null) {
				// A missing preview falls back to the bundled poster, so preview is never null
				// after this point.
				preview = "file:///android_asset/default_video_poster.png";
			}

			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
				if (preview!=null) {
			sb.append("<a href=\"").append(videoPrefix).append(url);
			sb.append("\"><table background=\"").append(preview);
			// Width and height come from the first such attributes after the object start, in the
			// form that getAttribute returns.
			String w = getAttribute(detail, "width", objInd);
			String h = getAttribute(detail, "height", objInd);
			sb.append("\" width=" ).append(w ).append(" height=").append(h).append(">"
					+ "<tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
		}else {
					sb.append("<a href=\"").append(videoPrefix).append(url).append("\">").
					append("<img src=\"file:///android_asset/default_video_poster.png\" /></a>");
				}
			sb.append(detail.substring(objEnd));
			detail = sb.toString();
		}
		return detail;
	}
	    /**
	     * Returns the value of the first <param name="pname" value="..."> found at or after
	     * indToStart, up to the next "\">", or null if there is no such param. Example: for pname
	     * "movie" and <param name="movie" value="v.mp4"> it returns "v.mp4". The text must match
	     * exactly, so a different attribute order or spacing is not found.
	     */
	    private static String getParamValue(String detail, String pname, int indToStart){
	    	int EMB_Src =   detail.indexOf("<param name=\"" + pname + "\" value=\"", indToStart);
		    if(EMB_Src < 0)
		    	return null;
		    EMB_Src += ("<param name=\"" + pname + "\" value=\"").length();
		    int EMB_SrcEnd = detail.indexOf("\">",EMB_Src);
		    return detail.substring(EMB_Src,EMB_SrcEnd);
	    }  	
		
		/**
		 * Finds the first attrName=" at or after indToStart and returns the text after it up to
		 * and including the closing quote; for width="320" it returns 320" with the quote. Returns
		 * null if the attribute is absent.
		 */
		private static String getAttribute(String detail, String attrName, int indToStart){
	    	int EMB_Src =   detail.indexOf(attrName + "=\"", indToStart);
		    if(EMB_Src < 0)
		    	return null;
		    EMB_Src += (attrName + "=\"").length();
		    int EMB_SrcEnd = detail.indexOf("\"",EMB_Src);
			EMB_SrcEnd += "\"".length();
		    return detail.substring(EMB_Src,EMB_SrcEnd);
	    } 

	/**
	 * Dispatches clicks by view id for both the default toolbar buttons and the configured toolbar
	 * icons, which reuse the same ids; unknown ids go to the base class. contentItem must already
	 * be loaded, since its header is read before any branch.
	 */
	@Override
	public void onClick(View v) {
		final ContentHeader contentItemHeader = contentItem.getContentHeader();
		if (v.getId() == R.id.rateButton) {
			// The rating dialog is built fresh on each tap and cannot be canceled with Back; only
			// its Rate or Cancel buttons close it.
			rateDialog = new Dialog(this, R.style.cust_rate_dialog);
		    rateDialog.setContentView(R.layout.rating_layout);
		    rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);

			// set the custom dialog components - text, image and button
			final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
			final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
			final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
			final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
			final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);

			// Each star tap fills stars two to five up to the tapped one, empties the rest, stores
			// rateValue and stops the animation flag; the first star's image is left unchanged.
			startRateOne.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					startRateTwo.setImageResource(R.drawable.empty_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					 rateValue = 1;
					 isAnimationRunning = false;
				}
			});

			startRateTwo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 2;
					isAnimationRunning = false;
				}
			});

			startRateThree.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 3;
					isAnimationRunning = false;
				}
			});

			startRateFour.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					 rateValue = 4;
					 isAnimationRunning = false;
				}
			});

			startRateFive.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					rateValue = 5;
					isAnimationRunning = false;
				}
			});

			Button button = (Button)rateDialog.findViewById(R.id.RateBtn);
			button.setOnClickListener(new View.OnClickListener()
					{
			   @Override
			   public void onClick(View v)
			   {
					// Sends rateValue for the intent's entry id on a background thread. A null or
					// empty id skips the request but still dismisses the dialog, and any failure
					// is only logged.
					final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
			  		new Thread(){
										@Override
										public void run(){
										  try{
										    if(contentId!=null && !contentId.equals(""))
									       BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
											
											rateDialog.dismiss();
										  }catch(Exception e){
											 Log.e("bug","unable to rate" , e);
										  }
										}
									}
									.start();
				   }
					});

			Button cancelBtn = (Button)rateDialog.findViewById(R.id.CancelBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener()
					{
			   @Override
			   public void onClick(View v)
			   {
				   rateDialog.dismiss();
		    	  
				   
			   }
					});

			rateDialog.show();


			 final Handler handler = new Handler();
	                 final Runnable runnable = new Runnable()
	                    {
	                          // counter starts at -4, so four steps pass with no change; steps 1
	                          // to 5 fill one to five stars, 6 to 10 keep all five, and 11 resets
	                          // to 0 so the cycle repeats.
	                          int counter = -4;

	                          @Override
	                          public void run()
	                          {
	                           while(isAnimationRunning)
	                           {
	                            counter++;
	                           if(counter==1)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	        					   startRateTwo.setImageResource(R.drawable.empty_star);
	        					  startRateThree.setImageResource(R.drawable.empty_star);
							   startRateFour.setImageResource(R.drawable.empty_star);
							  startRateFive.setImageResource(R.drawable.empty_star);
	                           }
	                           else if(counter==2)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					  startRateThree.setImageResource(R.drawable.empty_star);
							   startRateFour.setImageResource(R.drawable.empty_star);
							   startRateFive.setImageResource(R.drawable.empty_star);
	                           }
	                           else if(counter==3)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					  startRateFour.setImageResource(R.drawable.empty_star);
							  startRateFive.setImageResource(R.drawable.empty_star);
	                           }
	                           
	                           else if(counter==4)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					   startRateFour.setImageResource(R.drawable.highlight_star);
	    					  startRateFive.setImageResource(R.drawable.empty_star);
	                           }
	                           
	                           else if(counter==5)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					   startRateFour.setImageResource(R.drawable.highlight_star);
	    					   startRateFive.setImageResource(R.drawable.highlight_star);
	                           }
	                           
	                           else if(counter==11)
	                           {
	                            counter=0;
	                           }
	                           }
	                           }
	                    };

	            if(rateDialog.isShowing())
	                    {
	                          Timer timer = new Timer();
	                          timer.schedule(new TimerTask()
	                          {
	                                 @Override
	                                 public void run()
	                                 {
	                                 }
	                          }, 0, 300);
	                    }

		} else if(v.getId() == R.id.rateBarInline){
			// The RatingBar value is truncated to an int, so 3.5 stars is sent as 3; the request
			// runs on a background thread and failures are only logged.
			final int rating = (int) ((RatingBar)v.findViewById(R.id.rateBarInline)).getRating();
			final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
	  		new Thread(){
										@Override
										public void run(){
										  try{
										    if(contentId!=null && !contentId.equals("")){
									       BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rating);
										    }									
										  }catch(Exception e){
											 Log.e("bug","unable to rate" + e);
										  }
										}
									}
									.start();
		} else if(v.getId() == R.id.shareButton) {
			// Measures the popup with unspecified specs to learn its size, then shows it
			// right-aligned above the button. Example: a 100x50 button and a 200x150 popup give
			// offsets -100 and -200, which puts the popup's bottom at the button's top.
			View view = sharePopup.getContentView();
			view.measure(0, 0);
			sharePopup.showAsDropDown(v, v.getWidth() - view.getMeasuredWidth(), -v.getHeight() - view.getMeasuredHeight());
		} else if(v.getId() == R.id.toEmail) {
			sharePopup.dismiss();
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItemHeader.getTitle());
			// Page HTML that contains a locationUpdateFunction call has everything up to its first
			// ";" cut off; Html.fromHtml then turns the remaining HTML into styled text for the
			// mail body.
			String newTempDetails = tempDetails;
				if(newTempDetails.contains("locationUpdateFunction"))
			newTempDetails=newTempDetails.substring(newTempDetails.indexOf(";") + 1);
			emailIntent.putExtra(Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(newTempDetails));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
		} else if(v.getId() == R.id.toTwitter) {
			sharePopup.dismiss();
			final Intent twitterIntent = new Intent(this, PostToTwitterActivity.class); 
			// Twitter gets the sharing service URL plus the entry cid, shortened through the
			// resource manager; if shortening fails, the long link is kept. Facebook below always
			// gets the long link.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			try {
			shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
			} catch (Exception e) {
			}
			twitterIntent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
			startActivity(twitterIntent);
		} else if(v.getId() == R.id.toFacebook) {
			sharePopup.dismiss();
			final Intent facebookIntent = new Intent(this, PostToFacebookActivity.class); 
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			facebookIntent.putExtra("body", contentItemHeader.getTitle() + " - " +  getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
			startActivity(facebookIntent);
		} else if (v.getId() == R.id.setBookmarkButton) {
			// Adding an existing bookmark only shows a toast; on success the set button is swapped
			// for the remove button.
			final boolean isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
			if (!isBookmarkAdded) {
				final Bookmark bookmark = new Bookmark();
				bookmark.setId(contentItemHeader.getCid());
				bookmark.setTitle(contentItemHeader.getTitle());
				bookmark.setSummary(contentItemHeader.getSummary());
				BookmarkManager.getInstance().saveBookmark(bookmark);
				findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
				Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			}
		}else if (v.getId() == R.id.removeBookmarkButton) {
			// Removal does no existence check, and the buttons swap back either way.
			BookmarkManager.getInstance().removeBookmark(contentItemHeader.getCid());
			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();

		} else {
			super.onClick(v);
		}
	}

/**
 * A pending FragmentTabsPager.currentIntent is started once and cleared, and this screen closes;
 * otherwise normal back handling applies.
 */
@Override
	public void onBackPressed() {
		if (FragmentTabsPager.currentIntent!=null){
			startActivity(FragmentTabsPager.currentIntent);
			FragmentTabsPager.currentIntent = null;
			this.finish();
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Cached bookmark state for the action bar toggle; it is read again from BookmarkManager
	 * before every toggle.
	 */
	private boolean isBookmarkAdded = false;

	/**
	 * Adds three always-visible action items: a bookmark toggle, a rating dialog and a share
	 * submenu with Facebook, Gmail and Twitter entries. Each click handler returns false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		 

		 if(contentItem != null){
		 contentItemHeader = contentItem.getContentHeader();
        isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
		 }
		 
		   // The first item toggles the bookmark; its icon is set once and does not follow the
		   // bookmark state.
		   SubMenu subOpts2 = menu.addSubMenu("");
		 subMenu2Item = subOpts2.getItem(); 
		 if(useDarkAssets)
		 	subMenu2Item.setIcon(R.drawable.ic_add_bookmark_gray);
		 else
		 	subMenu2Item.setIcon(R.drawable.ic_add_bookmark);

		 subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 subMenu2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			  @Override
			  public boolean onMenuItemClick(MenuItem item) {
						  // The header is read again on each tap because content may load after
						  // the menu was built; with no content the tap does nothing.
						  contentItemHeader = contentItem != null ? contentItem.getContentHeader() : null;
						  if (contentItemHeader!=null) {
						      	isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());

								 if(isBookmarkAdded)
								 {
									 BookmarkManager.getInstance().removeBookmark(contentItemHeader.getCid());
								 Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkRemoved, Toast.LENGTH_SHORT).show();
								 }
								 else
								 {
									 final Bookmark bookmark = new Bookmark();
									 bookmark.setId(contentItemHeader.getCid());
									 bookmark.setTitle(contentItemHeader.getTitle());
									 bookmark.setSummary(contentItemHeader.getSummary());
									 BookmarkManager.getInstance().saveBookmark(bookmark);
								     View v1 = findViewById(R.id.setBookmarkButton);
			                         if (v1!=null) {
				                        v1.setVisibility(View.GONE);
			                         }
			                         v1 = findViewById(R.id.removeBookmarkButton);
			                         if (v1!=null) {
			                        	v1.setVisibility(View.VISIBLE);
			                         }
									   Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
								 }
								 // Flips the cached state to match the add or remove just done.
								 isBookmarkAdded = !isBookmarkAdded;
						  }
						  return false;
			  }
		 });

		 // Second item: opens a rating dialog like the one in onClick, but its star taps do not
		 // touch isAnimationRunning.
		 SubMenu subOpts3 = menu.addSubMenu("");
		 MenuItem subMenuItem3 = subOpts3.getItem();
			if(useDarkAssets)
		 	subMenuItem3.setIcon(R.drawable.ic_rate_star_gray);
			else
			subMenuItem3.setIcon(R.drawable.ic_rate_star);

		 subMenuItem3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 subMenuItem3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			  @Override
			  public boolean onMenuItemClick(MenuItem item) {
				   rateDialog = new Dialog(EntryViewFragmentActivity.this, R.style.cust_rate_dialog);
				   rateDialog.setContentView(R.layout.rating_layout);
				   rateDialog.setTitle(R.string.rateThis);
				   rateDialog.setCancelable(false);


				   // set the custom dialog components - text, image and button
	                final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
	                final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
	                final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
	                final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
	                final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);

					 // If the layout lacks any of the five star views, the dialog is not shown.
					 if ((startRateOne==null) ||
						 (startRateTwo==null) ||
						 (startRateThree==null) ||
						 (startRateFour==null) ||
						 (startRateFive==null)) {
						 return false;
					 }

					startRateOne.setOnClickListener(new View.OnClickListener()
	                {
	                       @Override
	                       public void onClick(View arg0)
	                       {
	                    	startRateTwo.setImageResource(R.drawable.empty_star);
	    					startRateThree.setImageResource(R.drawable.empty_star);
	    					startRateFour.setImageResource(R.drawable.empty_star);
						   startRateFive.setImageResource(R.drawable.empty_star);
	    					 rateValue = 1;
	                       }
	                });

					startRateTwo.setOnClickListener(new View.OnClickListener()
	                {
	                       @Override
	                       public void onClick(View v)
	                       {
	    					startRateTwo.setImageResource(R.drawable.highlight_star);
	    					startRateThree.setImageResource(R.drawable.empty_star);
	    					startRateFour.setImageResource(R.drawable.empty_star);
	    					startRateFive.setImageResource(R.drawable.empty_star);

	    					rateValue = 2;
	                       }
	                });

					startRateThree.setOnClickListener(new View.OnClickListener()
	                {
	                       @Override
	                       public void onClick(View v)
	                       {
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					   startRateFour.setImageResource(R.drawable.empty_star);
	    					   startRateFive.setImageResource(R.drawable.empty_star);

	    					    rateValue = 3;
	                       }
	                });

					startRateFour.setOnClickListener(new View.OnClickListener()
	                {
	                       @Override
	                       public void onClick(View v)
	                       {
	    					 startRateTwo.setImageResource(R.drawable.highlight_star);
	    					 startRateThree.setImageResource(R.drawable.highlight_star);
	    					 startRateFour.setImageResource(R.drawable.highlight_star);
						     startRateFive.setImageResource(R.drawable.empty_star);
	    					 rateValue = 4;
	                       }
	                });

					startRateFive.setOnClickListener(new View.OnClickListener()
	                {
	                       @Override
	                       public void onClick(View v)
	                       {
	    					startRateTwo.setImageResource(R.drawable.highlight_star);
	    					startRateThree.setImageResource(R.drawable.highlight_star);
	    					startRateFour.setImageResource(R.drawable.highlight_star);
	    					startRateFive.setImageResource(R.drawable.highlight_star);
	    					 rateValue = 5;
	                       }
	                });

	                Button button = (Button)rateDialog.findViewById(R.id.RateBtn);
					 if (button!=null) {
		                button.setOnClickListener(new View.OnClickListener()
		                        {
		                       @Override
		                       public void onClick(View v)
		                       {
		                    	 final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
		                    		new Thread(){
		                    									@Override
		                    									public void run(){
		                    									  try{
		                    										if(contentId!=null && !contentId.equals(""))
		                    									       BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);

		                    										rateDialog.dismiss();
		                    									  }catch(Exception e){
		                    										 Log.e("bug","unable to rate" , e);
		                    									  }
		                    									}
		                    								}
		                    								.start();

		                       }
		                        });
					 }
	                Button cancelBtn = (Button)rateDialog.findViewById(R.id.CancelBtn);
					 if(cancelBtn!=null) {
						 cancelBtn.setOnClickListener(new View.OnClickListener()
								 {
								 @Override
								 public void onClick(View v)
								 {
									 rateDialog.dismiss();
								 }
								 });
					 }
	                rateDialog.show();


	                 final Handler handler = new Handler();
	                 final Runnable runnable = new Runnable()
	                    {
	                          // Same star cycle as the dialog in onClick, but advancing one step
	                          // per run call.
	                          int counter = -4;

	                          @Override
	                          public void run()
	                          {
	                            counter++;
	                           if(counter==1)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	        					   startRateTwo.setImageResource(R.drawable.empty_star);
	        					  startRateThree.setImageResource(R.drawable.empty_star);
							   startRateFour.setImageResource(R.drawable.empty_star);
							  startRateFive.setImageResource(R.drawable.empty_star);
	                           }
	                           else if(counter==2)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					  startRateThree.setImageResource(R.drawable.empty_star);
							   startRateFour.setImageResource(R.drawable.empty_star);
							   startRateFive.setImageResource(R.drawable.empty_star);
	                           }
	                           else if(counter==3)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					  startRateFour.setImageResource(R.drawable.empty_star);
							  startRateFive.setImageResource(R.drawable.empty_star);
	                           }

	                           else if(counter==4)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					   startRateFour.setImageResource(R.drawable.highlight_star);
	    					  startRateFive.setImageResource(R.drawable.empty_star);
	                           }

	                           else if(counter==5)
	                           {
	                        	   startRateOne.setImageResource(R.drawable.highlight_star);
	    					   startRateTwo.setImageResource(R.drawable.highlight_star);
	    					   startRateThree.setImageResource(R.drawable.highlight_star);
	    					   startRateFour.setImageResource(R.drawable.highlight_star);
	    					   startRateFive.setImageResource(R.drawable.highlight_star);
	                           }

	                           else if(counter==11)
	                           {
	                            counter=0;
	                           }
	                           }
	                    };

	            if(rateDialog.isShowing())
	                    {
	                          Timer timer = new Timer();
	                          timer.schedule(new TimerTask()
	                          {
	                                 @Override
	                                 public void run()
	                                 {
									 }
	                          }, 0, 300);
	                    }



			  return false;
			  }
		 });
		
		 // Third item: a share submenu whose entries do nothing until contentItem is loaded.
		 SubMenu subOpts = menu.addSubMenu("");
		 MenuItem  subMenuItem = subOpts.add("Facebook");
		 subMenuItem.setIcon(R.drawable.facebook);
		 subMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			  @Override
			  public boolean onMenuItemClick(MenuItem item) {
				  if(contentItem != null)
				  {
					   Intent i = new Intent(EntryViewFragmentActivity.this, PostToFacebookActivity.class); 
						String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
						i.putExtra("body", contentItem.getContentHeader().getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
						startActivity(i);
				  }
				  return false;
			  }
		 });

		 // Sends the same mail as the toolbar email button, but with type message/rfc822.
		 subMenuItem = subOpts.add("Gmail");
		 subMenuItem.setIcon(R.drawable.ic_gmail);
		 subMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  @Override
					  public boolean onMenuItemClick(MenuItem item) {
								  if(contentItem != null)
							  {
								final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("message/rfc822");
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItem.getContentHeader().getTitle());
								String newTempDetails = tempDetails;
									if(newTempDetails.contains("locationUpdateFunction"))
								    newTempDetails=newTempDetails.substring(newTempDetails.indexOf(";") + 1);
								emailIntent.putExtra(Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" + Html.fromHtml(newTempDetails));
								startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
							  }
							  return false;
					  }
		 });
		 
		 subMenuItem = subOpts.add("Twitter");
		 subMenuItem.setIcon(R.drawable.twitter);
		 subMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  @Override
					  public boolean onMenuItemClick(MenuItem item) {
								  if(contentItem != null)
								  {
									   Intent i = new Intent(EntryViewFragmentActivity.this, PostToTwitterActivity.class); 
										String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
										try{
										shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
										}catch(Exception e){}
										i.putExtra("body", contentItem.getContentHeader().getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
										 startActivity(i);
								  }
								  return false;
					  }
		 });
		 
		
		 // The submenu's own item carries the share icon shown in the action bar.
		 MenuItem subMenu1Item = subOpts.getItem(); 	 if(useDarkAssets)
		 	subMenu1Item.setIcon(R.drawable.ic_social_share_gray);
		 else
		 	subMenu1Item.setIcon(R.drawable.ic_social_share);

			subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		 return super.onCreateOptionsMenu(menu);
	}	



	/**
	 * Dropdown navigation is not used here; returning false reports the event as unhandled.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		
		return false;
	}

	/**
	 * Stores each fix and pushes it into the page only if loading has finished; otherwise
	 * onPageFinished pushes the stored fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation = location;
		if(isPageLoadFinished)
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
	
	/**
	 * Reactivates Facebook app-event logging when an app id is set, then loads content: with an
	 * entry id it fetches the ContentItem asynchronously and renders it on the UI thread, and
	 * without one it loads the ENTRY_URL extra directly.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}

		String entryId = getIntent().getStringExtra(ENTRY_ID_PARAM);
		if(entryId!=null){
			//load data only when we switch to a new entry, if contentItem value is null or if app refresh isn't disabled
			if(!entryId.equals(currentEntryId) || contentItem == null || !contentItem.getContentHeader().isDisableAppRefresh()){
				// Reached for a new entry, when nothing is loaded yet, or when the header allows
				// refresh. Example: returning to the same entry whose header sets
				// disableAppRefresh skips the fetch and keeps the current page.
				currentEntryId = entryId;

			try{
				final String sessionId = getSessionId(false);
					// Without a session id no request is made and the screen stays as it is.
					if(sessionId!=null){
						ApplicationConfiguration config = sessionId!=null ? getApplicationConfiguration() : null;
						BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId, new XmlResourceLoadedCallback<ContentItem>() {
					
							@Override
							public void xmlResourceLoaded(ContentItem contentItem) {

								EntryViewFragmentActivity.this.contentItem = contentItem;
								Utils.disableThreadPolicy();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try{
											// The 200 ms sleep blocks the UI thread before the
											// action bar check and initData run.
											Thread.sleep(200);
				
											//hide the action bar if the content asks for it
											if (contentItem!=null && contentItem.getContentHeader().isHideNavBar()) {
												getActionBar().hide();
											}
				
											initData();
										}catch(Exception e){
											Log.d(TAG, e.getMessage());
										}
									}
								});
								}
						});
					}
				} catch (Exception ex) {
					// A failure while starting the request is logged, sent through
					// Utils.sendExceptionToDeveloper, and ends the loading indicator.
					Log.e(TAG, "onCreate", ex);
					Utils.sendExceptionToDeveloper(this, ex);
					finishLoading();
				}
			}
		} else {
			// Used for screens opened on a bare URL; the URL is sent with the same language and
			// user-agent headers as content images.
			String url = getIntent().getStringExtra(ENTRY_URL);
			if(url!=null) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
		extraHeaders.put("x-bally-useragent", App.getUserAgent());

				contentView.loadUrl(url, extraHeaders);
			}
		}
	}

	/**
	 * Used by "//bookmark" links in the page. Unlike the toolbar button it never removes a
	 * bookmark and does not swap the set and remove buttons, and contentItem must already be
	 * loaded.
	 */
	private void saveBookmark() {
		final ContentHeader contentItemHeader = contentItem.getContentHeader();
		boolean isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(contentItemHeader.getCid());
		if (!isBookmarkAdded) {
			final Bookmark bookmark = new Bookmark();
			bookmark.setId(contentItemHeader.getCid());
			bookmark.setTitle(contentItemHeader.getTitle());
			bookmark.setSummary(contentItemHeader.getSummary());

			BookmarkManager.getInstance().saveBookmark(bookmark);

			Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "This page is already bookmarked.", Toast.LENGTH_LONG).show();
		}
	}

}
