/*
 * Builds a JavaScript-enabled WebView as the whole screen, asks the resource manager for one
 * content item using the session id, and renders the item's detail HTML when it arrives, handing
 * app action links to the activity helper.
 */
package com.talreria.core;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.Log;

/*
 * Shows the postcard content item whose id comes in the "postcardId" extra.
 */
public class TemplateActivity extends SherlockBaseAppActivity {

	private static final String TAG = "TemplateActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView contentView = new WebView(this);
		// Appends the app's own agent after a semicolon and keeps the WebView default in front.
		contentView.getSettings().setUserAgentString(contentView.getSettings().getUserAgentString() + ";" + App.getUserAgent());
		contentView.getSettings().setJavaScriptEnabled(true);
		// dfmp links on the page (e.g. sending the card) act as on the app's other HTML screens
		contentView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Lower-casing makes the prefix check case-insensitive, and returning true stops
				// the WebView from loading the link itself.
				if (url.toLowerCase().startsWith("dfmp")) {
					getBaseAppActivityHelper().doAction(null, null, url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		setContentView(contentView);

		final String postcardId = getIntent().getStringExtra("postcardId");
		// The callback and the catch both call finishLoading, which ends this loading state.
		startLoading();
		try {
			BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), postcardId, new XmlResourceLoadedCallback<ContentItem>() {
				@Override
				public void xmlResourceLoaded(final ContentItem resource) {
					// The WebView may only be touched on the UI thread, so the result is handed
					// over there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishLoading();
							if (resource != null) {
								contentView.loadDataWithBaseURL(null, resource.getContentDetail(), "text/html", "UTF-8", null);
							} else {
								Log.e(TAG, "Unable to load postcard: " + postcardId);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "load postcard", e);
			finishLoading();
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
	}
}
