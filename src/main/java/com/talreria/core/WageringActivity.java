/*
 * Hosts a wagering lobby page in a WebView, sends a platform header with every load and, depending
 * on the launch extra, gates access on the device's Wi-Fi SSID or shows a navigation header.
 * onCreate decodes the extra: "|"-separated SSIDs start a check that runs right away and then
 * every 5 seconds on a Timer, and a "navbar||url" prefix turns on a header showing the current tab
 * and category titles. After each page finishes loading, injected JavaScript passes a cardId meta
 * tag to shared preferences through the HTMLOUT bridge and writes the stored card ID, an instance
 * ID and the app version into the page. onPause blanks the page, onResume reloads the lobby URL
 * and onDestroy cancels the SSID timer.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WageringActivity extends SherlockBaseAppActivity { 

    /**
     * Intent extra key whose value, when non-empty, replaces the default lobby URL and may carry
     * SSID or navbar prefixes.
     */
    public static String EXTERNAL_REFERENCE     = "externalReference";
    /**
     * Prefix before "||" in the lobby URL that turns on the custom header bar.
     */
    private static String PARAM_NAV_BAR         = "navbar";

    private String cardId;
    private String TAG = "BLSDebug";
    private WebView mobileWageringWebView;
    private LinearLayout loadingProgressBar;
    private TextView loadingTextView;
    private Bundle savedState;
    private String externalReference = null;
    private String sessionHash = "";
    private String sgInstanceID;    
    private boolean showNavBar = false;
    private String cardIdString = "";
    /**
     * Extra HTTP headers passed to every loadUrl call in this class, so the server sees the
     * platform marker on each navigation.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Default lobby URL, used only when no externalReference extra is supplied.
     */
    private String ballyLobbyUrlString = "https://wagering-lobby.example";
    /**
     * Created only when the URL holds an SSID list; onDestroy and a failed SSID check cancel it.
     */
    private Timer sessionTimer;

    @Override
    public void initUI(ApplicationConfiguration configuration) throws Exception {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);        
        savedState = savedInstanceState;

        Configuration config = getBaseContext().getResources().getConfiguration();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_mobile_wagering);
        sessionHash = getSessionId(false);
        // The launching intent must carry an extras bundle, since getString is called on it
        // directly.
        externalReference = getIntent().getExtras().getString(EXTERNAL_REFERENCE);

        headers.put("Bally-Mobile-Platform", "android");        

        // The home button stays hidden; its listener would only close the activity.
        ImageView ivHome = (ImageView) findViewById(R.id.ivHome);
        ivHome.setVisibility(View.GONE);
        ivHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();   
            }    
        });        

        ivHome.setVisibility(View.GONE);

        // Initialize and assign the webview and enable javascript functionality
        mobileWageringWebView = (WebView) findViewById(R.id.mobileWageringWebView);        
        mobileWageringWebView.getSettings().setJavaScriptEnabled(true);        
        mobileWageringWebView.getSettings().setSavePassword(false);
        mobileWageringWebView.getSettings().setUseWideViewPort(true);
        mobileWageringWebView.getSettings().setLoadWithOverviewMode(true);
        mobileWageringWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // These file-URL access settings exist only from API 16, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mobileWageringWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mobileWageringWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        mobileWageringWebView.getSettings().setSaveFormData(true);        
        mobileWageringWebView.getSettings().setDomStorageEnabled(true);
        mobileWageringWebView.setFocusableInTouchMode(true);
        mobileWageringWebView.setFocusable(true);        
        mobileWageringWebView.setKeepScreenOn(true);        

        // Logs JavaScript alerts and console messages, then defers to the default handling.
        mobileWageringWebView.setWebChromeClient(new WebChromeClient()
        {           

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
            {                
                Log.i(TAG, "WEBCROMEVIEW onJsAlert message=" + message);               

                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("ChromeClient", "CONSOLE_ERROR =" + cm.message() + ", " + cm.messageLevel() );
                return super.onConsoleMessage(cm); 
            }
        });

        // Check if the external reference has been sent in the request, use that instead of the base URL
        if(externalReference != null && !externalReference.equals("")){
            ballyLobbyUrlString = externalReference;
        }

        if(ballyLobbyUrlString.contains("|") && !ballyLobbyUrlString.contains("SSID")){        
            sessionTimer = new Timer();
            final String orignalBallyLobbyUrlString = ballyLobbyUrlString;             
            verifySSID(orignalBallyLobbyUrlString, null);                
            TimerTask sessionTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {                        
                            verifySSID(orignalBallyLobbyUrlString, sessionTimer);
                        }
                    });
                }
            };
            // 0, 5000 = 5 second interval
            sessionTimer.schedule(sessionTimerTask , 0, 5000);


        }

        // Show/hide header bar
        if(ballyLobbyUrlString.contains("||")){
            String temp = ballyLobbyUrlString.substring(ballyLobbyUrlString.lastIndexOf("||") + 2);
            String param = ballyLobbyUrlString.substring(0, ballyLobbyUrlString.indexOf("||"));
            ballyLobbyUrlString = temp;
            Log.i(TAG, "ballyLobbyUrlString = " + ballyLobbyUrlString);

            if(param.equals(PARAM_NAV_BAR)){                
                showNavBar = true;
            }
        }        

        loadingProgressBar = (LinearLayout) findViewById(R.id.loadingProgressBar);        
        loadingProgressBar.setVisibility(View.GONE);

        LinearLayout customHeaderView = (LinearLayout) findViewById(R.id.customHeaderView);        

        // Tab and category titles come from the static positions in FragmentTabsPager, so they
        // reflect whatever tab and category were selected before this activity opened; tapping the
        // header acts as the back button.
        if(showNavBar){
            ApplicationConfiguration config2 = getApplicationConfiguration();
            CharSequence tabTitle = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
            TextView entryTabView = (TextView)customHeaderView.findViewById(R.id.entryTabName);
            entryTabView.setText(tabTitle);

            TabConfiguration tabConfiguration = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition);        
            CharSequence catgTitle = tabConfiguration.getCategories().get(FragmentTabsPager.categoryPosition).getTitle();                     
            TextView catgNameView = (TextView)customHeaderView.findViewById(R.id.entryCatgName);
            catgNameView.setText(catgTitle);        

            customHeaderView.setBackgroundDrawable(getNavigationBarDrawable(config2));
            customHeaderView.setOnClickListener(new View.OnClickListener() {        

                @Override
                public void onClick(View v) {
                    onBackPressed();        
                }
            });                
            customHeaderView.setVisibility(View.VISIBLE);

        } else {
            customHeaderView.setVisibility(View.GONE);    
        }        

        // Color.parseColor throws IllegalArgumentException if this resource is not a valid color
        // string such as "#RRGGBB".
        String bgColor = getResources().getString(R.string.mobileWageringViewBackgroundColor);

        loadingTextView = (TextView) findViewById(R.id.loadingTextView);
        loadingTextView.setVisibility(View.GONE);

        mobileWageringWebView.setBackgroundColor(Color.parseColor(bgColor));                

        // Replaces the logging client installed earlier with a plain WebChromeClient, so alerts
        // and console messages get default handling from here on.
        mobileWageringWebView.setWebChromeClient(new WebChromeClient()
        {                   
        });

        mobileWageringWebView.setWebViewClient(new WebViewClient(){         

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {                    
                Log.i(TAG, "mobileWageringWebView onPageStarted " + url);        
                // Hide the loading text while page is loading
                loadingTextView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {               

                Log.i(TAG, "mobileWageringWebView onReceivedError " + errorCode +", " + description +", " + failingUrl);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Called after the entire body has been loaded
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i(TAG, "mobileWageringWebView onPageFinished " + url);                

                // Show the webview once the page has loaded                
                loadingTextView.setVisibility(View.GONE);                
                mobileWageringWebView.setVisibility(View.VISIBLE);                                

                // Runs while the cardId field is null or empty; the script scans meta tags for
                // name "cardId" and hands its content to HTMLOUT.processHTMLForCardId, which
                // stores it.
                if(cardId == null || cardId.length() == 0){
                    view.loadUrl("javascript:HTMLOUT.processHTMLForCardId((function getCardId(){for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { if(document.getElementsByTagName(\"meta\")[i].name == \"cardId\"){ return document.getElementsByTagName(\"meta\")[i].content }}})());", headers);
                }

                // Read back from shared preferences each time so a card ID saved by an earlier
                // page is written into the current page's CardId input.
                cardIdString = AppSharedPreferences.Macroview.getCardId();  

                // Failures while getting or injecting the instance ID are printed and skipped so
                // the card ID and version injections below still run.
                try {
                    sgInstanceID = getInstanceId();

                    if(sgInstanceID != null){                            
                        view.loadUrl("javascript:HTMLOUT.fillInstanceId((function fillInstanceIdValue(){for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { if(document.getElementsByTagName(\"meta\")[i].name == \"SGInstanceID\"){  document.getElementsByTagName(\"meta\")[i].content ='"+escapeForJs(sgInstanceID)+"'; }}})());", headers);  
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The value is escaped so a quote or backslash in the stored card ID cannot end
                // the single-quoted JavaScript string.
                view.loadUrl("javascript:HTMLOUT.preFillCardId((function fillCardId(){ document.getElementById(\"CardId\").value='"+escapeForJs(cardIdString)+"'; })());", headers);
                // Retrieve version of the app and display it on the page.
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {                        
                    e.printStackTrace();
                }                               
                // The version name is written into the element with id MVLAppVersionNumber as
                // HTML.
                String appVersion = pInfo.versionName;  
                view.loadUrl("javascript:HTMLOUT.addAppVersion((function fillAppVersion(){ document.getElementById(\"MVLAppVersionNumber\").innerHTML='"+appVersion+"'; })());", headers);  
            }            

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {                
                Log.i(TAG, "mobileWageringWebView shouldOverrideUrlLoading " + url);

                boolean overrideUrl = true;

                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Matching is case-insensitive because the URL is lowercased before each prefix
                // test.
                if (url.toLowerCase().startsWith("dfmp://dismiss")) {
                    finish();
                } else if (url.toLowerCase().startsWith("dfmp://showkeyboard")) {
                    keyboard.showSoftInput(view, 0);
                } else if (url.toLowerCase().startsWith("dfmp://hidekeyboard")) {
                    if (keyboard != null) {             
                        keyboard.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
                        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);                        
                    }     
                } else {                                            
                    view.loadUrl(url, headers);
                    overrideUrl = false;
                }

                return overrideUrl;
            }          
        });

        // Load the correct saved instance if application being pushed to background and brought back into foreground
        if (savedInstanceState == null) {
            // A fresh start loads the lobby; after recreation the saved WebView history and page
            // are restored instead.
            mobileWageringWebView.loadUrl(ballyLobbyUrlString, headers);            
        } else {
            mobileWageringWebView.restoreState(savedInstanceState);
        }        
        // Bridge exposed to page scripts as HTMLOUT; only processHTMLForCardId uses its argument,
        // while the other three are empty targets for the injected scripts, whose DOM work happens
        // while their arguments are evaluated.
        class JsObject
        {
            private Activity activity = null;

            public JsObject(Activity activity){
                this.activity = activity;
            }

            @JavascriptInterface
            public void processHTMLForCardId(final String cardIdToParse)
            {             
                // Stores the card ID only when the script found one; a missing meta tag reaches
                // Java as null or "undefined" and is ignored.
                if(cardIdToParse != null && cardIdToParse.length() > 0 && !cardIdToParse.equalsIgnoreCase("undefined")){
                    AppSharedPreferences.Macroview.setCardId(cardIdToParse);
                }

            }

            @JavascriptInterface
            public void preFillCardId(){ }

            @JavascriptInterface
            public void addAppVersion(){ }

            @JavascriptInterface
            public void fillInstanceId(){ }
        }
        // Add java script interface to view
        mobileWageringWebView.addJavascriptInterface(new JsObject(this), "HTMLOUT");                        
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example O'Neil becomes O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onBackPressed() {                

        // Steps back in WebView history only while the WebView has focus and has a previous page;
        // otherwise the activity closes.
        if(mobileWageringWebView.isFocused() && mobileWageringWebView.canGoBack()) {
            // Good to go back for previous URL
            mobileWageringWebView.goBack();                
        } else {                    
            super.onBackPressed();
            // No previous URL
            finish();
        }

    }    

    @Override
    protected void onSaveInstanceState(Bundle outState) {    

        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState.
        savedState = outState;                

        mobileWageringWebView.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate, and reloads the lobby because
        // onPause blanked the page.
        mobileWageringWebView.loadUrl(ballyLobbyUrlString, headers);
    }

    // Check that the device is connected to one of the "|"-separated SSIDs in the URL string
    private void verifySSID(String orignalBallyLobbyUrlString, Timer sessionTimer){
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);                
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();            

        if(!wifiManager.isWifiEnabled()) {
            Toast.makeText(getApplicationContext(), "To use this feature the wifi has to be enabled. Enabling wifi..", Toast.LENGTH_LONG).show();                
            wifiManager.setWifiEnabled(true);
        }                

        String tempString = orignalBallyLobbyUrlString;
        String newString = tempString;
        ArrayList<String> arrString = new ArrayList<String>();                      
        while (newString.contains("|")){
            tempString = tempString.substring(0, tempString.indexOf("|"));
            newString = newString.substring(newString.indexOf("|") + 1);                                                                                                    
            arrString.add(tempString);
            tempString = newString;                            
        }

        boolean ssidMatched = false;
        StringBuilder wifiConnections = new StringBuilder();
        // getSSID returns the name wrapped in double quotes, which are removed before comparing
        // with the list.
        String deviceSSID = wifiInfo.getSSID().replaceAll("\"", "");                
        for (int i = 0; i < arrString.size(); i++){
            Log.i(TAG, i + "ballyLobbyUrlString =" + arrString.get(i));

            // Builds a comma-separated list of allowed SSIDs for the error message, with no comma
            // after the last one.
            if(i < arrString.size() - 1)            
                wifiConnections.append(arrString.get(i) + ", ");
            else 
                wifiConnections.append(arrString.get(i));

            if(arrString.get(i).equals(deviceSSID)) {
                ssidMatched = true;
            }
        }                            

        // With no match the timer, when one is passed in, is cancelled so the check stops
        // repeating, and the activity closes.
        if (!ssidMatched){
            Toast.makeText(getApplicationContext(), "To use this feature you have to connect to one of these Wifi connections - [" + wifiConnections.toString() + "]", Toast.LENGTH_LONG).show();                
            if(sessionTimer != null) sessionTimer.cancel();
            finish();
        }
    }

    /**
     * Shows a dialog that cannot be dismissed except through Close, which blanks the WebView and
     * closes the activity.
     */
    private void showError(String error){
        //alert error
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
        .setCancelable(false)        
        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                
                mobileWageringWebView.loadUrl("");
                finish();
            }
        });        
        AlertDialog alert = builder.create();         
        alert.show();  
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating SSID check so it no longer posts work for a destroyed activity.
        if (sessionTimer != null) sessionTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loading an empty URL blanks the page while the activity is in the background; onResume
        // loads the lobby again.
        mobileWageringWebView.loadUrl("");        
    }
}
