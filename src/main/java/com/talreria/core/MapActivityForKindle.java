/*
 * Shows a single map screen. On creation it lays out the Kindle map view, applies the application
 * configuration to the shared navigation chrome and hides the sliding drawer. It then asks the
 * resource manager for the default map item and, when that arrives, loads an inline HTML page into
 * the web view that centres a hybrid Google map on the item's coordinates. Configuration flows
 * through onResult, which builds tabs and function buttons and then calls init to choose the tab
 * and category to highlight. Clicks and the back key go to the base activity helper.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapActivityForKindle  extends SherlockBaseAppActivity implements BaseAppHelper.ApplicationConfigurationCallbackHandler, View.OnClickListener {

    /**
     * Key of the map resource requested in onCreate; the page's map centre comes from that item's
     * content header.
     */
    public static final String DEFAULT_MAP = "Map-Default";

    /**
     * Intent extra names; TAB_PARAM selects the tab in init and is written back when init picks a
     * tab itself.
     */
    public static final String ITEM_ID_PARAM = "itemId";
    public static final String LIST_ID_PARAM = "listId";
    public static final String TAB_PARAM = "tab";

    @Override
    public void initUI(ApplicationConfiguration appConfig) {
        try {
            initBaseUI(appConfig);

            findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(appConfig));
            AppRater.viewContent(this, appConfig);

        } catch (Exception e) {
            Log.e("BaseAppActivity", "init activity", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call in onResult and below, or those
        // lookups return null.
        setContentView(R.layout.map_view_for_kindle);

        ApplicationConfiguration config = getApplicationConfiguration();
        // A null configuration skips onResult here, so tabs and category buttons are not set up by
        // onCreate.
        ApplicationConfiguration appConfiguration = getBaseAppActivityHelper().getApplicationConfiguration(this);
        if (appConfiguration != null)
            onResult(appConfiguration);


        getBaseAppActivityHelper().onStart();
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
        // The drawer is hidden so only the map content is visible.
        drawer.setVisibility(View.GONE);


        try {

            // The callback receives the loaded item; a null item leaves the web view empty.
            BaseAppHelper.getResourceManager().getMapItem(getBaseAppActivityHelper().getSessionId(false), DEFAULT_MAP, new XmlResourceLoadedCallback<MapItem>() {
                @Override
                public void xmlResourceLoaded(final MapItem mapItem) {
                    if (mapItem != null) {
                        // Drops the UI work if the activity is already finishing when the resource
                        // arrives.
                        if (!isFinishing()) {

                            // Web view calls are posted to the UI thread, whatever thread delivers
                            // the callback.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // The doubles are concatenated into the script, so 48.5 and
                                    // -3.25 produce LatLng(48.5,-3.25).
                                    double latitude = mapItem.getContentHeader().getLatitude();
                                    double longitude = mapItem.getContentHeader().getLongitude();
                                    // Inline page that shows a Google map centred on the item's coordinates
                                    String contentHTML =
                                            "<!DOCTYPE html> <html>" +
                                                    "<head>" +
                                                    "<meta name='viewport' content='initial-scale=1.0, user-scalable=no' /> " +
                                                    " <style type='text/css'> " +
                                                    "   html { height: 100% }" +
                                                    "   body { height: 100%; margin: 0; padding: 0 }" +
                                                    "   #map_canvas { height: 100% }" +
                                                    " </style> " +
                                                    "<script type='text/javascript'" +
                                                    "   src='https://maps.googleapis.com/maps/api/js?sensor=true'>" +
                                                    " </script>" +
                                                    " <script type='text/javascript'>" +

                                                    "   function initialize() {" +
                                                    "    var mapOptions = {" +
                                                    "      center: new google.maps.LatLng(" + latitude + "," + longitude + ")," +
                                                    "      zoom: 18," +
                                                    "      mapTypeId: google.maps.MapTypeId.HYBRID" +
                                                    "    };" +
                                                    "" +
                                                    "    var map = new google.maps.Map(document.getElementById('map_canvas')," +
                                                    "        mapOptions);" +
                                                    "  }" +
                                                    "</script>" +
                                                    "</head>" +
                                                    "<body onload='initialize()'> " +
                                                    "<div id='map_canvas' style='width:100%; height:100%'></div>" +
                                                    "</body>" +
                                                    "</html>";


                                    Map<String, String> extraHeaders = new HashMap<String, String>();
                                    extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
                                    extraHeaders.put("x-bally-useragent", App.getUserAgent());
                                    WebView webView = (WebView) findViewById(R.id.contentWebView);
                                    // The app's agent is appended to the web view's default string
                                    // after a semicolon, so the page request carries both.
                                    String ua = webView.getSettings().getUserAgentString() + ";" + App.getUserAgent();
                                    webView.getSettings().setUserAgentString(ua);
                                    // JavaScript must be on because the page's initialize() builds
                                    // the map from the body's onload handler.
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.setWebChromeClient(new WebChromeClient(){});
                                    webView.getSettings().setAllowFileAccess(true);
                                    webView.getSettings().setLoadsImagesAutomatically(true);
                                    webView.getSettings().setDomStorageEnabled(true);
                                    // Clearing with true also drops disk-cached files before the
                                    // page loads.
                                    webView.clearCache(true);
                                    // With a null base URL the HTML is loaded as UTF-8 text and
                                    // the map script is fetched from its absolute https address.
                                    webView.loadDataWithBaseURL(null, contentHTML, "text/html", "utf-8", null);

                                }
                            });


                        }
                    }
                }


            });

        }catch (Exception e){
            // A failed resource request is only printed; the screen stays up without a map.
            e.printStackTrace();
        }


    }


    @Override
    public void onResult(ApplicationConfiguration appConfig) {
        try {
            // Base UI, tabs and function buttons are set before init, which then marks the current
            // tab and its categories.
            getBaseAppActivityHelper().initBaseUI(appConfig);

            getBaseAppActivityHelper().initTabsUI(appConfig, this);

            getBaseAppActivityHelper().updateFunctionButtons(appConfig);

            LinearLayout subIndicatorContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
            // The categories container takes the configured background colour, parsed by
            // Utils.getColorValue.
            subIndicatorContainer.setBackgroundColor(Utils.getColorValue(appConfig.getBackgroundColor()));

            init(appConfig);
        } catch (Exception e) {
            Log.e("BaseAppActivity", "init activity", e);
        }
    }

    private void init(ApplicationConfiguration appConfig) {
        try {
            TabConfiguration currentTabConfig = null;
            String currentTabKey = getIntent().getStringExtra(TAB_PARAM);
            // With no tab in the intent, the first tab holding a category of type "Map" is chosen
            // and its key stored back as TAB_PARAM, so a later init finds it by key.
            if (currentTabKey == null) {
                // No tab requested: use the first tab that contains a map category
                for (TabConfiguration tab : appConfig.getTabs()) {
                    boolean mapTabFound = false;
                    for (CategoryConfiguration category : tab.getCategories()) {
                        if ("Map".equals(category.getType())) {
                            mapTabFound = true;
                            break;
                        }
                    }
                    if (mapTabFound) {
                        currentTabConfig = tab;
                        getIntent().putExtra(TAB_PARAM, currentTabConfig.getKey());
                        break;
                    }
                }
            } else {
                // Keys are compared exactly; when none matches, currentTabConfig stays null, the
                // dereference below throws and the catch logs it, leaving category buttons unset.
                for (TabConfiguration tab : appConfig.getTabs()) {
                    if (tab.getKey().equals(currentTabKey)) {
                        currentTabConfig = tab;
                        break;
                    }
                }
            }

            // Starts with the first category key and replaces it with the first "Map" category, so
            // categories [News, Map, Events] select the key of Map.
            String currentCategory = currentTabConfig.getCategories().get(0).getKey();
            for (CategoryConfiguration category : currentTabConfig.getCategories()) {
                if (category.getType().equals("Map")) {
                    currentCategory = category.getKey();
                    break;
                }
            }
            // Category buttons are built for the chosen tab before it is marked current.
            getBaseAppActivityHelper().initCategoryButtons(appConfig, currentTabConfig, currentCategory);
            getBaseAppActivityHelper().setCurrentTab(appConfig, currentTabConfig);

            String itemId = getIntent().getStringExtra(ITEM_ID_PARAM);
            String listId = getIntent().getStringExtra(LIST_ID_PARAM);

        } catch (Exception e) {
            Log.e("BaseAppActivity", "init data", e);
        }
    }

    @Override
    public void onClick(View view) {
        // All clicks from this screen are handled by the helper.
        getBaseAppActivityHelper().onClick(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When the intent carries a true "start" extra, the helper handles back; otherwise the
        // default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean start = getIntent().getBooleanExtra("start", false);

            if (start) {
                getBaseAppActivityHelper().onBackPressed();
            } else {
                super.onKeyDown(keyCode, event);
            }

            // The back key is reported as consumed in both branches, whatever super returned.
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }
}
