package com.talreria.core;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoyaltyLinkingActivity extends SherlockBaseAppActivity {

	private String TAG = "LoyaltyLinkingActivity";
	public static String EXTERNAL_REFERENCE = "externalReference"; 
	private static String LOYALTY_TOKEN = "PlayerPortalToken";
	/**
	 * Matched by prefix, so the save URL can carry the token after '?'.
	 */
	private static String LOYALTY_TOKEN_SAVE_URL = "dfmp://PlayerPortalToken/Save";
	private static String LOYALTY_TOKEN_REMOVE_URL = "dfmp://PlayerPortalToken/Remove";
	private String externalReference = null;
	private WebView loyaltyLinkingWebView; 
	/**
	 * Reused on every portal load, so a saved or removed token takes effect on the next
	 * navigation.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
   
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		Configuration xmlConf = this.getBaseContext().getResources().getConfiguration();
        this.getBaseContext().getResources().updateConfiguration(xmlConf, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.activity_loyalty_linking);


		// The launching intent must carry extras; this value is both the first URL loaded and the
		// base that isPortalUrl compares against.
		externalReference = getIntent().getExtras().getString(EXTERNAL_REFERENCE); 
		
		try {
			String loyaltyToken = null;
			// Fallback order: Macroview loyalty token, then Package token, then the empty string,
			// so the header is always present unless an exception occurs.
			loyaltyToken = AppSharedPreferences.Macroview.getLoyaltyToken();
			if(loyaltyToken == null) {
				loyaltyToken = AppSharedPreferences.Package.getToken();
			}
			if(loyaltyToken == null) {
				loyaltyToken = "";
			}
			headers.put(LOYALTY_TOKEN, loyaltyToken);
		} catch (Exception e) {
		}
		
		loyaltyLinkingWebView = (WebView) findViewById(R.id.loyaltyLinkingWebView);
		WebSettings settings = loyaltyLinkingWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setAllowUniversalAccessFromFileURLs exists from JELLY_BEAN (API 16) on.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	loyaltyLinkingWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        loyaltyLinkingWebView.getSettings().setDomStorageEnabled(true);
        loyaltyLinkingWebView.setWebChromeClient(new WebChromeClient(){
        
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message,
        			final JsResult result)
        	{

        		Log.i(TAG, "WEBCROMEVIEW onJsAlert message=" + message);

        		return super.onJsAlert(view, url, message, result);
        	}
        	
        	@Override  
        	  public boolean onConsoleMessage(ConsoleMessage cm) {  
        	    Log.i("ChromeClient", "CONSOLE_ERROR =" +  cm.message() + ", " + cm.messageLevel());  
        	    return super.onConsoleMessage(cm);
        	  }
        });
        
        LinearLayout customHeaderView = null;
        customHeaderView = (LinearLayout) findViewById(R.id.customHeaderView);
		ApplicationConfiguration applicationConfiguration = this.getApplicationConfiguration();
		// The static tab and category positions must be valid indexes into the configuration's
		// lists.
		String tabTitle  =getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
		TextView txtCatgName = (TextView) customHeaderView.findViewById(R.id.entryTabName);
		txtCatgName.setText(tabTitle);

	
		TabConfiguration tc1 = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition); 
		String catgTitle = tc1.getCategories().get(FragmentTabsPager.categoryPosition).getTitle(); 
		txtCatgName = (TextView) customHeaderView.findViewById(R.id.entryCatgName);
		txtCatgName.setText(catgTitle); 
		
		customHeaderView.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
		customHeaderView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed(); 
					}
			});
		customHeaderView.setVisibility(View.VISIBLE);
		
        loyaltyLinkingWebView.setWebChromeClient(new WebChromeClient() {}); 
        loyaltyLinkingWebView.setWebViewClient(new WebViewClient() {
        	  
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		int tokenStartIndex = 0;
        		boolean isLocalUpdate = true;
        		if(url.startsWith(LOYALTY_TOKEN_SAVE_URL)) {
        			if (isPortalUrl(view.getUrl())) {
        				tokenStartIndex = url.indexOf("?") + 1;
        				String token = url.substring(tokenStartIndex);
        				AppSharedPreferences.Macroview.setLoyaltyToken(token);
        				try {
        					headers.put(LOYALTY_TOKEN, token);
        				} catch (Exception e) {
        					
        				}
        			}
        		} else if(url.startsWith(LOYALTY_TOKEN_REMOVE_URL)) {
        			if (isPortalUrl(view.getUrl())) {
        				AppSharedPreferences.Macroview.removeLoyaltyToken();
        				headers.remove(LOYALTY_TOKEN);
        			}
        		} else {
	            	// Only portal URLs get the token header, so other hosts are loaded without it.
	            	if (isPortalUrl(url)) {
	            		view.loadUrl(url, headers);
	            	} else {
	            		view.loadUrl(url);
	            	}
	            }
        		return isLocalUpdate;
        	}
        });
        
        loyaltyLinkingWebView.loadUrl(externalReference, headers); 
	}	
	
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {

	}
	
	private boolean isPortalUrl(String url) {
		if (url == null || externalReference == null) {
			return false;
		}
		Uri base = Uri.parse(externalReference);
		Uri target = Uri.parse(url);
		String baseHost = base.getHost();
		String baseScheme = base.getScheme();
		String targetScheme = target.getScheme();
		if (baseHost == null || targetScheme == null || !baseHost.equalsIgnoreCase(target.getHost())) {
			return false;
		}
		return targetScheme.equalsIgnoreCase("https") || targetScheme.equalsIgnoreCase(baseScheme);
	}
	
	private void retrieveTokenFromP4F() throws XmlPullParserException {
		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.newPullParser();
        Environment.getDataDirectory();
	}
}
