/*
 * Forwards lifecycle callbacks, configuration loading and most navigation to a
 * BaseAppActivityFragmentHelper that each activity builds on first use, and starts detail,
 * postcard, wagering, loyalty and game screens through intents. Game screens are looked up by
 * class name, so a screen that is absent is only logged. Content HTML is rendered into one web
 * view per activity after its markup is rewritten, and tapped links go to the helper's doAction
 * first, then to redirect and external-viewer handling. Timer-driven popups post their content ids
 * to mHandler, which calls showPopup on the main thread, and currentPopups allows one dialog per
 * id. Subclasses implement initUI, which getApplicationConfiguration calls once the configuration
 * arrives.
 */
package com.talreria.core;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talreria.core.ext.QuantcastService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.PopupConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SherlockBaseAppActivity extends SherlockFragmentActivity
        implements View.OnClickListener {
    /**
     * File extensions that popups open with an external viewer instead of the
     * web view.
     */
    public static final String[] IGNORED_URLS = { ".mp3", ".mp4", ".avi", ".wmv", ".mov" };
    /**
     * Extensions matched against the last path segment of a link tapped in a popup; a match is
     * downloaded and opened through openDocument instead of loading in the popup. endsWith is
     * case-sensitive, so "a.PDF" does not match.
     */
    public static final String[] DOCUMENT_URLS = { ".pdf" };
    public static final String[] IGNORED_HOSTS = { "youtube.com" };
    public static final String EXTRAS_BEACON = "extrasBeacon";
    private RelativeLayout.LayoutParams layoutParams;

    private Dialog mDialog;
    /**
     * Content ids of popups whose dialog is loading or open; only the keys matter, the values are
     * empty strings. showPopup ignores a cid that is already present, and the close button and
     * //dismiss links remove it, so each cid has at most one dialog at a time.
     */
    private HashMap<String, String> currentPopups = new HashMap<String, String>();
    /**
     * Set false when htmlWebview starts a page and true when it finishes, by the web view clients
     * that loadHTMLPage and loadHTMLFromCache install.
     */
    private boolean isPageLoadFinished = false;
    protected static final String TAG = "SherlockBaseAppActivity";
    private BaseAppActivityFragmentHelper mBaseAppActivityHelper;
    List<ScanResult> results;
    WifiManager wifi;
    /**
     * Count of entries in results that startScan reads; startScan counts it down to -1 as it
     * copies them.
     */
    int size = 0;
    private Timer timer;
    /**
     * Replaced in onCreate by a handler that opens popups; timer threads post popup ids here so
     * that showPopup, which builds dialogs and web views, runs on the thread that created the
     * handler.
     */
    Handler mHandler = new Handler();
    private boolean ignoreSecondCall = false;
    private static final int REQUEST_ENABLE_BT = 1234;
    private Location lastKnownLocation = null;
    /**
     * One web view per activity, built in onCreate and reused by loadHTMLPage and
     * loadHTMLFromCache, which each add it to the parent they are given and set its clients again.
     */
    public WebView htmlWebview = null;
    ArrayList<String> ssidList = new ArrayList<String>();
    String ITEM_KEY = "key";
    /**
     * Cid of the last entry opened through showEntry(boolean, String).
     */
    String previousCid = "";

    public BaseAppActivityFragmentHelper getBaseAppActivityHelper() {
        // Each activity builds its own helper the first time it asks for one; the helper acts on
        // this activity (BaseAppActivityFragmentHelper.mActivity).
        if (mBaseAppActivityHelper == null) {
            mBaseAppActivityHelper = new BaseAppActivityFragmentHelper(this);
        }
        return mBaseAppActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built inside onCreate, so the handler is bound to the main thread's looper. A message's
        // obj must be a cid string; handleMessage casts it and hands it to showPopup.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String cid = (String) msg.obj;
                showPopup(cid);
            }
        };
        // Built once here, so every load method works on the same instance and settings it changes
        // stay in place for the rest of the activity's life.
        htmlWebview = new WebView(SherlockBaseAppActivity.this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        getBaseAppActivityHelper().onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getBaseAppActivityHelper().onDestroy();
        // The scheduled popups end with the activity that runs them; the next main screen
        // schedules them again.
        if (timer != null) {
            timer.cancel();
            App.isScheduledPopupsDisplayed = false;
        }
    }

    protected String getServiceUrl() {
        return getBaseAppActivityHelper().getServiceUrl();
    }

    public String getSessionId(boolean useOldSession) {
        return getBaseAppActivityHelper().getSessionId(useOldSession);
    }

    public String getInstanceId() throws Exception {
        return getBaseAppActivityHelper().getInstanceId();
    }

    protected void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
    }

    public GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        return getBaseAppActivityHelper().getNavigationBarDrawable(applicationConfiguration);
    }

    /**
     * Top-to-bottom gradient with stops lighter, color, color: the lighter shade blends into the
     * tint over the top half and the bottom half is solid tint. A one-pixel black stroke outlines
     * the rectangle, and a new drawable is built on every call.
     */
    public GradientDrawable getBottomNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        int color = Utils.getColorValue(applicationConfiguration.getContentToolbarTintColor());
        int lighterColor = Utils.lighter(color);
        GradientDrawable navBarGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                lighterColor, color, color });
        navBarGradient.setShape(GradientDrawable.RECTANGLE);
        navBarGradient.setStroke(1, getResources().getColor(R.color.black));
        return navBarGradient;
    }

    /**
     * Same gradient and stroke as getBottomNavigationBarDrawable, except that the opacity argument
     * goes into the tint through Utils.getColorValue before the lighter shade is derived from it.
     */
    public GradientDrawable getContentToolbarDrawable(ApplicationConfiguration applicationConfiguration, int opacity) {
        int color = Utils.getColorValue(
                applicationConfiguration.getContentToolbarTintColor(), opacity);
        int lighterColor = Utils.lighter(color);
        GradientDrawable navBarGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                lighterColor, color, color });
        navBarGradient.setShape(GradientDrawable.RECTANGLE);
        navBarGradient.setStroke(1, getResources().getColor(R.color.black));
        return navBarGradient;
    }

    protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
        return getBaseAppActivityHelper().getNavigationButtonsDrawable(applicationConfiguration);
    }

    public void showGrid(String tab, String cid) {
        getBaseAppActivityHelper().showGrid(tab, cid);
    }

    public void showHorizontalList(String tab, String cid) {
        getBaseAppActivityHelper().showHorizontalList(tab, cid);
    }

    protected void showList(String tab, String cid) {
        getBaseAppActivityHelper().showList(tab, cid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBaseAppActivityHelper().onResume();
    }

    protected void showOnTheMap(String tab, String cid) {
        getBaseAppActivityHelper().showOnTheMap(tab, cid);
    }

    protected void showListOnTheMap(String tab, String cid) {
        getBaseAppActivityHelper().showListOnTheMap(tab, cid);
    }

    public void startLoading() {
        getBaseAppActivityHelper().startLoading();
    }

    public void finishLoading() {
        getBaseAppActivityHelper().finishLoading();
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return getApplicationConfiguration(false);
    }

    /**
     * Returns the application configuration; initUI is called with the result
     * once it is available.
     */
    public ApplicationConfiguration getApplicationConfiguration(boolean forceLoad) {
        return getBaseAppActivityHelper().getApplicationConfiguration(
                new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                    @Override
                    public void onResult(ApplicationConfiguration applicationConfiguration) {
                        try {
                            initUI(applicationConfiguration);
                        } catch (Exception e) {
                            Log.e("SherlockBaseAppActivity", "initUI", e);
                        }
                    }
                }, forceLoad);
    }

    /**
     * Passes the application configuration to the handler. If a configuration
     * is returned right away, handler.onResult() is called with it directly.
     */
    public void getApplicationConfiguration(BaseAppHelper.ApplicationConfigurationCallbackHandler handler) {
        ApplicationConfiguration ac = getBaseAppActivityHelper().getApplicationConfiguration(handler);
        if (ac != null) {
            handler.onResult(ac);
        }
    }

    public abstract void initUI(ApplicationConfiguration applicationConfiguration)
            throws Exception;

    protected void initCategoryButtons(TabConfiguration tabConfiguration, String categoryId) {
        getBaseAppActivityHelper().initCategoryButtons(
                getApplicationConfiguration(), tabConfiguration, categoryId);
    }

    /**
     * Opens entry details screen
     */
    public void showEntry(boolean isHtmlActiveLocation, String cid) {
        // The cid goes under the extra key "entryId" and the HTML flag under
        // "isHtmlActiveLocation"; the cid is also kept in previousCid.
        Intent showEntryIntent = new Intent(this, EntryViewFragmentActivity.class);
        showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showEntryIntent.putExtra("isHtmlActiveLocation", isHtmlActiveLocation);
        showEntryIntent.putExtra("entryId", cid);
        previousCid = cid;
        startActivity(showEntryIntent);
    }

    /**
     * Opens entry details screen
     */
    public void showEntry(String url, boolean isURL) {
        Intent showEntryIntent = new Intent(this, EntryViewFragmentActivity.class);
        showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showEntryIntent.putExtra("url", url);
        startActivity(showEntryIntent);
    }

    /**
     * Opens postcard screen
     */
    public void showPostcard(String cid) {
        // The postcard's cid travels under the extra key "postcardId".
        Intent showPostcardIntent = new Intent(this, TemplateActivity.class);
        showPostcardIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showPostcardIntent.putExtra("postcardId", cid);
        startActivity(showPostcardIntent);
    }

    public void openUnityGame() {
        // The class is looked up by name through Utils.stringToClass, so nothing here needs it at
        // compile time; when the lookup returns null, a warning is logged and no screen opens.
        Class<?> unityGameActivityClass = Utils.stringToClass("com.talreria.core.UnityGameActivity");
        if (unityGameActivityClass != null) {
            Intent intent = new Intent(this, unityGameActivityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Log.w("SherlockBaseAppActivity", "UnityGameActivity class not found.");
        }

    }

    /**
     * reqGlEsVersion holds the major version in its high 16 bits and the minor in its low 16, so
     * 0x20000 is 2.0, and 3.0 (0x30000) passes as well.
     */
    private boolean detectOpenGLES20() {
        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return (info.reqGlEsVersion >= 0x20000);
    }

    public void openRoulette() {
        try {
            // The screen is found by fully qualified name; when the class is absent,
            // ClassNotFoundException is printed and nothing opens. This intent gets no flags,
            // unlike the two game screens below.
            Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
            Intent rouletteIntent = new Intent(this, cRoulette);
            startActivity(rouletteIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void openVideoPoker() {
        try {
            // Same lookup by name as openRoulette, with FLAG_ACTIVITY_RESET_TASK_IF_NEEDED added
            // to the intent.
            Class cVideoPoker = Class
                    .forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
            Intent videoPokerIntent = new Intent(this, cVideoPoker);
            videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(videoPokerIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void openBlackJack() {
        Class cBlackJack;
        try {
            // Same lookup by name and flag as openVideoPoker; a missing class only prints its
            // stack trace.
            cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
            Intent blackJackIntent = new Intent(this, cBlackJack);
            blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(blackJackIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void showWagering(String externalReference) {
        Intent mobileWageringIntent = new Intent(this, WageringActivity.class);
        // The key comes from WageringActivity's own constant, so sender and receiver use the same
        // extra name.
        mobileWageringIntent.putExtra(WageringActivity.EXTERNAL_REFERENCE, externalReference);
        mobileWageringIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(mobileWageringIntent);
    }

    public void showLoyaltyLink(String externalReference) {
        Intent loyaltyLinkIntent = new Intent(this, LoyaltyLinkingActivity.class);
        // The key comes from LoyaltyLinkingActivity's own constant, so sender and receiver use the
        // same extra name.
        loyaltyLinkIntent.putExtra(LoyaltyLinkingActivity.EXTERNAL_REFERENCE, externalReference);
        loyaltyLinkIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(loyaltyLinkIntent);
    }

    /**
     * wifi, results and size must be set before this is called. Every entry that results holds is
     * returned as an SSID string in a new list.
     */
    public ArrayList<String> startScan() {
        // This only asks the platform to begin a fresh scan; the list built below comes from the
        // results field already held, not from this scan.
        wifi.startScan();
        // A new local list is returned each time; the ssidList field is left as it is.
        ArrayList<String> ssidList = new ArrayList<String>();
        Toast.makeText(this, "Scanning...." + size, Toast.LENGTH_SHORT).show();
        try {
            // Walks results from the last index down to 0, so the order is reversed: with size 3,
            // entries 2, 1 and 0 are added and size ends at -1, which makes a second call return
            // an empty list until size is set again.
            size = size - 1;
            while (size >= 0) {

                ssidList.add(results.get(size).SSID);
                size--;
            }
        } catch (Exception e) {
            // An exception inside the loop, for example size larger than results, is logged, and
            // the SSIDs gathered so far are still returned.
            Log.d(TAG, e.getMessage());
        }
        return ssidList;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getBaseAppActivityHelper().onPause();
        // Ends the loading indicator whenever the screen leaves the foreground, so it does not
        // linger if the activity is later resumed.
        finishLoading();
    }

    @Override
    public void onClick(View v) {
        getBaseAppActivityHelper().onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is read directly: onStart has already built the helper through
        // getBaseAppActivityHelper, and results are delivered after onStart.
        mBaseAppActivityHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Walks the view tree depth first, dropping background callbacks and then removing children,
     * so the drawables no longer point back at views after the screen is torn down.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Clears the drawable's callback, which refers to the view, so the drawable stops
            // holding the view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // Adapter-backed view groups throw UnsupportedOperationException from removeAllViews,
            // so this call is tried first and the fallback below handles them.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                // Fallback: on each pass, the first child is treated as a ViewGroup and its own
                // children are removed; a failure on any pass is swallowed and the loop moves on.
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                    try {
                        ((ViewGroup) ((ViewGroup) view).getChildAt(0)).removeAllViews();
                    } catch (UnsupportedOperationException e1) {
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    protected boolean isServiceRunning(String serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the match is on the fully
        // qualified class name. Since Android 8.0 the list holds only this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void startZappar(ContentHeader cch) {

    }

    /**
     * Adds htmlWebview to parent, configures it, then fetches the content item for cid and loads
     * its rewritten HTML on the UI thread. Because addView is used, the web view must not already
     * have a parent, or the platform throws IllegalStateException; a caller that shows it again
     * must first remove it from the earlier parent.
     */
    public void loadHTMLPage(final String cid, ViewGroup parent, Context ctx) {
        Log.i(TAG, "loadHTMLPage");
        ignoreSecondCall = true;
        parent.addView(htmlWebview);
        // The app's agent string is appended to the web view's default one with a ";" between
        // them, so servers see both.
        String correct_agent_string = htmlWebview.getSettings().getUserAgentString() + ";"
                + App.getUserAgent();
        htmlWebview.getSettings().setUserAgentString(correct_agent_string);
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // Scripts may run and keep DOM storage, but they cannot open new windows on their own.
        htmlWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        htmlWebview.getSettings().setLoadWithOverviewMode(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The chrome client only logs console messages under the "ChromeClient" tag; alerts and
        // all else keep the default behaviour.
        htmlWebview.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("ChromeClient", "CONSOLE_ERROR =" + cm.message() + ", " + cm.messageLevel());
                return super.onConsoleMessage(cm);
            }
        });

        htmlWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isPageLoadFinished = false;

                super.onPageStarted(view, url, favicon);
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Every SSL error cancels the load; no path here lets the page go on after a
                // failed certificate check.
                handler.cancel();
            }

            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                isPageLoadFinished = true;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Returning true tells the web view that the link has been handled and it must not
            // load it itself; res starts true so that the .pdf branch counts as handled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean res = true;
                if (url.toLowerCase().contains(".pdf")) {
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url="
                            + url.replaceAll(
                            "file:///data/data/" + getPackageName() + "/files/http/",
                            "http://"));
                } else {
                    // The helper's doAction gets this page's cid and the URL first; when it
                    // returns true the link is done and nothing below runs.
                    res = getBaseAppActivityHelper().doAction(null,
                            cid, url);
                    if (!res) {
                        if (url.toLowerCase().contains("//redirect/")) {
                            String tmp = url.substring(url.toLowerCase().lastIndexOf(
                                    "//redirect/") + 11);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("Accept-Language",
                                    Locale.getDefault().getLanguage());
                            map.put("x-bally-useragent", App.getUserAgent());
                            // The target loads in this same web view with two headers:
                            // Accept-Language set to the device's language code, such as "en", and
                            // the app's own user-agent header.
                            view.loadUrl(tmp, map);
                            res = true;
                        } else if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
                            // The same cut as the redirect branch, using the 23-character marker;
                            // the target also loads in this web view with the same two headers.
                            String tmp = url.substring(url.toLowerCase().lastIndexOf(
                                    "//inbrowserurlredirect/") +
                                    23);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("Accept-Language",
                                    Locale.getDefault().getLanguage());
                            map.put("x-bally-useragent", App.getUserAgent());
                            view.loadUrl(tmp, map);
                            res = true;
                        } else {
                            Uri uri = Uri.parse(url);
                            // Links containing "vnd.youtube" are handed to whatever app views that
                            // URI; any other link leaves res false, so the web view loads it
                            // itself.
                            if (url.contains("vnd.youtube")) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                res = true;
                            }
                        }
                    }
                }
                return res;

            }
        });

        try {
            // The item arrives through a callback, which switches to the UI thread before touching
            // the web view, since web view calls belong on that thread.
            BaseAppHelper.getResourceManager().getContentItem(this.getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {
                @Override
                public void xmlResourceLoaded(ContentItem resource) {
                    final ContentItem contentItem = resource;
                    SherlockBaseAppActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String detail = "";
                            // A null item leaves detail empty and skips all loading, so the web
                            // view stays blank.
                            if (contentItem != null) {
                                detail = contentItem.getContentDetail();
                                // A viewport meta tag is cut out up to its closing ">" (plain or
                                // "/>"). This happens only when the tag is not at index 0.
                                int mvInd = detail.indexOf("<meta name=\"viewport\"");
                                if (mvInd > 0) {
                                    int endInd = detail.indexOf(">", mvInd);
                                    detail = detail.substring(0, mvInd)
                                            + detail.substring(endInd + 1);
                                }
                                // Old-style object video tags are rewritten into tappable links
                                // only when Utils.getAndroidVersion() is below 8.0.
                                if (Utils.getAndroidVersion() < 8.0) {
                                    detail = SherlockBaseAppActivity.handleVideoTags(SherlockBaseAppActivity.this, detail);
                                }
                                if (Utils.getAndroidVersion() > 5.0) {
                                    // Reflection looks the method up at run time; if it is missing
                                    // or the call fails, the exception is ignored and loading goes
                                    // on.
                                    try {
                                        Method setScrollbarFadingEnabledMethod = WebView.class.getMethod(
                                                "setScrollbarFadingEnabled", boolean.class);
                                        setScrollbarFadingEnabledMethod.invoke(htmlWebview,
                                                true);
                                    } catch (Exception e) {
                                    }
                                }
                                if (htmlWebview != null) {
                                    detail = detail.replaceAll("\\'www.",
                                            "\\'http://www.");

                                    // Only these three entities are decoded, after the www
                                    // rewrite; &amp; and other entities stay as written.
                                    detail = detail.replaceAll("&lt;", "<");
                                    detail = detail.replaceAll("&gt;", ">");
                                    detail = detail
                                            .replaceAll("&quot;", "\"");

                                    try {
                                        detail = detail.replaceAll(
                                                "dfmp://Redirect/file:///data/data/"
                                                        + getPackageName()
                                                        + "/files/http/",
                                                "dfmp://Redirect/http://");
                                        Log.i(TAG, "detail = " + detail);
                                    } catch (Exception e) {
                                        Log.d(TAG, e.getMessage());
                                    }
                                    // API levels 16 to 18 (the three Jelly Bean codes) load with a
                                    // fixed base URL; every other level passes a null base.
                                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN
                                            && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1
                                            && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        htmlWebview.loadDataWithBaseURL(null, detail,
                                                "text/html", "UTF-8", null);
                                    } else {
                                        htmlWebview.loadDataWithBaseURL("http://mobileapp.example/",
                                                detail, "text/html", "UTF-8", null);
                                    }
                                    // The final HTML, after all rewrites, is stored through
                                    // AppSharedPreferences.Macroview.
                                    AppSharedPreferences.Macroview.setHTMLString(detail);

                                }


                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the fetch is only printed; the web view stays in
            // the layout with no content.
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Renders an HTML string the caller already has, with the same web view setup, rewrites and
     * link routing as loadHTMLPage, but synchronously on the calling thread, which must be the UI
     * thread. The web view must not already have a parent, for the same addView reason.
     */
    public void loadHTMLFromCache(final String htmlString, ViewGroup parent, Context ctx) {
        Log.i(TAG, "loadHTMLFromCache");
        String correct_agent_string;
        parent.addView(htmlWebview);
        correct_agent_string = htmlWebview.getSettings().getUserAgentString() + ";"
                + App.getUserAgent();
        htmlWebview.getSettings().setUserAgentString(correct_agent_string);
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        htmlWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        htmlWebview.getSettings().setLoadWithOverviewMode(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("ChromeClient", "CONSOLE_ERROR =" + cm.message() + ", " + cm.messageLevel());
                return super.onConsoleMessage(cm);
            }
        });

        htmlWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isPageLoadFinished = false;

                super.onPageStarted(view, url, favicon);
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                handler.cancel();
            }

            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                isPageLoadFinished = true;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean res = true;
                if (url.toLowerCase().contains(".pdf")) {
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url="
                            + url.replaceAll(
                            "file:///data/data/" + getPackageName() + "/files/http/",
                            "http://"));
                } else {
                    // No cid is known for cached HTML, so doAction gets null in its place.
                    res = getBaseAppActivityHelper().doAction(null,
                            null, url);
                    if (!res) {
                        if (url.toLowerCase().contains("//redirect/")) {
                            String tmp = url.substring(url.toLowerCase().lastIndexOf(
                                    "//redirect/") + 11);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("Accept-Language",
                                    Locale.getDefault().getLanguage());
                            map.put("x-bally-useragent", App.getUserAgent());
                            view.loadUrl(tmp, map);
                            res = true;
                        } else if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
                            String tmp = url.substring(url.toLowerCase().lastIndexOf(
                                    "//inbrowserurlredirect/") +
                                    23);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("Accept-Language",
                                    Locale.getDefault().getLanguage());
                            map.put("x-bally-useragent", App.getUserAgent());
                            view.loadUrl(tmp, map);
                            res = true;
                        } else {
                            Uri uri = Uri.parse(url);
                            if (url.contains("vnd.youtube")) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                res = true;
                            }
                        }
                    }
                }
                return res;

            }
        });

        try {
            String detail = "";
            // A null htmlString throws at the indexOf below; the catch only prints it, so the web
            // view stays in parent with nothing loaded.
            detail = htmlString;

            // Same viewport cut, version checks and rewrites as loadHTMLPage; unlike it, the
            // result is not stored with setHTMLString.
            int mvInd = detail.indexOf("<meta name=\"viewport\"");
            if (mvInd > 0) {
                int endInd = detail.indexOf(">", mvInd);
                detail = detail.substring(0, mvInd)
                        + detail.substring(endInd + 1);
            }
            if (Utils.getAndroidVersion() < 8.0) {
                detail = SherlockBaseAppActivity.handleVideoTags(SherlockBaseAppActivity.this, detail);
            }
            if (Utils.getAndroidVersion() > 5.0) {
                try {
                    Method setScrollbarFadingEnabledMethod = WebView.class.getMethod(
                            "setScrollbarFadingEnabled", boolean.class);
                    setScrollbarFadingEnabledMethod.invoke(htmlWebview, true);
                } catch (Exception e) {
                }
            }
            if (htmlWebview != null) {
                detail = detail.replaceAll("\\'www.",
                        "\\'http://www.");

                detail = detail.replaceAll("&lt;", "<");
                detail = detail.replaceAll("&gt;", ">");
                detail = detail
                        .replaceAll("&quot;", "\"");

                try {
                    detail = detail.replaceAll(
                            "dfmp://Redirect/file:///data/data/"
                                    + getPackageName()
                                    + "/files/http/",
                            "dfmp://Redirect/http://");
                    Log.i(TAG, "detail = " + detail);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN
                        && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1
                        && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    htmlWebview.loadDataWithBaseURL(null, detail,
                            "text/html", "UTF-8", null);
                } else {
                    htmlWebview.loadDataWithBaseURL("http://mobileapp.example/",
                            detail, "text/html", "UTF-8", null);
                }
            }


        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    protected void checkForNewVersion() {

        try {
            final ApplicationConfiguration ac = this.getApplicationConfiguration();
            int versionCode = 0;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (ac != null) {
                // The dialog appears only when the configured latest version is higher than the
                // installed versionCode: latest 42 against installed 40 shows it, while 40 against
                // 40 does not. A null configuration skips the check.
                if (ac.getLatestAppVersion() > versionCode) {
                    // App.isNewVersionChecked is shared app-wide, so once it is set no activity
                    // shows this dialog again.
                    if (!App.isNewVersionChecked) {
                        Utils.disableThreadPolicy();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        SherlockBaseAppActivity.this);
                                // The dialog cannot be cancelled and has a single button, so it
                                // stays until the user taps Update Now.
                                builder.setMessage(R.string.new_version_available)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                "Update Now",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The flag is set only by this tap; until then each
                                                        // call to checkForNewVersion can show the dialog
                                                        // again.
                                                        App.isNewVersionChecked = true;
                                                        // The configured download URL is opened with
                                                        // ACTION_VIEW, so the system picks the app that
                                                        // handles it.
                                                        String url = ac.getAppDownloadURL();
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri
                                                                .parse(url));
                                                        startActivity(i);
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each object element in detail with a link to <scheme>EmbeddedVideo/<movie url> that
     * shows a poster image. For an object holding <param name="movie" value="v.mp4">, the link
     * target becomes dfmp plus the dfmp_postfix string, then "://EmbeddedVideo/v.mp4".
     */
    public static String handleVideoTags(Context context, String detail) {
        // The scheme is "dfmp" plus the dfmp_postfix string resource plus "://", so it follows
        // whatever that resource holds.
        String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";
        String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";
        // Each pass rebuilds detail without the first object element, so the loop moves forward
        // until no "<object" is left.
        while (detail.contains("<object")) {
            int objInd = detail.indexOf("<object");
            int objEnd = detail.indexOf("</object>", objInd) + "</object>".length();
            String url = getParamValue(detail, "movie", objInd);
            // An object with no movie param ends the loop, leaving it and every later object as it
            // is.
            if (url == null) {
                break;
            }
            String preview = getParamValue(detail, "preview", objInd);
            // Without a preview param, the poster bundled in the app's assets is used as the table
            // background.
            if (preview == null) {
                preview = "file:///android_asset/default_video_poster.png";
            }
            StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
            if (preview == null) {
                sb.append("<a href=\"").append(videoPrefix).append(url)
                        .append("\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
            } else {
                sb.append("<a href=\"").append(videoPrefix).append(url);
                sb.append("\"><table background=\"").append(preview);
                // Width and height are read from the first such attributes found at or after the
                // object's start.
                String w = getAttribute(detail, "width", objInd);
                String h = getAttribute(detail, "height", objInd);
                sb.append("\" width=").append(w).append(" height=").append(h)
                        .append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
            }
            // The text after the object's closing tag is copied back unchanged.
            sb.append(detail.substring(objEnd));
            detail = sb.toString();
        }
        return detail;
    }

    private static String getParamValue(String detail, String paramName, int indexToStart) {
        // Finds the first <param name="X" value="..."> at or after indexToStart and returns the
        // value up to the next "\">"; for <param name="movie" value="v.mp4"> it returns v.mp4.
        // Null means no such param from that point on.
        int embSrc = detail.indexOf("<param name=\"" + paramName + "\" value=\"", indexToStart);
        if (embSrc < 0) {
            return null;
        }
        embSrc += ("<param name=\"" + paramName + "\" value=\"").length();
        int embSrcEnd = detail.indexOf("\">", embSrc);
        return detail.substring(embSrc, embSrcEnd);
    }

    private static String getAttribute(String detail, String attrName, int indexToStart) {
        // Returns the text after attrName=" up to and including the next quote; for width="320" it
        // returns 320" with the quote attached. Null means the attribute is not found from
        // indexToStart on.
        int embSrc = detail.indexOf(attrName + "=\"", indexToStart);
        if (embSrc < 0) {
            return null;
        }
        embSrc += (attrName + "=\"").length();
        int embSrcEnd = detail.indexOf("\"", embSrc) + "\"".length();
        return detail.substring(embSrc, embSrcEnd);
    }

    public void openPlay4Fun() {
        Class<?> unityNativeActivityClass = Utils.stringToClass("com.evnerel.sgp4f.UnityPlayerActivity");
        // Needs API level 14 or higher and the player activity class to be present; if either is
        // missing, a dialog shows the p4f_not_supported text with a Close button.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (unityNativeActivityClass != null)) {
          /*
           * report event to QuantCast.
           */
            QuantcastService.logEvent("/Play4Fun");
      /*
       * Setup P4f EventObserver if it's available.
       */
            Class<?> eventObserverClass = Utils.stringToClass("com.talreria.p4f.events.EventObserver");
            // The event observer is optional: it is built through its no-argument constructor and
            // its setup() method is called by reflection; any failure is logged and the launch
            // still goes ahead.
            if (eventObserverClass != null) {
                try {
                    Object eo = eventObserverClass.getConstructor().newInstance();
                    Method method = eventObserverClass.getDeclaredMethod("setup");
                    method.invoke(eo);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to setup P4f EventObserver", e);
                }
            }

            Intent intent = new Intent(this, unityNativeActivityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.p4f_not_supported))
                    .setCancelable(false)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void hidePopup() {
        // Assumes the current content view holds the wifiPopup layout; if it does not,
        // findViewById returns null and the call throws.
        RelativeLayout wifiLayout = (RelativeLayout) findViewById(R.id.wifiPopup);
        wifiLayout.setVisibility(View.GONE);
    }

    private void switchContent(String contentLink) {

    }

    /**
     * Shows the content item cid in a dialog whose size, corners, close button, transparency and
     * animation come from its content header. Dialogs and web views are built here, so it must run
     * on the main thread; timer tasks reach it through mHandler.
     */
    public void showPopup(final String cid) {
        // A cid already present is ignored, so a scheduled popup that fires again while its dialog
        // is still loading or open does not stack a second dialog.
        if (!currentPopups.containsKey(cid)) {
            currentPopups.put(cid, "");
            final Dialog dialog = new Dialog(SherlockBaseAppActivity.this);
            // This popup's own item, once loaded: its link handler and saveBookmark read it.
            final ContentItem[] popupItem = new ContentItem[1];
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_view);
            final WebView webView = (WebView) dialog.findViewById(R.id.popupWebview);
            final LinearLayout popupContainer = (LinearLayout) dialog.findViewById(R.id.popupContainer);
            final ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPopups.remove(cid);
                    dialog.dismiss();
                }
            });
            // Scripts run but cannot open windows themselves, and zoom controls are on until the
            // item's isForZoom setting is applied after load.
            webView.getSettings().setJavaScriptEnabled(true);
            // Clears the web view cache, disk files included, so each popup loads fresh content.
            webView.clearCache(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean res = true;
                    // The popup's own link schemes come first: //bookmark saves this popup's item,
                    // and //dismiss closes the popup, as its close button does.
                    if (url.toLowerCase().contains("//bookmark")) {
                        saveBookmark(popupItem[0]);
                    } else if (url.toLowerCase().contains("//dismiss")) {
                        currentPopups.remove(cid);
                        dialog.dismiss();
                    } else {
                        // popupItem[0] is set before the content is loaded into the web view, so
                        // it is filled by the time any link in the popup fires.
                        res = getBaseAppActivityHelper().doAction(null,
                                popupItem[0].getContentHeader().getCid(), url);
                        if (!res) {
                            if (url.toLowerCase().contains("//redirect/")) {
                                String tmp = url
                                        .substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("Accept-Language",
                                        Locale.getDefault().getLanguage());
                                map.put("x-bally-useragent", App.getUserAgent());
                                view.loadUrl(tmp, map);
                                res = true;
                            } else if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
                                String tmp = url
                                        .substring(url.toLowerCase().lastIndexOf(
                                                "//inbrowserurlredirect/") +
                                                23);
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("Accept-Language",
                                        Locale.getDefault().getLanguage());
                                map.put("x-bally-useragent", App.getUserAgent());
                                view.loadUrl(tmp, map);
                                res = true;
                            } else {
                                Uri uri = Uri.parse(url);
                                if (url.contains("vnd.youtube")) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    res = true;
                                } else {
                                    // The last path segment excludes the query, so for
                                    // host/clip.mp4?x=1 it is clip.mp4. Both loops below run, and
                                    // a name matches at most one of the two lists.
                                    String fileName = uri.getLastPathSegment();
                                    if (fileName != null) {

                                        // Media files are handed to an outside app with
                                        // ACTION_VIEW instead of loading in the popup.
                                        for (String urlPostfix : IGNORED_URLS) {
                                            if (fileName.endsWith(urlPostfix)) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        uri);
                                                startActivity(intent);
                                                res = true;
                                                break;
                                            }
                                        }
                                        // Documents go to openDocument with false, so this
                                        // activity stays open after the document is shown.
                                        for (String urlPostfix : DOCUMENT_URLS) {
                                            if (fileName.endsWith(urlPostfix)) {
                                                openDocument(url, false);
                                                res = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return res;
                }
            });

            try {
                BaseAppHelper.getResourceManager().getContentItem(this.getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {
                    @Override
                    public void xmlResourceLoaded(ContentItem popupResource) {
                        // The loaded item is kept for this popup alone, so popups that finish
                        // loading close together each show and act on their own item.
                        final ContentItem contentItem = popupItem[0] = popupResource;
                        // A null item means the dialog is never shown, and the cid stays in
                        // currentPopups, so later requests for it do nothing for the rest of this
                        // activity's life.
                        if (contentItem != null) {
                            Utils.disableThreadPolicy();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    String detail = contentItem.getContentDetail();
                                    ContentHeader ch = contentItem.getContentHeader();
                                    // "Medium" makes the window full screen width and two thirds
                                    // of the height; "Small" makes it a third of the height plus
                                    // 50dp in pixels. On a 1920-pixel-tall screen that is 1280 or
                                    // 640 plus the 50dp, and any other value keeps the dialog's
                                    // default size.
                                    if ("Medium".equals(ch.getPopupViewSize())) {
                                        dialog.getWindow().setLayout(Utils.getScreenWidth(SherlockBaseAppActivity.this),
                                                Utils.getScreenHeight(SherlockBaseAppActivity.this) * 2 / 3);
                                    } else if ("Small".equals(ch.getPopupViewSize())) {
                                        dialog.getWindow().setLayout(Utils.getScreenWidth(SherlockBaseAppActivity.this),
                                                Utils.getScreenHeight(SherlockBaseAppActivity.this) / 3 +
                                                        Utils.fromDipToPixels(SherlockBaseAppActivity.this, 50));
                                    }
                                    // Only "HTML" items get the markup rewrites; any other data
                                    // type treats detail as a URL and loads it directly.
                                    if ("HTML".equals(ch.getContentDataType())) {
                                        // Same viewport cut and rewrites as loadHTMLPage, without
                                        // the video tag handling or the cached-path link mapping.
                                        int mvInd = detail.indexOf("<meta name=\"viewport\"");
                                        if (mvInd > 0) {
                                            int endInd = detail.indexOf(">", mvInd);
                                            detail = detail.substring(0, mvInd)
                                                    + detail.substring(endInd + 1);
                                        }
                                        if (Utils.getAndroidVersion() > 5.0) {
                                            try {
                                                Method setScrollbarFadingEnabledMethod = WebView.class.getMethod(
                                                        "setScrollbarFadingEnabled", boolean.class);
                                                setScrollbarFadingEnabledMethod.invoke(webView, true);
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (webView != null) {
                                            detail = detail.replaceAll("\\'www.",
                                                    "\\'http://www.");

                                            detail = detail.replaceAll("&lt;", "<");
                                            detail = detail.replaceAll("&gt;", ">");
                                            detail = detail
                                                    .replaceAll("&quot;", "\"");
                                            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                                            webView.setMapTrackballToArrowKeys(false);
                                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN
                                                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1
                                                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                                webView.loadDataWithBaseURL(null, detail,
                                                        "text/html", "UTF-8", null);
                                            } else {
                                                webView.loadDataWithBaseURL("http://mobileapp.example/",
                                                        detail, "text/html", "UTF-8", null);
                                            }


                                            // isForZoom turns zoom on with built-in controls;
                                            // otherwise zoom is switched off.
                                            if (contentItem.getContentHeader().isForZoom()) {
                                                webView.getSettings().setSupportZoom(true);
                                                webView.getSettings().setBuiltInZoomControls(true);
                                            } else {
                                                webView.getSettings().setSupportZoom(false);
                                            }
                                        }
                                    } else {
                                        webView.loadUrl(detail);
                                    }
                                    Drawable background;
                                    // "Round" picks the rounded_corners drawable; every other
                                    // value, null included, picks square_corners.
                                    if ("Round".equals(ch.getPopupViewCornerStyle())) {
                                        background = getResources().getDrawable(R.drawable.rounded_corners);
                                    } else {
                                        background = getResources().getDrawable(R.drawable.square_corners);
                                    }
                                    // setBackground exists from API 16; older levels use
                                    // setBackgroundDrawable.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        popupContainer.setBackground(background);
                                    } else {
                                        popupContainer.setBackgroundDrawable(background);
                                    }
                                    if (ch.isPopupViewShowCloseButton()) {
                                        ivClose.setVisibility(View.VISIBLE);
                                    } else {
                                        ivClose.setVisibility(View.GONE);
                                    }
                                    // A gray drawable at alpha 0 makes the dialog window fully
                                    // transparent, so only popupContainer's corner drawable shows.
                                    ColorDrawable dialogColor = new ColorDrawable(Color.GRAY);
                                    dialogColor.setAlpha(0);
                                    dialog.getWindow().setBackgroundDrawable(dialogColor);
                                    // View.setAlpha expects 0 (invisible) to 1 (opaque), so the
                                    // header's value is used in that range.
                                    float transparency = ch.getPopupViewTransparency();
                                    webView.setAlpha(transparency);
                                    // Each of the five known names selects a window animation
                                    // style; any other value keeps the default animation.
                                    if ("FadeInAndOut".equals(ch.getPopupViewAnimation())) {
                                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeAnimation;
                                    } else if ("SlideInFromLeft".equals(ch.getPopupViewAnimation())) {
                                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromLeft;
                                    } else if ("SlideInFromRight".equals(ch.getPopupViewAnimation())) {
                                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;
                                    } else if ("SlideInFromTop".equals(ch.getPopupViewAnimation())) {
                                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromTop;
                                    } else if ("SlideInFromBottom".equals(ch.getPopupViewAnimation())) {
                                        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromBottom;
                                    }
                                    // The dialog is shown last, after size, content, background
                                    // and animation are all set, so it opens in its final form.
                                    dialog.show();

                                }
                            });

                        }

                    }
                });
            } catch (Exception e) {
                // If the fetch cannot be started, the cid stays in currentPopups and this popup
                // will not open for the rest of this activity's life.
                e.printStackTrace();
            }

        }
    }

    /**
     * Schedules each app-start popup once, timeBeforeDisplay seconds after this call; 5 gives 5000
     * ms.
     */
    protected void showAppStartPopups(final ApplicationConfiguration appConfig) {

        ArrayList<PopupConfiguration> appStartPoups = appConfig.getAppStartPopups();
        for (int i = 0; i < appStartPoups.size(); i++) {
            PopupConfiguration popup = appStartPoups.get(i);
            final String cid = popup.getCid();
            int timeIntervalBeforeDisplay = popup.getTimeBeforeDisplay();
            TimerTask displayTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.obj = cid;
                    // The cid is marked as viewed before the message is sent, so each app-start
                    // popup is posted at most once as long as AppSharedPreferences.Macroview keeps
                    // that mark.
                    if (!AppSharedPreferences.Macroview.isContentIdViewed(cid)) {
                        AppSharedPreferences.Macroview.setContentIdViewed(cid);
                        mHandler.sendMessage(msg);
                    }

                }

            };
            // Each popup gets its own Timer that is not kept in a field, so the cancel in
            // onDestroy does not reach these timers.
            Timer displayTimer = new Timer();
            displayTimer.schedule(displayTimerTask, timeIntervalBeforeDisplay * 1000);
        }
    }

    protected void showScheduledPopups(final ApplicationConfiguration appConfig) {
        ArrayList<PopupConfiguration> scheduledPopups = appConfig.getScheduledPopups();
        // Each call replaces the timer field, so onDestroy cancels only the timer from the latest
        // call.
        timer = new Timer();
        for (int i = 0; i < scheduledPopups.size(); i++) {
            PopupConfiguration popup = scheduledPopups.get(i);
            final String cid = popup.getCid();
            int timeIntervalBeforeDisplay = popup.getTimeBeforeDisplay();
            int timeInterval = popup.getTimeInterval();
            TimerTask displayTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.obj = cid;
                    // No viewed check here: the popup comes back every interval, except while its
                    // dialog is still loading or open, when showPopup ignores it. A timeInterval
                    // of 0 or less makes Timer.schedule throw IllegalArgumentException.
                    mHandler.sendMessage(msg);

                }

            };
            // The first show waits timeBeforeDisplay seconds, and the popup then repeats every
            // timeInterval minutes. For example, 10 and 30 give a first show after 10000 ms and
            // then one every 1800000 ms. The activity's timer runs them all; onDestroy cancels it.
            timer.schedule(displayTimerTask, timeIntervalBeforeDisplay * 1000,
                    timeInterval * 60 * 1000);
        }
    }

    private void saveBookmark(ContentItem contentItem) {
        // The item is the popup's own, the one whose link was tapped. Only one bookmark per cid
        // is kept.
        ContentHeader contentItemHeader = contentItem.getContentHeader();
        boolean isBookmarkAdded = BookmarkManager.getInstance().isBookmarked(
                contentItemHeader.getCid());
        if (!isBookmarkAdded) {
            // The bookmark keeps only the header's cid, title and summary.
            Bookmark bookmark = new Bookmark();
            bookmark.setId(contentItemHeader.getCid());
            bookmark.setTitle(contentItemHeader.getTitle());
            bookmark.setSummary(contentItemHeader.getSummary());
            BookmarkManager.getInstance().saveBookmark(bookmark);
            Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "This page is already bookmarked.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a cached copy of the document if one exists and no newer version is reported;
     * otherwise it downloads the file with a progress dialog and shows it when done. With
     * finishThisActivity true, this activity finishes right after the file is shown.
     */
    private void openDocument(String docUrl, final boolean finishThisActivity) {
        final DownloadManager dm = DownloadManager.getInstance(this);
        DownloadedFile df = dm.getDownloadedFile(docUrl);
        if (df != null) {
            // A cached copy that has a newer version is deleted and df is cleared, so the download
            // branch below fetches it again.
            if (dm.isUpdatedVersionExists(df)) {
                dm.removeFile(df);
                df = null;
            }
        }
        if (df != null) {
            Utils.viewDownloadedFile(this, df);
            if (finishThisActivity) {
                finish();
            }
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Loading...");
            // The progress dialog cannot be cancelled; it stays until the download-finished
            // callback dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The listener is added before downloadAndSave starts, so no event of this download
            // can come before it is in place.
            dm.addDownloadListener(new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadStarted(String url) {
                }

                @Override
                public void onDownloadFinished(final DownloadedFile df) {
                    Utils.disableThreadPolicy();
                    // The finish event may arrive off the UI thread, so dismissing the dialog and
                    // opening the file are moved onto it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();
                            Utils.viewDownloadedFile(SherlockBaseAppActivity.this, df);
                            if (finishThisActivity) {
                                finish();
                            }
                        }
                    });
                    // The listener removes itself after one finished download, so later downloads
                    // do not touch this dialog.
                    dm.removeDownloadListener(this);
                }

                @Override
                public void onDownloadProgress(DownloadedFile downloadedFile, long total,
                                               long progress) {
                    // Byte counts are cast to int for the progress bar.
                    progressDialog.setProgress((int) progress);
                    progressDialog.setMax((int) total);
                }
            });
            dm.downloadAndSave(docUrl);
        }
    }

    /**
     * Starts serviceClass through the Application's context unless a service with the same fully
     * qualified name is already running; a null class does nothing. context is used only to build
     * the intent.
     */
    protected void startService(Context context, Class<?> serviceClass) {
        if (serviceClass != null) {
            if (!isServiceRunning(serviceClass.getName())) {
                Log.i(TAG, "serviceClass.getName() = " + serviceClass.getName());
                final Intent serviceIntent = new Intent(context, serviceClass);
                this.getApplication().startService(serviceIntent);
            }
        }
    }

}
