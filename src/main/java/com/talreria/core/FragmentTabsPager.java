/*
 * Shows the categories of one configured top-level tab as pages of a ViewPager kept in step with a
 * TabHost tab strip, and offers one of three ways to switch top-level tabs: a sliding-drawer grid,
 * a carousel, or an action-bar drop-down list. onCreate builds the TabsAdapter first, then does
 * the rest in the ApplicationConfiguration callback: initUI picks the navigation style, and
 * addCategoryTabs fills the pager and chooses the starting tab. Choosing another top-level tab
 * starts this same activity again with a new ITEM_POSITION extra. Several static fields
 * (actionBar, mActivity, catgConfigList, itemPosition, isDisplayGroupNav) are read by the static
 * nested TabsAdapter, so they hold whatever the most recently created instance set.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.talreria.core.ble.utils.BLELibWrapper;
import com.talreria.core.ext.QuantcastService;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;
import com.talreria.core.ui.CustomViewPager;
import com.talreria.core.ui.TabIndicator;
import com.talreria.core.ui.adapter.CarouselAdapter;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;
import com.talreria.core.ui.adapter.TabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ActionBar.OnNavigationListener so the list that initDropDownTabs installs reports its
 * selections to onNavigationItemSelected.
 */
public class FragmentTabsPager extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener {


    public static Intent currentIntent;
    /**
     * Created in onCreate before the configuration arrives, because addCategoryTabs adds every
     * category page through it.
     */
    private TabsAdapter mTabsAdapter;
    private TabHost mTabHost;
    private String[] mTabs;
    /**
     * The page index always matches the tab index in mTabHost, because TabsAdapter.addTab adds
     * each category to both.
     */
    public CustomViewPager mViewPager;
    public static final String TAB_ID = "tag";
    /**
     * Used as a key in two places: in fragment argument bundles it holds a category key, and as an
     * intent extra it holds a tab tag that addCategoryTabs selects.
     */
    public static final String CATEGORY_PARAM = "category";
    public static final String IS_MAP = "isMap";
    public static final String IS_MAP_LIST = "isMapList";
    public static final String MAP_LIST_PARAM = "map_list_category";
    public static final String TOP_MARGIN = "topMargin";
    public static final String IS_GRID = "isGrid";
    public static final String IS_DFMP_ORPHAN = "isOrphan";
    public static final String ORPHAN_KEY = "orphanKey";
    public static final String TAG_PARAM = "tag";
    public static final String UPDATE_LOCATION = "isUpdateLocation";
    /**
     * Static so the static TabsAdapter can show, hide and switch modes on the action bar without
     * holding an activity reference.
     */
    private static ActionBar actionBar;
    /**
     * Set in onCreate before the configuration callback, because initUI and the TabsAdapter
     * callbacks read the configuration through it.
     */
    private static SherlockBaseAppActivity mActivity;
    /**
     * Index into the configuration's tab list of the top-level tab whose categories fill this
     * pager. It comes from the ITEM_POSITION extra and is 0 when that extra is absent.
     */
    public static int itemPosition = 0;
    /**
     * Last tab-host position handled by onTabChanged.
     */
    public static int categoryPosition = 0;
    public static String ITEM_POSITION = "item_position";
    public static String GROUP_POSITION = "group_position";
    /**
     * Category list of the current top-level tab, in the same order as the pager pages. It is null
     * until addCategoryTabs runs, and both TabsAdapter callbacks loop over it.
     */
    private static ArrayList<CategoryConfiguration> catgConfigList = null;
    private static String TAG = "FragmentTabsPager";
    /**
     * Group-navigation flag of the current top-level tab, set in the configuration callback.
     * onTabChanged needs both this flag and the per-tab flag before it shows the tab strip.
     */
    private static boolean isDisplayGroupNav = false;
    private static boolean isDisplaySectionNav = false;

    private ApplicationConfiguration applicationConfiguration;
    
    CarouselAdapter carousalAdapter;
    private static int drawerRowWidth=0;


    /**
     * Visit count returned by incrementAppVisitCount in initRater, later passed to AppRater.
     */
    private int appVisits;
    private Context mContext;
    private static TableRow tRow;

    /**
     * Handle images for the closed (first field) and open (second field) drawer. Both come from
     * the configuration in initDrawerUI and are reused by the drawer listeners.
     */
    private String tabBarFragmentImage;
    private String tabBarFragmentOpenImage;
    private ImageView handle;

    /**
     * Parsed from a string resource: any case of "true" yields true, and anything else yields
     * false.
     */
    private boolean hasNotifications = false;

    /**
     * The first selection reported to onNavigationItemSelected only sets this flag. Every later
     * one restarts the activity at that position.
     */
    boolean navigationClicked = false;
    private boolean isFullScreen=false;
    /**
     * Kept so addCategoryTabs, which runs later inside the configuration callback, can restore the
     * tab saved under "tab".
     */
    Bundle savedInstanceState;
    
    
    /**
     * True only when the preferences report the first app open. In that case initDrawerUI shows
     * the drawer already open.
     */
    boolean firstTime=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reapplies the base context's current configuration and display metrics to its resources
        // before the layout is inflated.
        Configuration config = getBaseContext().getResources().getConfiguration();
        getBaseContext().getResources().updateConfiguration(config,  
        		getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.fragment_tabs_pager);

        checkForNewVersion();

        // Must run before the configuration callback: it sets mContext, which initUI and
        // addCategoryTabs pass to getTableHeaderColor, and it sets appVisits, which askForRate
        // uses.
        initRater();
        checkIfHasNotifications();
        mActivity = this;

        itemPosition = getIntent().getIntExtra(FragmentTabsPager.ITEM_POSITION, 0);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        ImageView btnFullScreen=(ImageView)findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(fullScreenClickListener);
        

        // A TabHost that is not inside a TabActivity needs setup() before any tab can be added.
        mTabHost.setup();
      
	    	// Only the home icon area is shown.
	    	getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_HOME);

        ActivityManager m = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        mViewPager = (CustomViewPager) findViewById(R.id.pager);

	        // The constructor sets itself as the pager adapter and as the tab-change and
	        // page-change listener, so it must exist before addCategoryTabs adds tabs.
	        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
       
	        getActionBar().setBackgroundDrawable( getResources().getDrawable(R.drawable.abs__ab_stacked_transparent_dark_holo) ) ;
	
	        actionBar = getSupportActionBar();
        
        // All setup that depends on the configuration happens in this handler. Any exception
        // inside it goes to Utils.sendExceptionToDeveloper, and the rest of the handler is
        // skipped.
        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {

            @Override
            public void onResult(final ApplicationConfiguration applicationConfiguration) {
                try {
                    // Each tracker is created only when its ID is non-empty and tracking is on.
                    // The null check means it is built once per process, even though this activity
                    // is recreated on every navigation.
                    if (!applicationConfiguration.getGoogleAnalyticsID().equals("") && App.isTrackingEnabled) {
                        if(App.mGaTracker==null)App.mGaTracker = App.mGaInstance.getTracker(applicationConfiguration.getGoogleAnalyticsID());
                    }
                    if (!applicationConfiguration.getBallyGoogleAnalyticsID().equals("") && App.isTrackingEnabled) {
                        if(App.mBallyGaTracker==null)App.mBallyGaTracker = App.mGaInstance.getTracker(applicationConfiguration.getBallyGoogleAnalyticsID());

                    }



                    // These App statics are read elsewhere: initDrawerUI and initCarouselUI use
                    // App.baseHelper for colours, and onTabChanged uses App.ac for the top-level
                    // group flag.
                    App.baseHelper = getBaseAppActivityHelper();
                    App.ac = applicationConfiguration;

                    // initUI runs before the tabs are added, so the tab widget colour and the
                    // navigation style are in place first.
                    initUI(applicationConfiguration);


                    ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
                    // If ITEM_POSITION is outside the tab list, get throws here and the outer
                    // catch ends the handler.
                    isDisplayGroupNav = tabs.get(itemPosition).isDisplayGroupNavigation();

                    addCategoryTabs(tabs.get(itemPosition).getCategories(), itemPosition);
                    
                    // Shows the tab strip only when both the current category's flag and the
                    // top-level tab's flag are set. Matching uses the key plus "~", so key "news"
                    // matches tag "news~true!false" but not "news2~true!false".
                    for (int i = 0; i < catgConfigList.size(); i++) {

                        if (mTabHost.getCurrentTabTag().startsWith(catgConfigList.get(i).getKey() + "~")) {
                            TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

                            if(catgConfigList.get(i).getDisplayGroupNav()&&
                            		getApplicationConfiguration()
                                    .getTabs().get(itemPosition).isDisplayGroupNavigation())
                            {
                                  tw.setVisibility(View.VISIBLE);
                            }else{
                                  tw.setVisibility(View.GONE);
                            }
                        }
                    }


               
                    int categoriesBgColor = Utils.getColorValue(applicationConfiguration.getTableCellColor());
                    mTabHost.setBackgroundColor(categoriesBgColor);


                    // Setting active tab
                    try {
                    	// Only the drop-down style uses list navigation, so the selection is
                    	// skipped for the "DFM-Drawer-A" and "Carousel" styles. If itemPosition
                    	// cannot be selected, the first entry is selected instead.
                    	if(mActivity.getApplicationConfiguration() != null && !mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A") && !mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("Carousel")){
                    		
                    	try{
							 getSupportActionBar().setSelectedNavigationItem(itemPosition);
						 }catch(Exception e){
							 getSupportActionBar().setSelectedNavigationItem(0);
						 }
                    	}
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }

                    askForRate(applicationConfiguration);

                    // The App flags make start popups appear once per process, even though this
                    // activity is recreated on every navigation; scheduled popups run until the
                    // screen that scheduled them is destroyed, and the next one schedules them again.
                    if (!App.isAppStartPopupsDisplayed) {
                        showAppStartPopups(applicationConfiguration);
                        App.isAppStartPopupsDisplayed = true;
                    }
                    if (!App.isScheduledPopupsDisplayed) {
                        showScheduledPopups(applicationConfiguration);
                        App.isScheduledPopupsDisplayed = true;
                    }
                    
                    Log.i(TAG,"CONFIGURED BEACON supported="+applicationConfiguration.isGeoFencingSupported());
                    
                    if(applicationConfiguration.isGeoFencingSupported()) {
						// The beacon service class is looked up by name through BLELibWrapper, and
						// the service is started only when geofencing is supported.
						FragmentTabsPager.this.startService(FragmentTabsPager.this,BLELibWrapper.getClass("BeaconMonitoringService"));
			        }
                    
                } catch (Exception e) {
                    Utils.sendExceptionToDeveloper(FragmentTabsPager.this, e);
                }
            }
        });

        this.savedInstanceState = savedInstanceState;

        // Restores the tag that onSaveInstanceState stored under "tab". A tag that matches no tab
        // leaves the current tab unchanged.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
         

        // SET LOCAL NOTIFICATIONS SERVICES!
        if (!isServiceRunning(LocalNotificationsService.class.getName())) {
            Intent localNotificationsService = new Intent(this, LocalNotificationsService.class);
            getApplication().startService(localNotificationsService);
        }


        // SET PUSH NOTIFICATIONS SERVICES!
        if (!isServiceRunning(NotificationService.class.getName())) {
            Intent notificationsService = new Intent(this, NotificationService.class);
            getApplication().startService(notificationsService);
        }

        // The toast appears only when the starting intent set UPDATE_LOCATION to true.
        boolean isForNewLocation = getIntent().getBooleanExtra(UPDATE_LOCATION, false);
        if (isForNewLocation) {
            try {
                Toast.makeText(
                        this,
                        "It will take few seconds while the new location is updated.",
                        Toast.LENGTH_LONG
                ).show();

            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }
   
    @Override
    protected void onResume() {

        if (ApplicationConfiguration.facebookAppId != null) {
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
        }

        // Maps the TAG_PARAM extra to a pager page by finding the category with that key. The page
        // index is the category's position within whichever top-level tab contains it.
        ArrayList<TabConfiguration> tabs = ApplicationConfiguration.sectionTabs;
        String key = getIntent().getStringExtra(TAG_PARAM);
        if (key != null) {

            // Drops the "~…!…" flag suffix so only the category key remains. For example,
            // "news~true!false" becomes "news".
            if (key.contains("~")) {
                key = key.substring(0, key.indexOf("~"));
            }
            int position = 0;

            // The labelled block lets one break leave both loops at the first match. With tabs A
            // {x, y} and B {z} and key "z", the search stops in B at index 0, so page 0 is shown.
            // When nothing matches, position stays 0.
            breakout:
            {

                for (int i = 0; i < tabs.size(); i++) {

                    int catgPosition = 0;

                    for (CategoryConfiguration cc : tabs.get(i).getCategories()) {

                        if (cc.getKey().equals(key)) {
                            position = catgPosition;

                            break breakout;

                        }
                        catgPosition++;
                    }
                }
            }
            mViewPager.setCurrentItem(position);


        }
        super.onResume();
    }

    /**
     * Selects the given position on the tab strip and in the pager. The pager is scrolled by 600
     * pixels before setCurrentItem is called.
     */
    public void changeGroup(int position) {
        Log.i(TAG, "changeGroup " + position);
        TabWidget widget = mTabHost.getTabWidget();
        Log.i(TAG, "changeGroup " + widget.getChildCount() + "--" + mViewPager.getChildCount() + "--"
                + mViewPager.getCurrentItem());
        widget.setCurrentTab(position);
        mViewPager.scrollBy(600, 0);
        mViewPager.setCurrentItem(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under "tab". Both onCreate and addCategoryTabs read it back from the bundle.
        outState.putString("tab", mTabHost.getCurrentTabTag());

    }

    @Override
    protected void onStart() {
        // Paired with QuantcastService.activityStop in onStop.
        QuantcastService.activityStart(this);
        super.onStart();
    }

    @Override
    public void initUI(final ApplicationConfiguration applicationConfiguration) throws Exception {

        // Must be set before setLogo, which reads this field rather than the parameter.
        this.applicationConfiguration = applicationConfiguration;
     
        setLogo();
        getActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
        // Loads the logo at 200 dp square and scales it for the action bar. On screens narrower
        // than 900 px the scale is 1:1. On wider screens it is 5.5×, so a 100×100 bitmap becomes
        // 550×550.
        Utils.setDrawable(applicationConfiguration.getLogoImage(), Utils.fromDipToPixels(this, 200), Utils.fromDipToPixels(this, 200), new Utils.Action() {
			
			@Override
			public void fastAction(Drawable d) {
				try{
					try{
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						// A drawable that is not a BitmapDrawable throws a ClassCastException
						// here, and the outer catch sets the default icon instead.
						Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();

						// create a matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						if(Utils.getScreenWidth(FragmentTabsPager.this)<900){
							matrix.postScale(1, 1);
						}
						else{
							matrix.postScale(5.5f, 5.5f);
						}

						// recreate the new Bitmap
						Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
								bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
						BitmapDrawable bd = new BitmapDrawable(finalBitmap);

						getActionBar().setIcon(bd);
					}
					catch (OutOfMemoryError o){
					}

				}catch (Exception e) {
					// Reached only for exceptions. An OutOfMemoryError is caught by the inner
					// handler and leaves the current icon unchanged.
					getActionBar().setIcon(getResources().getDrawable(R.drawable.icon));
				}
			}
			
			@Override
			public void action(final Drawable d) {
				Utils.disableThreadPolicy();
				// fastAction changes the action bar, so it is posted to the UI thread whichever
				// thread calls action.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						fastAction(d);
						
					}
				});}

		});
      


         TabWidget widget = mTabHost.getTabWidget();
  	   // Reads mContext, which initRater set earlier in onCreate.
  	   widget.setBackgroundColor(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderColor(mContext)));

        
  	  // Chooses one of three navigation styles from the section tab bar style. Any other value,
  	  // including an empty one, gets the drop-down list. Exceptions, such as a null style, are
  	  // only logged.
  	  try{
          if (mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A"))
               {
        	  initDrawerUI(mActivity.getApplicationConfiguration());

               }
               else if(mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("Carousel"))
                  {
            	  initCarouselUI(mActivity.getApplicationConfiguration());
               }
               else
               {
            	   initDropDownTabs(mActivity.getApplicationConfiguration(), this);
               }

  	  }catch(Exception e)
  	  {
		  Log.d(TAG,e.getMessage());
  	  }

    }

    /**
     * Shows the sliding drawer whose grid lists every top-level tab, and sizes that grid from the
     * number of tabs.
     */
    private void initDrawerUI (ApplicationConfiguration applicationConfiguration)
    {
    	        LinearLayout fragmentDrawerHolder =(LinearLayout)findViewById(R.id.fragmentDrawerHolder);
    	        fragmentDrawerHolder.setVisibility(View.VISIBLE);
    	        RelativeLayout layout = (RelativeLayout)findViewById(R.id.fragmentContent);

        tabBarFragmentImage = applicationConfiguration.getSectionTabBarImageSrc();
        tabBarFragmentOpenImage = applicationConfiguration.getSectionTabBarOpenImageSrc();
        handle = (ImageView) findViewById(R.id.fragmentHandle);

        // An empty or null image source falls back to the bundled handle_bg drawable.
        if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
            Utils.setDrawable(
                    this,
                    handle,
                    tabBarFragmentImage,
                    handle.getWidth(),
                    handle.getHeight()
            );
        } else {
            handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
        }

try {
        
        RelativeLayout content = (RelativeLayout) findViewById(R.id.fragmentContent);
        // Failures while colouring the drawer content are ignored, and the rest of the drawer
        // setup continues.
        content.setBackgroundColor(App.baseHelper.getSliderContentBgColor(applicationConfiguration));
} catch (Exception e) {

            }



         SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.fragmentDrawer);

         // The first-open flag is read before setFirstAppOpen records the open. Reversing the two
         // calls would always read false.
         firstTime=AppSharedPreferences.Macroview.isFirstAppOpen();
         AppSharedPreferences.Macroview.setFirstAppOpen();

        // The listeners are registered before the open or close call below, so that initial change
        // also reaches them and sets the data container state.
        drawer.setOnDrawerOpenListener(onDrawerOpenListener);
        drawer.setOnDrawerCloseListener(onDrawerCloseListener);

        
        if(firstTime)
        {
        	  if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
        		  Utils.setDrawable(this,handle,tabBarFragmentOpenImage,handle.getWidth(),handle.getHeight());
            } else {
                handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
            }
        	  drawer.open();
        }
        else
        {
        	drawer.close();
        }
       
        LinearLayout fragmentDrawerHolder1 =(LinearLayout)findViewById(R.id.fragmentDrawerHolder);
        fragmentDrawerHolder1.setVisibility(View.VISIBLE);

        GridView gridView =(GridView)findViewById(R.id.gridSection);
        SlidingDrawerGridAdapter slidingDrawerGridAdapter=new SlidingDrawerGridAdapter(this, applicationConfiguration,this);
        gridView.setAdapter(slidingDrawerGridAdapter);
        


        // The sizing checks below run in order, so later matches overwrite earlier ones. On a
        // screen 540 px wide or less, 100 dp is the column width unless a later count-based rule
        // changes it.
        if(Utils.getScreenWidth(this)<=540)
        {
            gridView.setColumnWidth(Utils.fromDipToPixels(this, 100));
        }

        // With 8 tabs, this rule sets 80 dp and 250 dp (225 dp at 320 px or less), and then the
        // exactly-8 rule replaces both with 70 dp and 270 dp. With 3 tabs, this rule sets 80 dp
        // and 250 dp, the at-most-6 rule sets 100 dp and 250 dp (200 dp at 320 px or less), and
        // the exactly-3 rule finally sets 90 dp and 320 dp.
        if(applicationConfiguration.getTabs().size()<=8){
                            	
                            	gridView.setColumnWidth(Utils.fromDipToPixels(this, 80));
                           		fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 250), 0, 0);
                           		if(Utils.getScreenWidth(this)<=320 ){
                           			fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 225), 0, 0);
                           		}
          
               	}

        if(applicationConfiguration.getTabs().size()==9)
        {
                            	gridView.setColumnWidth(Utils.fromDipToPixels(this, 90));
                           		fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 160), 0, 0);
                           		
               	}

        if(applicationConfiguration.getTabs().size()==8)
        {
                            	gridView.setColumnWidth(Utils.fromDipToPixels(this, 70));
                           		fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 270), 0, 0);
               	}

        if(applicationConfiguration.getTabs().size()<=6)
        {
        	
        					gridView.setColumnWidth(Utils.fromDipToPixels(this, 100));
                       		fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 250), 0, 0);
                       		if(Utils.getScreenWidth(this)<=320 ){
                       			fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 200), 0, 0);
                       		}
               	}

        // With more than 9 tabs, only the top padding changes (70 dp), so the column width comes
        // from the earlier screen-width rule or the layout. Exactly 15 tabs then overrides this to
        // 100 dp columns and 30 dp padding.
        if(applicationConfiguration.getTabs().size()>9)
        {
                            	
                           		fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 70), 0, 0);
                           		
               	}
        
        if(applicationConfiguration.getTabs().size()==15){
            
        	gridView.setColumnWidth(Utils.fromDipToPixels(this, 100));
                       fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 30), 0, 0);

           	}
            
            if(applicationConfiguration.getTabs().size()==3){
                
            	gridView.setColumnWidth(Utils.fromDipToPixels(this, 90));
            	fragmentDrawerHolder1.setPadding(0, Utils.fromDipToPixels(FragmentTabsPager.this, 320), 0, 0);

               	}


         // The clicked grid position is used directly as ITEM_POSITION. onCreate indexes the
         // configuration's tab list with it, so grid order must follow that list.
         gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                	@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						
						
						Intent intent = new Intent(FragmentTabsPager.this,FragmentTabsPager.class);
                    	intent.putExtra(FragmentTabsPager.ITEM_POSITION, position);
                    	startActivity(intent);
                    	
                    	
					}

                });


    }

    @Override
	protected void onPause() {
		// Counts content visits. askForRate passes the count to AppRater together with appVisits.
		AppSharedPreferences.Macroview.incrementContentVisitCount();
		
		super.onPause();
	}


    /**
     * Shows a horizontally scrolling carousel of top-level tabs, with left and right arrow buttons
     * that each jump by four items.
     */
    private void initCarouselUI(final ApplicationConfiguration applicationConfiguration)
    {
    	
    	RelativeLayout carousal=(RelativeLayout)findViewById(R.id.carousal);
        carousal.setVisibility(View.VISIBLE);
        
    	carousal.setBackgroundColor(App.baseHelper.getSliderContentBgColor(applicationConfiguration));
    	  
        final CarouselListView listView = (CarouselListView) findViewById(R.id.scroll);
        

         ImageView left_arrow = (ImageView) findViewById(R.id.left_arrow);
        ImageView right_arrow = (ImageView) findViewById(R.id.right_arrow);
        
        Log.d(TAG, applicationConfiguration.getCarouselSectionTabBarImageRight());
        
        
        Utils.setDrawable(this, left_arrow, applicationConfiguration.getCarouselSectionTabBarImageLeft(), 48, 48);
        Utils.setDrawable(this, right_arrow, applicationConfiguration.getCarouselSectionTabBarImageRight(),48,48);
      
        
    	
    	left_arrow.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {

                  // Moves four items back and stops at the start. From left index 6 it goes to 2,
                  // and from 3 it goes to 0.
                  if(listView.getLeftViewIndex()<4){
                       listView.scrollToIndex(0);
                  }else{
                       listView.scrollToIndex((listView.getLeftViewIndex() - 4));
                  }               
             }	    	
    	});
    	
    	right_arrow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                    // temp is the last index minus four. With 12 tabs, temp is 7: a left index
                    // above 7 scrolls to 7, and otherwise the carousel scrolls to index 11.
                    int temp = (applicationConfiguration.getTabs().size() - 1) - 4;

                    if(listView.getLeftViewIndex()>temp){

                         listView.scrollToIndex(temp);

                    }else{

                         listView.scrollToIndex((applicationConfiguration.getTabs().size() - 1));
                    }           
            }              
   });

 
        
   final RelativeLayout sectionLayout=(RelativeLayout)findViewById(R.id.sectionLayout);
   ViewTreeObserver obs = sectionLayout.getViewTreeObserver();
   // CarouselAdapter needs the measured width of sectionLayout, which exists only after layout.
   // This listener removes itself first so the adapter is built once.
   obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	  
	@Override 
     public void onGlobalLayout() {
    	  
          sectionLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          
          int width= sectionLayout.getMeasuredWidth();
          
          Log.d(TAG,"onPreDraw tv height is "+width);

     	 carousalAdapter = new CarouselAdapter(mActivity, itemPosition,applicationConfiguration,sectionLayout.getMeasuredWidth());
         
        listView.setAdapter(carousalAdapter);

        // Brings the current top-level tab into view in the carousel.
        listView.scrollToIndex(itemPosition);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view,
                       int position, long id) {

                  // As with the drawer grid, the clicked position becomes the next ITEM_POSITION.
                  Intent intent = new Intent(FragmentTabsPager.this, FragmentTabsPager.class);
                  intent.putExtra(FragmentTabsPager.ITEM_POSITION, position);
                  startActivity(intent);
             }
        }); 
        
     }
});
   
    }

    /**
     * Fills the action-bar drop-down with one title per configured tab, in configuration order, so
     * a list position equals a tab index.
     */
    private void initDropDownTabs(ApplicationConfiguration applicationConfiguration, final View.OnClickListener clickListener) {
        ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
        ArrayList<CharSequence> tabsList = new ArrayList<CharSequence>();
        for (TabConfiguration tabConfiguration : tabs) {
            
        	tabsList.add(tabConfiguration.getTitle());
        }

        TabAdapter list = new TabAdapter(this, R.layout.sherlock_spinner_item_new, tabs, tabsList, applicationConfiguration);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item_new);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);


        // Selections arrive in onNavigationItemSelected on this activity.
        getSupportActionBar().setListNavigationCallbacks(list, this);

        getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is reported as handled and the superclass handler is never called, so
        // default key handling, Back included, does not run here.
        return true;
    }

    private void initRater() {
        mContext = this.getBaseContext();
        // incrementAppVisitCount returns the updated count, which is kept for the rating prompt.
        appVisits = AppSharedPreferences.Macroview.incrementAppVisitCount();
    }

    private void checkIfHasNotifications() {
        String hasNotificationsString = getResources().getString(R.string.hasNotifications);

        if (hasNotificationsString != null) {
            hasNotifications = Boolean.parseBoolean(hasNotificationsString.trim().toUpperCase());
        }
    }

    private void askForRate(ApplicationConfiguration applicationConfiguration) {
        AppRater.askForRate(this, applicationConfiguration, appVisits, AppSharedPreferences.Macroview.getContentVisitCount());
    }

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (navigationClicked) {
			
			navigate(itemPosition);
		}
		navigationClicked = true;
		// Returning false tells the action bar the selection was not consumed here.
		return false;
	}

    /**
     * Starts this activity again for the chosen top-level tab and trims the activities kept in
     * App.activityStack and counted by App.activityCount.
     */
    private void navigate(int itemPosition) {
        Intent intent = new Intent(this, FragmentTabsPager.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ITEM_POSITION, itemPosition);
        startActivity(intent);
        if(App.enableAnimations)overridePendingTransition(R.anim.page_enter, R.anim.page_exit);


        App.activityCount++;

        // Runs only when the stack holds at least 5 entries, so every index used stays valid. Each
        // removal shifts the list: from [a, b, c, d, e], a, c and e are finished and removed, and
        // b and d remain.
        if(App.activityStack.size() > 4){
             for(int i = 0; i < 3; i++){
                  App.activityStack.get(i).finish();
                  App.activityStack.remove(i);
             }
        }

        // Every third navigation since the last reset also finishes this activity and sets the
        // counter back to 0.
        if(App.activityCount > 2){
             finish();

             App.activityCount = 0;
        }
    }

    /**
     * Adds one page and one tab per category, then picks the starting tab. Each tag is
     * key~groupNav!sectionNav, because both TabsAdapter callbacks and onCreate read the flags or
     * key back from the tag.
     */
    private void addCategoryTabs(ArrayList<CategoryConfiguration> ccList, int itemPosition) {
        int categorySize = ccList.size();
        // Stored before any tab is added, because adding the first tab to the TabHost selects it
        // and onTabChanged loops over this list.
        catgConfigList = ccList;
        for (int i = 0; i < categorySize; i++) {

            Bundle bundle = new Bundle();
            bundle.putString(CATEGORY_PARAM, ccList.get(i).getKey());
            bundle.putString(TAG_PARAM, ccList.get(i).getTitle());
            if (ccList.get(i).getType().equals("Map")) {
               
                // On devices whose manufacturer equals App.AMAZON, a map category opens
                // TabletEntryViewFragment instead of the map fragment.
                if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
                    bundle.putBoolean(IS_MAP, true);
                    mTabsAdapter.addTab(
                            mTabHost.newTabSpec(ccList.get(i).getKey()+"~"+ccList.get(i).getDisplayGroupNav()+"!"+ccList.get(i).getDisplaySectionNav())
                                    .setIndicator(ccList.get(i).getTitle()),
                            TabletEntryViewFragment.class,
                            bundle
                    );
                } else {

                    // The top margin is the sum of the action bar and tab host heights. Views that
                    // have not been laid out yet report a height of 0.
                    int actionBarHeight = getActionBar().getHeight();
                    int tabsHeight = mTabHost.getHeight();
                    int totalTopMargin = actionBarHeight + tabsHeight;
                    bundle.putBoolean(IS_MAP, true);

                    String category = getIntent().getExtras().getString(CATEGORY_PARAM);

                    // "Map-Default" is used only when both the category extra and the map list
                    // extra are absent. Otherwise the category extra is passed on as it is, even
                    // when it is null.
                    if (category == null && getIntent().getExtras().getString(MAP_LIST_PARAM) == null)
                        bundle.putString(CATEGORY_PARAM, "Map-Default");
                    else
                        bundle.putString(CATEGORY_PARAM, category);

                    String listId = getIntent().getExtras().getString(MAP_LIST_PARAM);
                    if (listId == null) {
                        bundle.putString(MAP_LIST_PARAM, null);
                    } else {
                        bundle.putString(MAP_LIST_PARAM, listId);
                    }


                    bundle.putInt(TOP_MARGIN, totalTopMargin);
                    mTabsAdapter.addTab(
                            mTabHost.newTabSpec(ccList.get(i).getKey()+"~"+ccList.get(i).getDisplayGroupNav()+"!"+ccList.get(i).getDisplaySectionNav())
                            .setIndicator(ccList.get(i).getTitle()),                   
                            MapViewFragmentActivity.MapFragment.class,
                            bundle
                    );

                }


            } else if (ccList.get(i).getType().equals("List:Grid")) {
                // "List:Grid" uses the same list fragment as the default case, with IS_GRID set to
                // true.
                bundle.putBoolean(IS_GRID, true);
                mTabsAdapter.addTab(
                        mTabHost.newTabSpec(ccList.get(i).getKey()+"~"+ccList.get(i).getDisplayGroupNav()+"!"+ccList.get(i).getDisplaySectionNav()).setIndicator(ccList.get(i).getTitle()),
                        LoaderCursorSupport.CursorLoaderListFragment.class,
                        bundle
                );
            } else {
               
                mTabsAdapter.addTab(
                        mTabHost.newTabSpec(ccList.get(i).getKey()+"~"+ccList.get(i).getDisplayGroupNav()+"!"+ccList.get(i).getDisplaySectionNav()).setIndicator(ccList.get(i).getTitle()),
                        LoaderCursorSupport.CursorLoaderListFragment.class,
                        bundle
                );
            }
        }

        // Up to three sources pick the starting tab in turn: the saved state, then the TAG_PARAM
        // extra, then the CATEGORY_PARAM extra. The last one present that matches a tag wins, so
        // each must be a full tag including its flag suffix.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        if (getIntent().getStringExtra(TAG_PARAM) != null) {

            mTabHost.setCurrentTabByTag(getIntent().getStringExtra(TAG_PARAM));
        }

        String tag = getIntent().getStringExtra(CATEGORY_PARAM);

        if (tag != null) {
            mTabHost.setCurrentTabByTag(tag);

        }
        
        TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);


 		TabWidget twd = mTabHost.getTabWidget();
	   	int currentTab = mTabHost.getCurrentTab();

	   	
        // Gives each tab view a two-state background and styles its title. A failure on one tab is
        // logged, and the loop goes on to the next tab.
        for (int i = 0; i < tw.getChildCount(); i++) {
             // Create a custom Indicator for the Tab
        	try{
        	
        	View tabView = tw.getChildTabViewAt(i);
             
        	 TabIndicator tabSelected;
             // An empty highlight colour resource falls back to the configured table header
             // colour. Either colour is lightened with Utils.lighter.
             if(getString(R.string.group_background_color_highlight).isEmpty()==true)
             {
            	    tabSelected =
          
                             new TabIndicator(
                       
                                       Utils.lighter(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderColor(mContext))),				       
                                       TabIndicator.SELECTED,
                                       this);
            
             }else{
           	  tabSelected =
                         new TabIndicator(
                	  		Utils.lighter(Utils.getColorValue(mActivity.getString(R.string.group_background_color_highlight))),
                                 
                                       TabIndicator.SELECTED,
                                       this);
            
             }
             
             TabIndicator tabUnSelected;
             
             if(getString(R.string.group_background_color).isEmpty()==true)
             {
              tabUnSelected =
                      new TabIndicator(
                    		  Utils.lighter(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderColor(mContext))),
                                     TabIndicator.UNSELECTED,
                                     this);
             }else
             {
           	  tabUnSelected =
                         new TabIndicator(
                	  		Utils.lighter(Utils.getColorValue(mActivity.getString(R.string.group_background_color))),
                              
                                    TabIndicator.UNSELECTED,
                                    this);
             }
             
             // create a new StateListDrawable and pass the states, so the matching Drawable is shown for each state
             StateListDrawable states = new StateListDrawable();
             // A StateListDrawable uses the first state that matches, so the selected state must
             // come before the empty state set, which matches every state.
             states.addState( new int[] {android.R.attr.state_selected}, tabSelected );
             states.addState( new int[] { }, tabUnSelected );
            
             tabView.setBackgroundDrawable( states );
             tabView.setPadding(0, 0, 0, 0);
             
             TextView tv = (TextView) tabView.findViewById(android.R.id.title); 
             
         	 // Titles use 12 sp text in the configured header text colour.
         	 tv.setTextSize(12F);
         	 tv.setTextColor(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderTextColor(mContext)));
       
        	}catch(Exception e){
        		Log.d(TAG,e.getMessage());
        	}
         	
        }

    }

    /**
     * Keeps the tab strip and the pager in step. A tab change moves the pager, and a page
     * selection moves the tab host. It also applies each category's flags for header bar, tab
     * strip, drawer and navigation mode.
     */
    public static class TabsAdapter extends FragmentPagerAdapter
            implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        /**
         * One entry per page, appended in the same order as the tab host's tabs, so list index,
         * page index and tab index all agree.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        public final CustomViewPager mViewPager;


        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * A TabHost needs content for each tab. Every tab gets an empty View, while the pager
         * shows the real fragments.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            public View createTabContent(String tag) {
                View v = new View(mContext);
                

                return v;
            }
        }

        public TabsAdapter(FragmentActivity activity, TabHost tabHost, CustomViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            // Registers as the listener for both widgets and as the pager's adapter, so the caller
            // only has to construct it.
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        

        @TargetApi(Build.VERSION_CODES.DONUT)
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            // The info is appended to mTabs before the tab host receives the spec, so if adding
            // the first tab fires onTabChanged, getCount already includes that tab.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
           
            mTabs.add(info);
            mTabHost.addTab(tabSpec);

            // Tells the pager that getCount has grown.
            notifyDataSetChanged();
            
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Builds the page fragment by class name with the bundle from addCategoryTabs.
            // FragmentPagerAdapter calls this only when it holds no fragment for that position.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
        	
        	// tab tags have the form key~displayGroupNav!displaySectionNav
        	boolean  isGroupNav=Boolean.parseBoolean(tabId.substring(tabId.indexOf("~")+1,tabId.indexOf("!")));
     	    // For tag "news~true!false", isGroupNav is true and isSectionNav is false.
     	    boolean isSectionNav=Boolean.parseBoolean(tabId.substring(tabId.indexOf("!")+1));

            int position = mTabHost.getCurrentTab();
            // When the tag's section-navigation flag is off, list navigation is switched off and
            // the drawer holder is hidden.
            if(!isSectionNav){
		            	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		            	LinearLayout fragmentDrawerHolder1 =(LinearLayout)((Activity)mContext).findViewById(R.id.fragmentDrawerHolder);
		            	fragmentDrawerHolder1.setVisibility(View.GONE);
	            	
           }
            
            
            TabWidget tw = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
            
            Log.i(TAG,"Called onTabChanged "+isGroupNav+"--"+isDisplayGroupNav);
              // The tab strip needs both the tag's group flag and the static isDisplayGroupNav.
              // The loop below sets the visibility again, so its result is the one that stays.
              if(isGroupNav&&isDisplayGroupNav){
	                   tw.setVisibility(View.VISIBLE);
              }else{
           	   tw.setVisibility(View.GONE);
            }
                     
            categoryPosition = position;
            

            TabWidget widget = mTabHost.getTabWidget();
            // Moves the pager to the page whose index matches the selected tab.
            mViewPager.setCurrentItem(position);
            
            
            for(int i=0;i<widget.getTabCount();i++)
            {
            	  TextView tv = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
           }
            
            
            for (int i = 0; i < catgConfigList.size(); i++) {
            	   
            	 // The keys in catgConfigList are bare category keys, and the current tag carries
            	 // the "~...!..." suffix, so only the part before "~" is compared.
            	 if (mTabHost.getCurrentTabTag().startsWith(catgConfigList.get(i).getKey() + "~")) {
            		 
            		 TabWidget tw1 = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
            		 
            		 boolean categoryDisplaySectionNav = catgConfigList.get(i).getDisplaySectionNav();
            		 boolean isDisplayHeaderBar=catgConfigList.get(i).getDisplayHeaderBar();
            		 // Records the key of the category now shown in App.currentCategoryKey.
            		 App.currentCategoryKey = catgConfigList.get(i).getKey(); 
            		
            		 if(!categoryDisplaySectionNav){
					    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					    	LinearLayout fragmentDrawerHolder1 =(LinearLayout)((Activity)mContext).findViewById(R.id.fragmentDrawerHolder);
							fragmentDrawerHolder1.setVisibility(View.GONE);
					 }
            	        
            	        Log.i(TAG,"isDisplayHeaderBar= "+isDisplayHeaderBar);
				    	// The category's header-bar flag decides whether the action bar is shown.
				    	if(isDisplayHeaderBar){
				    	  
				    		actionBar.show();
				    	}else {
				    		actionBar.hide();
				    	}
            		
				    	// Group navigation needs the category flag and the flag of the tab that
				    	// fills this pager.
				    	if(catgConfigList.get(i).getDisplayGroupNav()&&App.ac.getTabs().get(itemPosition).isDisplayGroupNavigation())
	                   {
				    		tw1.setVisibility(View.VISIBLE);
	                   }else{
							tw1.setVisibility(View.GONE);
	                   }
            	        
        	        }
            	
            }

        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         }


        public void onPageSelected(int currentTab) {

        	Log.i(TAG,"Called onPageSelected");
        	 // Moves the tab host to the swiped-to page, which fires onTabChanged when the tab
        	 // differs from the current one.
        	 mTabHost.setCurrentTab(currentTab);
        	 for (int i = 0; i < catgConfigList.size(); i++) {
        	   // Category index and page index are the same, so only the entry at currentTab is
        	   // handled.
        	   if (i== currentTab) {
        		   
        		   TabWidget widget1 = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
        		   App.currentCategoryKey = catgConfigList.get(i).getKey();
        		   if(catgConfigList.get(i).getDisplayHeaderBar()){
					    actionBar.show();
			  	}
					    else{
					    	actionBar.hide();
			             }

     	        // List navigation returns only when the category allows section navigation and the
     	        // style is not "DFM-Drawer-A". In that drawer style, a category with section
     	        // navigation leaves the mode unchanged.
     	        if(catgConfigList.get(i).getDisplaySectionNav())
     	        {
     	        	if(mActivity.getApplicationConfiguration() != null && !mActivity.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")){
     	        		

     	        		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

             		}
     	   	}
     	   else{
     		   actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);		   
     	   }
     	     if(!catgConfigList.get(i).getDisplaySectionNav())
	             {
     	   actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD); 
	             }

     	         }
        	   
           }   

        }
        

        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the drawables under the root layout once the activity is destroyed.
        unbindDrawables(findViewById(R.id.relLayoutFragment));
        System.gc();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Home is handled here only when the list fragment has a previous category key. Otherwise
		// the superclass handles every item.
		if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey != null) {
			
			switch (item.getItemId()) {
			case android.R.id.home:
				// Clears the nested-list flag and reloads this same top-level tab through
				// navigate, then finishes this instance.
				App.isNestList = false;
				setLogo();
				navigate(itemPosition);
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
    
    
    /**
     * Reads the applicationConfiguration field, so it must run only after initUI has set it. It
     * scales the logo the same way initUI does and falls back to the default icon on an exception.
     */
    private void setLogo(){
    	Utils.setDrawable(applicationConfiguration.getLogoImage(), Utils.fromDipToPixels(this, 200), Utils.fromDipToPixels(this, 200), new Utils.Action() {
			@Override
			public void fastAction(Drawable d) {
				try {
					try {
						Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();

						// create a matrix for the manipulation
						Matrix matrix = new Matrix();
						// resize the bit map
						if(Utils.getScreenWidth(FragmentTabsPager.this)<900){
							matrix.postScale(1, 1);
						}
						else{
							matrix.postScale(5.5f, 5.5f);
						}

						// recreate the new Bitmap
						Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
								bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
						BitmapDrawable bd = new BitmapDrawable(finalBitmap);

						getActionBar().setIcon(bd);
					}
					catch (OutOfMemoryError o){
					}

				}catch (Exception e) {
					getActionBar().setIcon(getResources().getDrawable(R.drawable.icon));
				}
			}
			
			@Override
			public void action(final Drawable d) {
				Utils.disableThreadPolicy();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						fastAction(d);
						
					}
				});}

		});
    }



    @Override
    protected void onStop() {

        QuantcastService.activityStop();

        // All WebView cookies are cleared only when the top running task belongs to another
        // package.
        if (isApplicationSentToBackground(this)) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
        super.onStop();

    }


    /**
     * Looks at the single top running task and reports true when its top activity belongs to
     * another package. An empty task list or a SecurityException gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }


    public void showWifiTutorial(String ccKey) {
        try {
            // Loads the content item for the given key. Its external reference holds the SSID
            // list, and the Wi-Fi popup is shown when the connected network is in that list.
            // Errors are logged.
            BaseAppHelper.getResourceManager().getContentItem(
                    getSessionId(false),
                    ccKey,
                    new XmlResourceLoadedCallback<ContentItem>() {
                        @Override
                        public void xmlResourceLoaded(ContentItem resource) {
                            try {
                                String extRef = resource.getContentHeader().getExternalReference();

                                if (verifySSID(extRef)) {
                                    ((RelativeLayout) findViewById(R.id.wifiPopup)).setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                            }

                        }
                    }
            );

        } catch (Exception e) {
            Log.e(TAG, "init data", e);
        }
    }
    
    
    private boolean verifySSID(String wifiString) {
        // When Wi-Fi is off, it is switched on after a toast. The connection info is read before
        // that happens.
        WifiManager wifiManager = (WifiManager) getSystemService(

                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (!wifiManager.isWifiEnabled())

        {
            Toast.makeText(
                    getApplicationContext(),
                    "To use this feature the wifi has to be enabled. Enabling wifi..",
                    Toast.LENGTH_LONG
            ).show();
            wifiManager.setWifiEnabled(true);
        }


        String ch = "|";


        // split the "|"-separated SSID list
        String tempString = wifiString;
        String newString = tempString;
        ArrayList<String> arrString = new ArrayList<String>();

        // The external reference is a "|"-separated SSID list. Each segment that comes before a
        // "|" is collected, and the last one after the loop.
        while (newString.contains(ch)) {

            // For "home|office|cafe", the first pass adds "home" and leaves "office|cafe". The
            // second pass adds "office" and leaves "cafe", which is added after the loop. A string
            // without "|" gives a list of one.
            tempString = tempString.substring(0, tempString.indexOf(ch));
            newString = newString.substring(newString.indexOf(ch) + 1);

            Log.i(TAG, "tempString = " + tempString);
            arrString.add(tempString);
            tempString = newString;


        }
        arrString.add(newString);

        boolean ssidMatched = false;
        String tempSSI = "";


        // getSSID can return the network name wrapped in double quotes, so every quote is removed
        // before the case-sensitive comparison.
        tempSSI = wifiInfo.getSSID().replaceAll("\"", "");


        for (int i = 0; i < arrString.size(); i++) {
            Log.i(TAG, "tempString = " + i + ": " + arrString.get(i) + ", " + tempSSI);
            // Any exact match in the list sets the result to true.
            if (arrString.get(i).equals(tempSSI)) {
                ssidMatched = true;
            }
        }
        return ssidMatched;
    }

   int itemWidthh=0;
   /**
    * Toggles full-screen mode, which hides or shows the tab strip and action bar together and
    * swaps the button icon to match the new state.
    */
   public View.OnClickListener fullScreenClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            
            TabWidget tw = (TabWidget) ((TabHost)findViewById(android.R.id.tabhost)).findViewById(android.R.id.tabs);
			
			if(isFullScreen)
			{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ic_full_screen));
				
				tw.setVisibility(View.VISIBLE);
				getActionBar().show();
				isFullScreen=false;;
			}
			else
			{
				((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ic_return_from_full_screen));
				tw.setVisibility(View.GONE);
				getActionBar().hide();
				isFullScreen=true;;
			}
			
			
		}
	};


    private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {

        // While the drawer is open, the data container below it stops taking clicks and
        // BaseAppActivityFragmentHelper.haltTwitter is set. The close listener undoes both.
        public void onDrawerOpened() {
            try {

            	//Disable touch events for the main layout beneath the side drawer
                  BaseAppActivityFragmentHelper.haltTwitter = true;
                LinearLayout dataContainer = (LinearLayout)findViewById(R.id.dataContainer);

                dataContainer.setClickable(false);
                dataContainer.setEnabled(false);


                // The open image is preferred. Without it, the closed image is used when it is not
                // null, and otherwise handle_bg.
                if (tabBarFragmentOpenImage != null && tabBarFragmentOpenImage.length() > 0) {
                	  Utils.setDrawable(FragmentTabsPager.this,handle,tabBarFragmentOpenImage,handle.getWidth(),handle.getHeight());
                  } else if(tabBarFragmentImage != null) {
                	  Utils.setDrawable(FragmentTabsPager.this,handle,tabBarFragmentImage,handle.getWidth(),handle.getHeight());
              }else{
                  handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
              }


            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }


        }
    };

    private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {

        public void onDrawerClosed() {
        	 // Reverses the open listener: clicks come back, the closed handle image (or
        	 // handle_bg) returns, and haltTwitter is cleared last.
        	 LinearLayout dataContainer = (LinearLayout)findViewById(R.id.dataContainer);
       	  
             dataContainer.setClickable(true);
             dataContainer.setEnabled(true);

             if (tabBarFragmentImage != null && tabBarFragmentImage.length() > 0) {
                  Utils.setDrawable(FragmentTabsPager.this,handle,tabBarFragmentImage,handle.getWidth(),handle.getHeight());
                 
              } else {
                  handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
              }
              BaseAppActivityFragmentHelper.haltTwitter = false;
        }
    };

}
