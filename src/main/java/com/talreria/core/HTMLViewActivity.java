/*
 * Shows HTML content for a category in a WebView. On creation, it reloads the static lastURL if
 * one is set. Otherwise it fetches the category's content list and, for each header with an
 * HTML-style data type, fetches the item and loads its HTML. Link taps with qr or barcode schemes
 * open the scanner and pass it the current page url. Links starting with dfmp go to the helper's
 * doAction. onResume hands a pending barCode to the page's getBarCodeResult script and then clears
 * both statics.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import org.json.JSONObject;

public class HTMLViewActivity extends SherlockBaseAppActivity {
	
	private static final int SCAN_QR_CODE_REQUEST = 1;
	public static String BAR_CODE_RESULT = "BarCodeResult";
	/**
	 * Delivered to the page once in onResume, then reset to null.
	 */
	public static String barCode = null;
	public static String LAST_URL = "LastUrl";
	/**
	 * When non-null, onCreate loads this url instead of fetching category content.
	 */
	public static String lastURL = null;
	
	private WebView htmlWebView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		// Requires the launching intent to carry a "category" extra.
		final String categoryKey = getIntent().getExtras().getString("category");
		final WebView htmlWebview = (WebView) findViewById(R.id.htmlWebview);
		htmlWebView = htmlWebview;
		// Keeps the default agent and appends the app's own agent after a semicolon.
		String correctAgentString=htmlWebview.getSettings().getUserAgentString() + ";" + App.getUserAgent();
		htmlWebview.getSettings().setUserAgentString(correctAgentString);
		htmlWebview.getSettings().setJavaScriptEnabled(true);
		htmlWebview.setWebChromeClient(new WebChromeClient());
		htmlWebview.getSettings().setAllowFileAccess(true);
		htmlWebview.getSettings().setLoadsImagesAutomatically(true);
		
		htmlWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the url itself; both special cases
				// keep it.
				boolean rv = true;
				if (url.toLowerCase().contains("://qr") || url.toLowerCase().contains("://barcode")) {
					scanQRCode(htmlWebview.getUrl());
				} else if (url.toLowerCase().startsWith("dfmp")) {
					getBaseAppActivityHelper().doAction(null, categoryKey, url);
				} else {
					// WebViewClient's default returns false, so ordinary links load in the
					// WebView.
					rv = super.shouldOverrideUrlLoading(view, url); 
				}
				return rv;
			}
		});
		
		if (lastURL != null) {
			htmlWebview.loadUrl(lastURL);
		} else {
			try {
				BaseAppHelper.getResourceManager().getCategoryContentList(getApplicationConfiguration(), getSessionId(false), 
					categoryKey, false, null,
						new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
						public void xmlResourceLoaded(CategoryContentList resource) {
							for (CategoryContent cc : resource.getCategoryContent()) {
								for (ContentHeader ch : cc.getHeaders()) {
									// Every matching header starts a load, and each load replaces
									// the page, so the page shown is the one whose callback runs
									// last.
									if (ch.getContentDataType().equals("HTML") || ch.getContentDataType().equals("HTMLPushTags")|| ch.getContentDataType().equals("ModalHTML") || ch.getContentDataType().equals("HTMLUniqueID") || ch.getContentDataType().equals("SSIDRequired")) {
										String entryId = ch.getCid();
										try {
											BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), entryId, 
											new XmlResourceLoadedCallback<ContentItem>() {
												@Override
												public void xmlResourceLoaded(ContentItem resource) {
													htmlWebview.loadDataWithBaseURL(null, resource.getContentDetail(), "text/html", "UTF-8", null);
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}									
									}										
								}
							}
						}
					});
			
			} catch (Exception e) {
				// Failures are only printed, and the WebView stays empty.
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onResume() {
		if (barCode != null) {
			// quote the scanned value so it is passed as a JS string literal
			htmlWebView.loadUrl("javascript:getBarCodeResult(" + JSONObject.quote(barCode) + ")");
			// Clearing lastURL makes the next onCreate fetch the category content again instead of
			// reopening the remembered page.
			barCode = null;
			lastURL = null;
		}
		super.onResume();
	}
	private void scanQRCode(String lastUrl) {
		Intent intent = new Intent(HTMLViewActivity.this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		String categoryKey = getIntent().getExtras().getString("category");
		intent.putExtra("category", categoryKey);
		intent.putExtra(LAST_URL, lastUrl);
		startActivity(intent);

	}
	
	
	/**
	 * Left empty; the UI is built in onCreate.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception	{
		
	}
	
	/**
	 * Back first walks the WebView history and asks to close the screen only when there is no page
	 * to return to.
	 */
	@Override
	public void onBackPressed()
	{	if (htmlWebView.canGoBack()){
		htmlWebView.goBack();
	}
	else{
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(getResources().getString(R.string.alertCloseWindow))
	.setCancelable(false)
	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			finish();		                   
		}
	})
	.setNegativeButton("No", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// The dialog is not cancelable, so "No" only dismisses it and the screen stays open.
			return; 				                        
		}
	});
	AlertDialog alert = builder.create();
	alert.show();
	}
	}
	

}
