/*
 * Shows one item at a time in a WebView below a title TextView, filling the tablet's entry pane.
 * updateEntryView is the entry point: a URL loads straight away, while content and map items are
 * fetched through the resource manager, whose callback posts the result to the UI thread for
 * showContentItem or showMap. currentCid, isHtmlActiveLocation and lastKnownLocation are set by
 * updateEntryView and read later by the WebViewClient when a page finishes or a link is tapped.
 * onCreateView must have run first, since it creates both views and the client.
 */
package com.talreria.core.tablet.fragment;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.EntryViewFragmentActivity;
import com.talreria.core.MapActivityForKindle;
import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Entry pane of the tablet screen: shows a content item (its title above its body) the way
 * EntryViewFragmentActivity does on a phone, a URL, or, where no map fragment is used (Amazon), an
 * item on a web map as MapActivityForKindle does.
 */
public class TabletEntryViewFragment extends SherlockFragment {
	private static final String TAG = "TabletEntryViewFragment";

	private TextView titleView;
	private WebView contentView;
	/**
	 * The item now shown; it is passed to the activity helper with each tapped link.
	 */
	private String currentCid;
	/**
	 * Read once per updateEntryView that asks for location; it stays null when there is no
	 * permission, no enabled provider or no fix.
	 */
	private Location lastKnownLocation;
	private boolean isHtmlActiveLocation = false;

	public TabletEntryViewFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tablet_entry_view, container, false);
		titleView = (TextView) v.findViewById(R.id.tabletEntryTitle);
		contentView = (WebView) v.findViewById(R.id.tabletEntryWebView);
		// Appends the app's user agent to the WebView's default one, joined by ";".
		contentView.getSettings().setUserAgentString(contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent());
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setDomStorageEnabled(true);
		contentView.getSettings().setLoadsImagesAutomatically(true);
		contentView.setWebChromeClient(new WebChromeClient() {});
		contentView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every finished page, redirects included. The page must define
				// locationUpdateFunction. It gets latitude, longitude, altitude, the accuracy
				// twice, and a constant.
				if (isHtmlActiveLocation && lastKnownLocation != null) {
					view.loadUrl("javascript:locationUpdateFunction(" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude()
							+ "," + lastKnownLocation.getAltitude() + "," + lastKnownLocation.getAccuracy() + "," + lastKnownLocation.getAccuracy()
							+ "," + 10000 + ")");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// App links (dfmp...) go to the helper, as in EntryViewFragmentActivity.
				if (((SherlockBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null, currentCid, url)) {
					return true;
				}
				if (url.toLowerCase().contains("//redirect/")) {
					// 11 is the length of "//redirect/". lastIndexOf means text after the last
					// marker is what gets loaded, and it gets the extra headers.
					view.loadUrl(url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11), getExtraHeaders());
					return true;
				}
				// False lets the WebView load the URL itself, without the extra headers.
				return false;
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// As a page of the phone pager (a Map category on Amazon devices) it shows the default map.
		if (getArguments() != null && getArguments().getBoolean("isMap")) {
			// A null cid selects the default map, and no location is sent to it.
			updateEntryView(null, getActivity(), false, true, false);
		}
	}

	/**
	 * Shows the content item cid. isUrl: cid is a URL to open. isMap: the map item cid (the default
	 * map when null) is shown on a web map. isHtmlActiveLocation: the page gets the device location
	 * through its locationUpdateFunction.
	 */
	public void updateEntryView(String cid, final FragmentActivity activity, boolean isUrl, boolean isMap, boolean isHtmlActiveLocation) {
		// Stored before any loading, so links tapped on the new page refer to this item.
		currentCid = cid;
		this.isHtmlActiveLocation = isHtmlActiveLocation;
		if (isHtmlActiveLocation) {
			// Read here, before the page loads, so onPageFinished already has it. When the flag is
			// false the old value is kept but never used.
			readLastKnownLocation(activity);
		}

		if (isUrl) {
			// A URL has no title, so the title view is hidden.
			showTitle(null);
			contentView.loadUrl(cid, getExtraHeaders());
			return;
		}

		// The session id goes with every resource request below.
		String sessionId = ((SherlockBaseAppActivity) activity).getSessionId(false);
		try {
			if (isMap) {
				BaseAppHelper.getResourceManager().getMapItem(sessionId, cid != null ? cid : MapActivityForKindle.DEFAULT_MAP,
						new XmlResourceLoadedCallback<MapItem>() {
							@Override
							public void xmlResourceLoaded(final MapItem mapItem) {
								// A map that failed to load leaves the pane showing whatever it
								// showed before.
								if (mapItem != null) {
									// The callback may arrive off the UI thread; views are touched
									// only on it.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showMap(mapItem);
										}
									});
								}
							}
						});
			} else {
				// A null content item is passed on, and showContentItem clears the pane for it.
				BaseAppHelper.getResourceManager().getContentItem(sessionId, cid, new XmlResourceLoadedCallback<ContentItem>() {
					@Override
					public void xmlResourceLoaded(final ContentItem contentItem) {
						Utils.disableThreadPolicy();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showContentItem(activity, contentItem);
							}
						});
					}
				});
			}
		} catch (Exception e) {
			// Failures in starting a load are only logged; the pane keeps its previous page.
			Log.e(TAG, "updateEntryView", e);
		}
	}

	/**
	 * The body is prepared as in EntryViewFragmentActivity: the viewport meta tag is dropped and the
	 * escaped markup restored; an Image item's detail is the image URL.
	 */
	private void showContentItem(Context context, ContentItem contentItem) {
		// Clears both the title and the body, leaving a blank page.
		if (contentItem == null) {
			showTitle(null);
			contentView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			return;
		}
		showTitle(contentItem.getContentHeader().getTitle());
		String detail = contentItem.getContentDetail();
		// Image items skip the markup rewriting and the zoom settings below.
		if ("Image".equals(contentItem.getContentHeader().getContentDataType())) {
			contentView.loadUrl(detail, getExtraHeaders());
			return;
		}
		// Removes the first viewport meta tag, from its start up to the next ">". For example,
		// "<p><meta name=\"viewport\" content=\"x\"><b>" becomes "<p><b>".
		int mvInd = detail.indexOf("<meta name=\"viewport\"");
		if (mvInd > 0) {
			int endInd = detail.indexOf(">", mvInd);
			detail = detail.substring(0, mvInd) + detail.substring(endInd + 1);
		}
		// On Android versions below 8, video tags are rewritten by handleVideoTags.
		if (Utils.getAndroidVersion() < 8) {
			detail = EntryViewFragmentActivity.handleVideoTags(context, detail);
		}
		detail = detail.replaceAll("\\'www.", "\\'http://www.");
		// Restores escaped markup for the three entities; "&amp;" is left as it is.
		detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
		// Only on API levels 16, 17 and 18 does the page get a fixed http base URL; on other
		// levels it has none.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			contentView.loadDataWithBaseURL("http://mobileapp.example/", detail, "text/html", "UTF-8", null);
		} else {
			contentView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
		}
		// Zoom and the built-in zoom controls follow the item header's zoom flag.
		contentView.getSettings().setSupportZoom(contentItem.getContentHeader().isForZoom());
		contentView.getSettings().setBuiltInZoomControls(contentItem.getContentHeader().isForZoom());
	}

	/** The same web map page MapActivityForKindle shows, centred on the item. */
	private void showMap(MapItem mapItem) {
		showTitle(mapItem.getContentHeader().getTitle());
		double latitude = mapItem.getContentHeader().getLatitude();
		double longitude = mapItem.getContentHeader().getLongitude();
		// Latitude and longitude are written into the script with Java's double formatting. The
		// map opens at zoom 18 in hybrid view and fills the page.
		String contentHTML = "<!DOCTYPE html> <html><head>"
				+ "<meta name='viewport' content='initial-scale=1.0, user-scalable=no' /> "
				+ " <style type='text/css'> html { height: 100% } body { height: 100%; margin: 0; padding: 0 } #map_canvas { height: 100% } </style> "
				+ "<script type='text/javascript' src='https://maps.googleapis.com/maps/api/js?sensor=true'> </script>"
				+ " <script type='text/javascript'> function initialize() { var mapOptions = {"
				+ " center: new google.maps.LatLng(" + latitude + "," + longitude + "), zoom: 18, mapTypeId: google.maps.MapTypeId.HYBRID };"
				+ " var map = new google.maps.Map(document.getElementById('map_canvas'), mapOptions); }</script>"
				+ "</head><body onload='initialize()'> <div id='map_canvas' style='width:100%; height:100%'></div></body></html>";
		contentView.loadDataWithBaseURL(null, contentHTML, "text/html", "utf-8", null);
	}

	private void showTitle(String title) {
		titleView.setText(title);
		// A null or empty title is hidden with GONE, so the body takes its space.
		titleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void readLastKnownLocation(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			// Asks for the best enabled provider with fine accuracy, low power and cost allowed.
			// Null means none is enabled, and then no location is read.
			String provider = locationManager.getBestProvider(criteria, true);
			lastKnownLocation = provider != null ? locationManager.getLastKnownLocation(provider) : null;
		} catch (SecurityException e) {
			// location permission not granted: the page gets no location
			lastKnownLocation = null;
		}
	}

	/**
	 * Builds a new map on each call: the device language (e.g. "en") as Accept-Language, plus the
	 * app user agent in its own header.
	 */
	private static Map<String, String> getExtraHeaders() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
		extraHeaders.put("x-bally-useragent", App.getUserAgent());
		return extraHeaders;
	}
}
