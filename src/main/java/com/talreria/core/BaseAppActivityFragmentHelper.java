package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.TwitterHelper;
import com.talreria.core.ui.SliderShape;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener so one instance can serve as the listener for category toggles, the
 * offline button and both function buttons; onClick tells them apart by view id and tag type.
 */
public class BaseAppActivityFragmentHelper implements android.view.View.OnClickListener{
	
	/**
	 * Every view lookup, dialog, intent and UI-thread post goes through this activity; most
	 * methods assume it has already inflated the layouts that hold the ids they look up.
	 */
	public Activity mActivity;
	public static String UTF_8_ENCODING="UTF-8";
	public static boolean haltTwitter = false;
	private static final String TAG="BaseAppActivityFragmentHelper";
	
	/**
	 * Obtained via BaseAppHelper.getInstance with the application context; configuration, service
	 * URL, session and instance lookups are all delegated to it.
	 */
	private BaseAppHelper baseAppHelper;
	
	/**
	 * Keeps a TabHost and a ViewPager on the same index: a tab change moves the pager and a page
	 * selection moves the tab. The pager receives an adapter that reports zero pages, and
	 * DummyTabFactory supplies the TabHost contents.
	 */
	public static class TabsAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		/**
		 * Record of each added tab's tag, class and arguments, appended in the order addTab is
		 * called.
		 */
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
		 * Returns an empty zero-size view for every tab, so the TabHost shows only its indicators
		 * and no content of its own.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    /**
     * Registers itself as both listeners while it is being constructed; tabs are added afterwards
     * through addTab.
     */
    public TabsAdapter(Context activity, TabHost tabHost, ViewPager pager) {
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object object) {
					return false;
				}

				@Override
				public int getCount() {
					return 0;
				}
			});
			mViewPager.setOnPageChangeListener(this);
		}
		
		/**
		 * The spec's content has to be set before TabHost.addTab, which rejects specs without
		 * content. The TabInfo is appended in step with the TabHost's own tab list.
		 */
		@TargetApi(4)
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		    tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
		}

		@Override
		public void onTabChanged(String tabId) {
		    // The tab id is ignored; the pager follows the TabHost's current index.
		    int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// When TabHost changes the current tab it also puts focus on it
			// when not in touch mode; block descendant focus meanwhile so it
			// does not pull focus out of the ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			// Restoring the saved focusability right after the switch confines the block to this
			// one setCurrentTab call.
			widget.setDescendantFocusability(oldFocusability);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Stores the activity for all later lookups and fetches BaseAppHelper from the application
	 * context rather than from the activity.
	 */
	public BaseAppActivityFragmentHelper(Activity activity){
		mActivity=activity;
		baseAppHelper = BaseAppHelper.getInstance(activity.getApplicationContext());
	}
	
	ApplicationConfiguration ac;
	/**
	 * Shorthand for the two-argument form that does not force a reload.
	 */
	public ApplicationConfiguration getApplicationConfiguration(ApplicationConfigurationCallbackHandler handler){
		return getApplicationConfiguration(handler, false);
	}
	
	private String passkeyLabel;
	/**
	 * Returns the cached label and fills it from the configuration on first use. When no
	 * configuration is available yet, "Passkey" is returned without being cached, so the next call
	 * tries again. The callback does nothing because the getApplicationConfiguration wrapper
	 * already stores the label when the result arrives.
	 */
	public String getPasskeyLabel(){
		if(passkeyLabel==null){
			ApplicationConfiguration ac=getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
				@Override
				public void onResult(ApplicationConfiguration applicationConfiguration) {
					//Do nothing
				}
			});
			if(ac!=null){
				passkeyLabel=ac.getPasskeyLabelText();
				return passkeyLabel;
			}
			return "Passkey";
		}
		return passkeyLabel;
	}
	
	/**
	 * Returns whatever BaseAppHelper has at this moment (the callers here treat null as not
	 * loaded) and arranges for handler to receive the result on the UI thread. The wrapper caches
	 * the passkey label first, then posts the call; exceptions thrown by handler are logged and do
	 * not propagate. The first argument to BaseAppHelper is false on every call here; only
	 * forceLoad varies.
	 */
	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, boolean forceLoad){
		return baseAppHelper.getApplicationConfiguration(false,
			new ApplicationConfigurationCallbackHandler() {
				@Override
				public void onResult(final ApplicationConfiguration applicationConfiguration) {
					// Only the field write happens on the reporting thread; the call to handler is
					// posted to the UI thread.
					passkeyLabel=applicationConfiguration.getPasskeyLabelText();
					Utils.disableThreadPolicy();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								handler.onResult(applicationConfiguration);
							}catch (Exception e) {
								Log.e(TAG, "getApplicationConfiguration"+e);
							}
						}});
				}
			}, forceLoad);
	}
	
	private Dialog progressDialog;
	/**
	 * Shows a full-screen translucent dialog with the progress layout. A call while a dialog
	 * already exists, or while the activity is finishing, does nothing, and failures to show are
	 * swallowed.
	 */
	public void startLoading() {
			try{
				if(progressDialog == null && !mActivity.isFinishing()){
					progressDialog=new Dialog(mActivity,android.R.style.Theme_Translucent_NoTitleBar);
					progressDialog.setContentView(R.layout.progress_dialog);
					progressDialog.show();
				}
			}catch (Exception e) {
			}
	}
	/**
	 * Dismisses and forgets the dialog only while it is showing and the activity is still alive;
	 * clearing the field lets the next startLoading create a fresh one.
	 */
	public void finishLoading() {
			if(progressDialog != null && progressDialog.isShowing() && !mActivity.isFinishing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
	}
	
	/**
	 * Header background: a top-to-bottom gradient from a lighter shade through the nav bar tint to
	 * a darker shade, with a 1-pixel black border.
	 */
	protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration){
		int color=Utils.getColorValue(applicationConfiguration.getNavBarTint(mActivity.getApplicationContext()));
		int topColor=Utils.lighter(color);
		int bottomColor=Utils.darker(color);
		GradientDrawable navBarGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
        new int[] {topColor,color,bottomColor});
		 navBarGradient.setShape(GradientDrawable.RECTANGLE);
		 navBarGradient.setStroke(1, mActivity.getResources().getColor(R.color.black));
		 
		 return  navBarGradient;
	}
	
	/**
	 * Slider shape built from the section tab bar colour; its lighter variant is passed as both
	 * the first and third argument and its darker variant in between.
	 */
	protected Drawable getSliderDrawable(ApplicationConfiguration applicationConfiguration){
		int color=Utils.getColorValue(applicationConfiguration.getSectionTabBarColor(mActivity.getApplicationContext()));
		int topColor=Utils.lighter(color);
		int bottomColor=Utils.darker(color);
		SliderShape shape = new SliderShape(topColor,bottomColor, topColor, mActivity);
		return shape;
	}
	
	/**
	 * Returns the section tab bar colour unchanged.
	 */
	protected int getSliderContentBgColor(ApplicationConfiguration applicationConfiguration){
		int color=Utils.getColorValue(applicationConfiguration.getSectionTabBarColor(mActivity.getApplicationContext()));
		
		int birdBillColor = Utils.darker(color);
		return color;
	}
	
	 /**
	  * Tab strip background: a lighter top that fades into the darker shade, which fills the lower
	  * two of the three stops. It reads the colour with the Context passed in, unlike the other
	  * builders, which use the activity's application context.
	  */
	 public GradientDrawable getTabBarDrawable(ApplicationConfiguration applicationConfiguration, Context context){
		 int color=Utils.getColorValue(applicationConfiguration.getSectionTabBarColor(context));
		 int topColor=Utils.lighter(color);
		 int bottomColor=Utils.darker(color);
		 GradientDrawable navBarGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
	      new int[] {topColor,bottomColor, bottomColor});
		 navBarGradient.setShape(GradientDrawable.RECTANGLE);
		 return  navBarGradient;
	 }
	 
	 /**
	  * State list for header buttons. The normal state is a rounded tint gradient and the pressed
	  * state a gray-to-black gradient; both have 5-pixel corners and a gray 1-pixel border. The
	  * not-pressed entry is added first, and because it is a negative state it never matches while
	  * the button is pressed, so the pressed entry is reached.
	  */
	 protected Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration){
		 int color=Utils.getColorValue(applicationConfiguration.getNavBarTint(mActivity.getApplicationContext()));
		 int bottomColor=Utils.darker(color);
		 int topColor=Utils.lighter(color);
		 int stColor = mActivity.getResources().getColor(R.color.black);
		 int pressedColor = mActivity.getResources().getColor(R.color.gray);
		 GradientDrawable navBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
      new int[] {topColor,color,bottomColor});
		 GradientDrawable pressedNavBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
		      new int[] {pressedColor,stColor,stColor});
		 navBtnGradient.setShape(GradientDrawable.RECTANGLE);
		 pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
		 navBtnGradient.setCornerRadius(5.0f);
		 pressedNavBtnGradient.setCornerRadius(5.0f);
		 navBtnGradient.setStroke(1, mActivity.getResources().getColor(R.color.gray));
		 pressedNavBtnGradient.setStroke(1, mActivity.getResources().getColor(R.color.gray));
       StateListDrawable sld = new StateListDrawable();
       sld.addState(new int[] { -android.R.attr.state_pressed}, navBtnGradient);
       sld.addState(new int[] {android.R.attr.state_pressed}, pressedNavBtnGradient);
       return sld;
	 }
	 
	 /**
	  * Only the pressed state has a drawable, so an idle tab title shows nothing behind its text
	  * and a pressed one gets a flat overlay. A new instance is built on each call, so every
	  * button gets its own drawable.
	  */
	 public Drawable getTabButtonsDrawable(ApplicationConfiguration applicationConfiguration){
		 int pressedColor = 0x66FFFFFF;
		 GradientDrawable pressedNavBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
		      new int[] {pressedColor,pressedColor});
		 pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
       StateListDrawable sld = new StateListDrawable();
       sld.addState(new int[] {android.R.attr.state_pressed}, pressedNavBtnGradient);
       return sld;
	 }
	 
	 /**
	  * The same overlay as the pressed state of getTabButtonsDrawable, but as a plain drawable
	  * used in every state; setCurrentTab gives it to the selected tab, which then looks pressed
	  * all the time.
	  */
	 public Drawable getActiveTabButtonsDrawable(ApplicationConfiguration applicationConfiguration){
		 int pressedColor = 0x66FFFFFF;
		 GradientDrawable pressedNavBtnGradient = new GradientDrawable(Orientation.TOP_BOTTOM, 
		      new int[] {pressedColor,pressedColor});
		 pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
       return pressedNavBtnGradient;
	 }
	 
	 /**
	  * Fills the header: a non-empty header image goes into logoImage, and otherwise the client
	  * name is shown as text. The header background is applied last in both cases. Only the text
	  * branch can throw, because its view lookups are not guarded; failures while setting the
	  * image or the background are swallowed.
	  */
	 protected void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception{
		 
		 
			String headerImage = applicationConfiguration.getHeaderImage();
			if(headerImage!=null && headerImage.length()>0){
				try{
					ImageView logoImage=(ImageView) mActivity.findViewById(R.id.logoImage);
					logoImage.setVisibility(View.VISIBLE);
					Utils.setDrawable(mActivity, logoImage, headerImage, logoImage.getWidth(), logoImage.getHeight());
				}catch(Exception ex){
					
				}
			}else{
				TextView logoText= (TextView) mActivity.findViewById(R.id.logoText);
				logoText.setVisibility(View.VISIBLE);
				String title = applicationConfiguration.getClientName();
				logoText.setText(title);
				logoText.setTextColor(Utils.getColorValue(applicationConfiguration.getTableCellColor()));
				// Starts at 24dip and shrinks by 1dip until the measured title fits within three
				// quarters of the screen width. On a 480-pixel screen the limit is 360 pixels, so
				// a title that measures 400 pixels at 24dip steps down until it measures 360 or
				// less. An empty title measures 0 and keeps 24dip.
				float textSize = 24;
				logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				//fit text to the screen
				float cw = logoText.getPaint().measureText(title);
				float textWidth = Utils.getScreenWidth(mActivity) *3/4;
				while (cw > textWidth) {
					textSize = textSize - 1;
					logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);	    			 
					cw = logoText.getPaint().measureText(title);	    			 
				}
			}
			
			try {
				RelativeLayout header=(RelativeLayout) mActivity.findViewById(R.id.headerContainer);				
				header.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			} catch (Exception e) {}
	 }
	 
	 	/**
	 	 * Rebuilds the row of category toggles for tabConfiguration, marks the one whose key
	 	 * matches categoryId, and then applies the visibility overrides that category carries.
	 	 * categoryId is cut at its first hyphen before comparing, so "12-3" matches category "12";
	 	 * a hyphen at index 0 is left in place.
	 	 */
	 	protected void initCategoryButtons(ApplicationConfiguration ac, TabConfiguration tabConfiguration, String categoryId){
	 		int minindex = categoryId.indexOf("-");
	 		if(minindex>0){
	 			categoryId = categoryId.substring(0, minindex);
	 		}
			LinearLayout categoriesContainer=(LinearLayout) mActivity.findViewById(R.id.categoriesContainer);
			categoriesContainer.removeAllViews();
			//update category buttons
	    	LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	int i=0;
	    	int color=Utils.getColorValue(ac.getCategoryButtonColor(mActivity.getApplicationContext()));
	    	CategoryConfiguration currentConfiguration = null;
	    	for (CategoryConfiguration categoryConf:tabConfiguration.getCategories()) {
	    		// Inflated without a parent, so the layout root's params are dropped and addView
	    		// applies the container's defaults.
	    		ToggleButton categoryButton=(ToggleButton) inflater.inflate(R.layout.category_button, null);	    			
				categoryButton.setText(categoryConf.getTitle());
				categoryButton.setTextOff(categoryConf.getTitle());
				categoryButton.setTextOn(categoryConf.getTitle());
				categoryButton.setTag(categoryConf);
				categoryButton.setOnClickListener(this);				
				// The matching toggle is checked and made unclickable, so tapping the current
				// category does nothing. currentCategoryButton is assigned only on a match and
				// otherwise keeps whatever an earlier call set.
				if(categoryConf.getKey().equals(categoryId)){
					currentConfiguration = categoryConf;
					categoryButton.setChecked(true);
					currentCategoryButton=categoryButton;
					currentCategoryButton.setClickable(false);
				}
				// The first and last flags let Utils shape the end buttons of the row differently;
				// with a single category both flags are true.
				categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(mActivity.getResources(), 
						color,
							i==0, 
							i==tabConfiguration.getCategories().size()-1));
	    		categoriesContainer.addView(categoryButton);
				i++;
			}
	    	
			// Group navigation visibility: the matched category's own flag wins when it is set,
			// and otherwise the tab's flag decides. With no matching category, the tab's flag is
			// used.
			if(currentConfiguration!=null && currentConfiguration.getDisplayGroupNav()!=null){
				if(currentConfiguration.getDisplayGroupNav()){
	    		categoriesContainer.setVisibility(View.VISIBLE);
				}else{
					categoriesContainer.setVisibility(View.GONE);
				}
	    	}else{
	    		if(tabConfiguration.isDisplayGroupNavigation()){
		    		categoriesContainer.setVisibility(View.VISIBLE);
		    	}else{
		    		categoriesContainer.setVisibility(View.GONE);
		    	}
	    	}
			
	    	// Section navigation is only ever shown here, never hidden. A true flag reveals the
	    	// drawer holder for the "DFM-Drawer-A" style or the tab strip for any other style; a
	    	// false or missing flag leaves both as they are.
	    	if(currentConfiguration!=null && currentConfiguration.getDisplaySectionNav()!=null){
	    		RelativeLayout tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
	    		LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.fragmentDrawerHolder);
	    		if(currentConfiguration.getDisplaySectionNav()){
					if(ac.getSectionTabBarStyle().equals("DFM-Drawer-A")){
						layout.setVisibility(View.VISIBLE);										
					}else{
							tabsContainer.setVisibility(View.VISIBLE);
						}
	    		}
	    	}
	    	
			// The header bar is toggled only when the matched category sets this flag; otherwise
			// its visibility is left alone.
			if(currentConfiguration!=null && currentConfiguration.getDisplayHeaderBar()!=null){
				RelativeLayout headerContainer=(RelativeLayout) mActivity.findViewById(R.id.headerContainer);
				if(currentConfiguration.getDisplayHeaderBar()){
				headerContainer.setVisibility(View.VISIBLE);
				}else{
					headerContainer.setVisibility(View.GONE);
				}
			}
	 }
	 
	 
	 /**
	  * Shows the left arrow whenever the strip is scrolled away from 0, and the right arrow while
	  * more than 20 pixels of content are hidden on the right. Example: a child right edge of
	  * 1000, scrollX 200, width 500 and right padding 20 give a visible width of 480 and 1000 -
	  * 200 - 480 - 20 = 300 hidden, so the right arrow shows. Any failure, such as a missing view,
	  * is swallowed.
	  */
	 public void processTabArrows(){
		 try{
			HorizontalScrollView tabsScroll=(HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
		 int scrollX=tabsScroll.getScrollX();
		 int visibleWidth=tabsScroll.getWidth()-tabsScroll.getPaddingRight();
		 int hiddenRight=tabsScroll.getChildAt(0).getRight()-scrollX-visibleWidth-20;//20 - compensate off paddings
		 mActivity.findViewById(R.id.left).setVisibility(scrollX==0?View.INVISIBLE:View.VISIBLE);
		 mActivity.findViewById(R.id.right).setVisibility(hiddenRight>0?View.VISIBLE:View.INVISIBLE);
		 }catch (Exception e) {
		 }
	 }
	 
	/**
	 * Builds the scrollable tab strip with one inflated tab view per TabConfiguration. Each title
	 * is tagged with its TabConfiguration and wired to clickListener, and badges are refreshed at
	 * the end. The strip re-evaluates its arrows on every touch event.
	 */
	public void initTabsUI(ApplicationConfiguration applicationConfiguration, View.OnClickListener clickListener) throws Exception{
		 HorizontalScrollView tabsScroll=(HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
		 tabsScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				processTabArrows();
				// Returning false lets the scroll view still handle the touch itself.
				return false;
			}
		});
		 
		RelativeLayout tabsContainer=(RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
		// The pager activities get a fixed strip height of 55dip, converted to pixels.
		if (mActivity instanceof FragmentTabsPager || mActivity instanceof TabletFragmentTabsPager){
			 tabsContainer.setLayoutParams(new ViewGroup.LayoutParams(
					 ViewGroup.LayoutParams.MATCH_PARENT, Utils.fromDipToPixels(mActivity.getBaseContext(), 55)));
		}
		tabsContainer.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.fragmentDrawerHolder);
		final LinearLayout tabsContent=(LinearLayout)tabsContainer.findViewById(R.id.tabsContent);
		String tabBarFragmentImage=applicationConfiguration.getSectionTabBarImageSrc();
		if(tabBarFragmentImage != null && tabBarFragmentImage.length()>0){
			ImageView imageView=(ImageView) tabsContainer.findViewById(R.id.tabBarFragmentImage);
			imageView.setVisibility(View.VISIBLE);
			Utils.setDrawable(mActivity, imageView, tabBarFragmentImage, imageView.getWidth(), imageView.getHeight());
    	}
		
		tabsContainer.setBackgroundDrawable(getTabBarDrawable(applicationConfiguration, mActivity.getApplicationContext()));		
		tabsContent.removeAllViews();
		ArrayList<TabConfiguration> tabs=applicationConfiguration.getTabs();
		int imageSize=getTabIconSize();
		// Each tab gets an equal share of the screen width less 22dip, with a floor of 56dip. At
		// 1080 pixels and density 3 with five tabs: (1080 - 66) / 5 = 202 pixels, which is above
		// the 168-pixel floor. The division is on ints, so the remainder is dropped and an empty
		// tab list throws ArithmeticException here.
		float itemWidth = (mActivity.getResources().getDisplayMetrics().widthPixels-Utils.fromDipToPixels(mActivity, 22))/tabs.size();//width of screen
		itemWidth = Math.max(Utils.fromDipToPixels(mActivity, 56), itemWidth);
		float textWidth = itemWidth - 10;
		Typeface tf = Utils.getTypeface(mActivity, applicationConfiguration.getSectionTabBarFontName(mActivity.getApplicationContext()));
		for (TabConfiguration tabConfiguration : tabs) {			
			View v=mActivity.getLayoutInflater().inflate(R.layout.tab,null);
			TextView tabButtonTitle=(TextView)v.findViewById(R.id.tabContent);
			tabButtonTitle.setText(tabConfiguration.getTitle());
			if(tf != null)
				tabButtonTitle.setTypeface(tf);
			// Font size by screen width in pixels: below 480 it is 7, from 480 to 639 it is 9,
			// from 640 to 799 it is 10, and at 800 or more it is 11. setTextSize without a unit
			// uses scaled pixels.
			if(Utils.getScreenWidth(mActivity) >= 480 && Utils.getScreenWidth(mActivity)<640)
				tabButtonTitle.setTextSize(9);
			else if(Utils.getScreenWidth(mActivity)<480)
				tabButtonTitle.setTextSize(7);
			else if(Utils.getScreenWidth(mActivity)>=800)
				tabButtonTitle.setTextSize(11);
			else
				tabButtonTitle.setTextSize(10);
			ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams((int)itemWidth, ViewGroup.LayoutParams.MATCH_PARENT); 
			tabButtonTitle.setLayoutParams(lp);
			int textColor=Utils.getColorValue(tabConfiguration.getTitleColor());
			tabButtonTitle.setTextColor(textColor);
			tabButtonTitle.setBackgroundDrawable(getTabButtonsDrawable(applicationConfiguration));
			// This tag is how onClick, setCurrentTab and updateNotificationCountsInTab map the
			// title back to its tab.
			tabButtonTitle.setTag(tabConfiguration);
			// Every tab is given its highlight icon here. action posts to the UI thread before
			// applying the drawable, while fastAction applies it directly; a null drawable leaves
			// the title without an icon.
			Utils.setDrawable(tabConfiguration.getIconHighlight(), imageSize, imageSize, new Utils.Action() {
				@Override
				public void fastAction(Drawable d) {
					if(d!=null){
						d.setBounds(0, 0, imageSize, imageSize);
						tabButtonTitle.setCompoundDrawables(null, d, null, null);
					}
				}
				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fastAction(d);
						}});
				}
			});
			tabButtonTitle.setOnClickListener(clickListener);
			tabsContent.addView(v);
		}		
		// false selects the tab-strip container, which matches the layout just built.
		updateNotificationCountsInTab(applicationConfiguration, false);
	}
	
	

	/**
	 * Sets each tab's badge to its unread count and hides it at 0. The drawer layout keeps tab
	 * views under fragmentContent/gridSection, and the strip layout under
	 * tabsContainer/tabsContent. Every child must contain a tabContent title tagged with its
	 * TabConfiguration and a badge view. A null container skips the update, and any exception ends
	 * it silently, leaving the remaining children unchanged.
	 */
	public void updateNotificationCountsInTab(ApplicationConfiguration applicationConfiguration, boolean isDrawerUI) {
		
		RelativeLayout tabsContainer;
		try{
		if(isDrawerUI){
			 tabsContainer=(RelativeLayout) mActivity.findViewById(R.id.fragmentContent);
			}
		else {
			 tabsContainer=(RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
		}
		if(tabsContainer!=null){
			LinearLayout tabsContent;
			if(isDrawerUI){
				tabsContent=(LinearLayout)tabsContainer.findViewById(R.id.gridSection);
			}else{
				tabsContent=(LinearLayout)tabsContainer.findViewById(R.id.tabsContent);
			}
			for (int i=0; i<tabsContent.getChildCount(); i++) {
				View v = tabsContent.getChildAt(i);
				TextView tabButtonTitle=(TextView)v.findViewById(R.id.tabContent);
				TabConfiguration tabConfiguration=(TabConfiguration)tabButtonTitle.getTag();
				int notificationCount = getNotificationCount(tabConfiguration);
				TextView badgeView=(TextView) v.findViewById(R.id.badge);
				if(notificationCount!=0){
					badgeView.setVisibility(View.VISIBLE);
					badgeView.setText(Integer.toString(notificationCount));
				}else{
					badgeView.setVisibility(View.GONE);
				}
			}
		
		
		}
		}catch (Exception e) {
		
	}
	}

	/**
	 * Counts headers that are unviewed and whose expiration date is now or later, across every
	 * category flagged as a notification group, using the lists from loadOldCategoryContentList. A
	 * category without a stored list adds 0. Example: two unviewed headers, one of which expired
	 * yesterday, give 1.
	 */
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int result=0;
		for (CategoryConfiguration cc:tabConfiguration.getCategories()) {
			if(cc.isNotificationGroup()){
				CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
				if(ccl!=null){
				for(CategoryContent content:ccl.getCategoryContent()){
					for(ContentHeader contentHeader:content.getHeaders()){
						if(!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date())>=0){
							result++;
						}
					}
					}
				}
			}
		}
		return result;
	}

	public interface NotificationCountResultHandler{
		void onResult(int count);
	}
	
	/**
	 * Sums getNotificationCount over all tabs and reports the total to ncrHandler. The same
	 * handler is passed to BaseAppHelper and is also run at once when a configuration is returned
	 * directly. Neither path switches to the UI thread, unlike the instance
	 * getApplicationConfiguration.
	 */
	public static void getTotalNotificationCount(Context context, final NotificationCountResultHandler ncrHandler) {
		ApplicationConfigurationCallbackHandler handler =  new ApplicationConfigurationCallbackHandler() {

			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				int sum = 0;
				for(TabConfiguration tc:applicationConfiguration.getTabs()){
					sum += getNotificationCount(tc);
				}
				ncrHandler.onResult(sum);
			}
		};
		// Unlike the instance wrapper, this call passes true as the last argument.
		ApplicationConfiguration ac = BaseAppHelper.getInstance(context).getApplicationConfiguration(false, handler, true);
		if(ac!=null){
			handler.onResult(ac);
		}
	}
	
	//determine actual size on runtime to properly display images
	public int getTabIconSize(){
		// Example: 32dip is 96 pixels at density 3.
		return Utils.fromDipToPixels(mActivity, 32);
	}

	/**
	 * Group id that doAction receives for taps on String-tagged buttons; it is set from outside
	 * through setCurrentCategoryKey.
	 */
	private String currentCategoryKey;
	TabHost mTabHost;
    ViewPager  mViewPager;    
    TabsAdapter mTabsAdapter;
	/**
	 * Title view of the selected tab. setCurrentTab sets it and changeCurrentTab restores its idle
	 * look before a new one is chosen; it is null until a tab is selected, or after a tag lookup
	 * finds nothing.
	 */
	private TextView currentTabButton;
	/**
	 * Toggle of the current category as set by initCategoryButtons; its tag is what
	 * getCurrentCategoryConfiguration returns.
	 */
	private ToggleButton currentCategoryButton;
	
	public CategoryConfiguration getCurrentCategoryConfiguration(){
		return currentCategoryButton==null?null:(CategoryConfiguration)currentCategoryButton.getTag();
	}
	
	/**
	 * Dispatch order: the offline button is matched by id first, then by the view's tag. A
	 * CategoryConfiguration opens that category within this tab, a TabConfiguration switches tabs,
	 * and a String is run as an action URL through doAction. Any other tag is ignored.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.offlineButton){
			showOfflineAlert();
			return;
		}
		Object tag=v.getTag();
		if(tag instanceof CategoryConfiguration){
			final CategoryConfiguration categoryConf=(CategoryConfiguration)tag;
			String type=categoryConf.getType();
			// The tab key comes from this activity's "tab" extra, so category taps stay within the
			// tab the screen was opened for.
			String tabKey=mActivity.getIntent().getStringExtra("tab");
			String categoryKey=categoryConf.getKey();
			// Type to screen: "List" and any unknown type open a list, and "Map" opens the map
			// without a category. The "ListGrid"/"List:Grid" and "ListMetro"/"List:Metro"
			// spellings open a grid or a horizontal list.
			if(type.equals("List")){
				showList(tabKey, categoryKey);
			} else if(type.equals("Map")){
				showOnTheMap(tabKey, null);
			} else if(type.equals("ListGrid") || type.equals("List:Grid")){
				showGrid(tabKey, categoryKey);
			} else if(type.equals("ListMetro") || type.equals("List:Metro")){
				showHorizontalList(tabKey, categoryKey);
			}else{
				showList(tabKey, categoryKey);
			}
			// The tapped toggle is unchecked 2000 ms later. A Timer thread posts the change to the
			// UI thread, so a category button does not stay checked after launching its screen.
			if(v instanceof ToggleButton){
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ToggleButton)v).setChecked(false);
							}});
					}
				}, 2000);
			}
		}else if(tag instanceof TabConfiguration){
			TabConfiguration tabConf=(TabConfiguration) tag;
			// A tab opens at its first category, whose type picks the screen; a tab with no
			// categories throws here.
			CategoryConfiguration categoryConf=tabConf.getCategories().get(0);
			String type=categoryConf.getType();
			String tabKey=tabConf.getKey();
			String categoryKey=categoryConf.getKey();
			boolean startActivity=mActivity.getIntent().getBooleanExtra("start", false);
			// Outside the start screen, the target is stored in the static restart fields and this
			// activity finishes. onResume then finishes each activity below it until one opened
			// with the start extra launches the target. On the start screen the target is launched
			// directly; "ListMultiView" is handled only on this path and in onResume.
			if(!startActivity){
				restartKey = categoryKey;
				restartTab = tabKey;
				restartType = type;
				mActivity.finish();
			}else{
				Intent intent;
				if(type.equals("List")){
					intent=getShowListIntent(tabKey, categoryKey);
				} else if(type.equals("Map")){
					intent=getShowOnTheMapIntent(null);
				} else if(type.equals("ListGrid") || type.equals("List:Grid")){
					intent=getShowGridIntent(tabKey, categoryKey);
				} else if(type.equals("ListMetro") || type.equals("List:Metro")){
					intent=getShowHorizontalListIntent(tabKey, categoryKey);
				}else{
					if (type.equals("ListMultiView")) {
						intent = getShowMultiViewIntent(tabKey, categoryKey);
					} else {
						intent = getShowListIntent(tabKey, categoryKey);
					}
				}
				mActivity.startActivity(intent);
			}
		}else if(tag instanceof String){
			String actionUrl=(String)tag;
			// currentCategoryKey is null if setCurrentCategoryKey was never called; doAction
			// passes it on as the group id.
			doAction(currentCategoryKey, null, actionUrl);
		}		
	}

	/**
	 * Non-cancelable alert whose single OK button closes it; the offline button leads here through
	 * onClick.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
		
	/**
	 * Static so they outlive the activity that set them and can be read by whichever helper
	 * resumes next. onClick sets all three together, and onResume clears them together once they
	 * have been used.
	 */
	static private String restartKey, restartTab, restartType;
	
	protected void onStart() {
		
	}
	
	/**
	 * Repeating badge refresh; it exists only between onResume and onPause.
	 */
	private Timer updateTabsUITimer;
	
	/**
	 * First handles a pending tab switch. An activity opened with the start extra builds the
	 * intent for the stored type, marks it as a start screen and clears the fields. Once the
	 * fields are set, every resumed activity finishes, the start screen included. After that, the
	 * badge timer is started and the notification service is bound if needed.
	 */
	protected void onResume() {
		if(restartKey!=null || restartTab!=null){
			boolean startActivity=mActivity.getIntent().getBooleanExtra("start", false);
			if(startActivity){
				Intent intent;
				if(restartType.equals("List")){
					intent=getShowListIntent(restartTab, restartKey);
				} else if (restartType.equals("Map")){
					intent=getShowOnTheMapIntent(null);
				} else if (restartType.equals("ListGrid") || restartType.equals("List:Grid")){
					intent=getShowGridIntent(restartTab, restartKey);	
				} else if (restartType.equals("ListMetro") || restartType.equals("List:Metro")){
					intent=getShowHorizontalListIntent(restartTab, restartKey);	
				} else {
					if(restartType.equals("ListMultiView")){
						intent=getShowMultiViewIntent(restartTab, restartKey);	
					} else {
						intent=getShowListIntent(restartTab, restartKey);
					}
				}
				// The relaunched screen carries the start extra, so it becomes the screen that
				// handles the next tab switch.
				intent.putExtra("start", Boolean.TRUE);
				mActivity.startActivity(intent);
				restartKey=null;
				restartTab=null;
				restartType=null;
			}
			mActivity.finish();
		}
		
		// The null check prevents a second timer when onResume runs again without an onPause. The
		// first run comes after 60 seconds, and later runs follow every 60 seconds.
		if(updateTabsUITimer==null){
			updateTabsUITimer = new Timer();
			updateTabsUITimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					ApplicationConfigurationCallbackHandler handler=new ApplicationConfigurationCallbackHandler() {

						@Override
						public void onResult(
								ApplicationConfiguration applicationConfiguration) {
							if(!mActivity.isFinishing()){
								// The drawer style keeps its tab views in a different container,
								// and the flag selects which one is updated.
								if(applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")){
									updateNotificationCountsInTab(applicationConfiguration, true);
								}
								else{
									updateNotificationCountsInTab(applicationConfiguration, false);
								}
							}
							
						}
					};
					// Runs on the Timer thread. A configuration returned directly is posted to the
					// UI thread here, and one delivered later comes through the wrapper, which
					// also posts.
					final ApplicationConfiguration ac=getApplicationConfiguration(handler);
					if(ac!=null){
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handler.onResult(ac);
							}});
					}
				}
			}, 1000*60, 1000*60);
		}
		
		// The notification service is bound from every screen except the splash screen, once per
		// helper: the binding stays until onDestroy unbinds it.
		if(!(mActivity instanceof SplashScreenActivity) && notificationServiceConnection==null){
			try {
				Intent startNotificationServiceIntent = new Intent(mActivity, NotificationService.class);
				notificationServiceConnection = new ServiceConnection() {
			        public void onServiceConnected(ComponentName className, IBinder service) {
			        }
			        public void onServiceDisconnected(ComponentName className) {
			        }
			    };
			    mActivity.bindService(startNotificationServiceIntent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
			}
		    catch(Exception ex){}
		}
	}
	
	/**
	 * Non-null while bound; only the delayed unbind in onDestroy clears it.
	 */
	private ServiceConnection notificationServiceConnection;
	
	/**
	 * The timer is cancelled and dropped so the next onResume creates a fresh one, because a
	 * cancelled java.util.Timer cannot be scheduled again.
	 */
	protected void onPause() {
		if(updateTabsUITimer!=null){
			updateTabsUITimer.cancel();
			updateTabsUITimer=null;
		}
	}
	
	/**
	 * Unbinds the notification service 5000 ms later on a Timer thread instead of at once. The
	 * field is checked again inside the task because it is read at run time; an unbind failure is
	 * swallowed.
	 */
	public void onDestroy() {
    	if (notificationServiceConnection != null) {    
    		final Timer t = new Timer();
    		t.schedule(new TimerTask() {
				@Override
				public void run() {
					try {	    			
			    		if (notificationServiceConnection != null) {
			    			mActivity.unbindService(notificationServiceConnection);
			    			notificationServiceConnection = null;
			    		}
					} catch (Exception e) {
						
					}
				}
	        }, 5000);
    	}
	}
	
	public void showList(String tab, String cid){
		Intent i=getShowListIntent(tab, cid);
		mActivity.startActivity(i);
	}
	
	/**
	 * Opens the phone or tablet pager at the first tab that contains category cid, in
	 * configuration order. Example: tabs A{x, y} and B{z} with cid "z" give position 1, with "z"
	 * as both tag and category. If no tab holds cid, the intent is marked as orphan, keeps the
	 * pager's last static position and carries the tab key as tag. The activity must be a
	 * SherlockBaseAppActivity.
	 */
	public Intent getShowListIntent(String tab, String cid){
		Intent showCategoryIntent=new Intent(mActivity, FragmentTabsPager.class);
		if(App.getDeviceFeatures().isTablet()){
			showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ArrayList<TabConfiguration> tabs=((SherlockBaseAppActivity)mActivity).getApplicationConfiguration().getTabs();
		int position=-1;
		String catgKey = "catgkey_none";
		OUTER:
			for (int i = 0; i < tabs.size(); i++) {
				ArrayList<CategoryConfiguration> subtabs = tabs.get(i).getCategories();							
				for(int j = 0; j < subtabs.size(); j++){
					CategoryConfiguration cc = subtabs.get(j);
					if(cc.getKey().equals(cid)){
						position = i;
						catgKey = cid;
						break OUTER;
					}
				}
			}
			//not found in any tab, pass it as an orphan
			if(position==-1){
				showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
				showCategoryIntent.putExtra("tag", tab);
					showCategoryIntent.putExtra("orphanKey", cid);
					showCategoryIntent.putExtra("isOrphan", true);
			}else{
				showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, position);
				showCategoryIntent.putExtra("tag", catgKey);
				showCategoryIntent.putExtra("category", catgKey);
			}
		return showCategoryIntent;
	}
	
	/**
	 * Multi-view categories go to HTMLViewActivity with only the category key; the tab is not
	 * passed.
	 */
	public Intent getShowMultiViewIntent(String tab, String cid) {
		Intent showCategoryIntent=new Intent(mActivity, HTMLViewActivity.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showCategoryIntent.putExtra("category", cid);
		return showCategoryIntent;
	}

	/**
	 * Ignores tab and forwards cid with a zero top margin to the other overload.
	 */
	protected void showOnTheMap(String tab, String cid) {
		showOnTheMap(cid, 0);
	}
	/**
	 * Loads MapViewActivity by name and returns null when the class cannot be found. The category
	 * id goes into "itemId"; both calls in this class pass null.
	 */
	public Intent getShowOnTheMapIntent(String cid){
		Intent intent;
		try {
			intent=new Intent(mActivity, Class.forName("com.talreria.core.MapViewActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("itemId", cid);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
			intent = null;
		}
		return intent;
	}
	
	/**
	 * Tablets show the map fragment inside the current TabletFragmentTabsPager. Phones open the
	 * pager on the first Map category, with cid under "category", the "isMap" flag and group
	 * position 1.
	 */
	protected void showOnTheMap(String cid, int topMargin) {
		if(App.getDeviceFeatures().isTablet()){
			showMapFragment(cid, null);
			return;
		}
		Intent showCategoryIntent=getMapCategoryIntent("category", cid, "isMap");
		showCategoryIntent.putExtra(FragmentTabsPager.GROUP_POSITION, 1);
		mActivity.startActivity(showCategoryIntent);
	}

	/**
	 * The main screen opened on the first Map category in configuration order, whose key goes into
	 * "tag", with cid under cidKey and flagKey set. If no tab has one, the intent has neither.
	 */
	private Intent getMapCategoryIntent(String cidKey, String cid, String flagKey) {
		// Always the phone pager class, unlike getShowListIntent, which picks the tablet pager on
		// tablets.
		Intent showCategoryIntent=new Intent(mActivity, FragmentTabsPager.class);
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ArrayList<TabConfiguration> tabs=((SherlockBaseAppActivity)mActivity).getApplicationConfiguration().getTabs();
		OUTER:
		for (int i = 0; i < tabs.size(); i++) {
			ArrayList<CategoryConfiguration> subtabs = tabs.get(i).getCategories();
			for(int j = 0; j < subtabs.size(); j++){
				CategoryConfiguration cc = subtabs.get(j);
				if(cc.getType().equals("Map")){
					showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
					showCategoryIntent.putExtra("tag", cc.getKey());
					showCategoryIntent.putExtra(cidKey, cid);
					showCategoryIntent.putExtra(flagKey, true);
					break OUTER;
				}
			}
		}
		return showCategoryIntent;
	}
	
	/**
	 * Tablet only: the activity must be a TabletFragmentTabsPager that holds an
	 * entry_view_fragment. When the lowercased manufacturer equals App.AMAZON, the entry view is
	 * shown and told to display itemId. Elsewhere the entry and search fragments are hidden and
	 * the map fragment is shown, reused by its MAP_FRAGMENT tag or created on first use.
	 */
	private void showMapFragment(String itemId, String listId) {
		TabletEntryViewFragment details = (TabletEntryViewFragment) ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
		int orientation = ((TabletFragmentTabsPager)mActivity).getResources().getConfiguration().orientation;
		FragmentTransaction ft;
		if(App.getManufacturer().toLowerCase().equals(App.AMAZON)){
			ft = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
			ft.show(details);
			ft.commit();
			details.updateEntryView(itemId, (TabletFragmentTabsPager)mActivity, false, true, false);
		}
		else
		{
			// Read before the entry view is hidden, so a newly created map fragment gets the width
			// the entry pane was measured at.
			int fragmentWidth = details.getView().getMeasuredWidth();
			ft = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
			ft.hide(details);
			ft.commit();
			SearchFragment searchFragment = (SearchFragment) ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
			if(searchFragment!=null){
				ft = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
				ft.hide(searchFragment);
				ft.commit();
			}
			
			TabletMapViewFragment mapFragment = (TabletMapViewFragment) ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
			// An existing map fragment is shown and initialised again with a fresh bundle; listId
			// is null for every caller in this class.
			if(mapFragment!=null){
					ft = ((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction();
					ft.show(mapFragment);
					ft.commit();
					Bundle bundle = new Bundle();
					bundle.putString("category", itemId);
					bundle.putString("map_list_category", listId);
					mapFragment.initializeMap(bundle);
				} else {
					// A new fragment takes its keys through its arguments bundle and is added
					// under MAP_FRAGMENT, so the next call finds and reuses it.
					mapFragment = new TabletMapViewFragment();
					mapFragment.fragmentWidth = fragmentWidth;
					mapFragment.getArguments().putString("category", itemId);
					mapFragment.getArguments().putString("map_list_category", listId);
					((TabletFragmentTabsPager)mActivity).getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT").commit();
				}
		}
	}
	
	
	protected void showListOnTheMap(String tab, String cid) {
		// No MapViewActivity exists: the list goes to the Map category's MapFragment, as in showOnTheMap.
		mActivity.startActivity(getMapCategoryIntent(FragmentTabsPager.MAP_LIST_PARAM, cid, FragmentTabsPager.IS_MAP_LIST));
	}
	
	/**
	 * Restores the previous tab's title to its idle state: clickable, its normal colour, the idle
	 * background and its icon. Then it selects currentTab. Use this rather than setCurrentTab
	 * alone when a tab is already selected, because setCurrentTab does not undo the old highlight.
	 */
	public void changeCurrentTab(ApplicationConfiguration ac, TabConfiguration currentTab){
		//old tab
		if (currentTabButton!=null){
			TabConfiguration oldTab = (TabConfiguration)currentTabButton.getTag();
			currentTabButton.setPressed(false);
			currentTabButton.setClickable(true);
			int textColor=Utils.getColorValue(oldTab.getTitleColor());
			currentTabButton.setTextColor(textColor);
			currentTabButton.setBackgroundDrawable(getTabButtonsDrawable(ac));
			int imageSize = getTabIconSize();
			Utils.setDrawable(oldTab.getIconHighlight(),imageSize, imageSize, new Utils.Action() {
				@Override
				public void fastAction(Drawable d) {
						if(d!=null){
							d.setBounds(0, 0, imageSize, imageSize);
						currentTabButton.setCompoundDrawables(null, d, null, null);
					}
					}
				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fastAction(d);
						}});
				}
		});
		}		
		//set new Tab
		setCurrentTab(ac, currentTab);
	}
	
	/**
	 * Finds the title tagged with currentTab (findViewWithTag matches with equals) and makes it
	 * look and act selected: pressed, unclickable, highlight text colour and the active overlay.
	 * Its icon is replaced only when a highlight icon is set. When no title matches,
	 * currentTabButton becomes null and only the arrows are updated.
	 */
	public void setCurrentTab(ApplicationConfiguration ac, TabConfiguration currentTab){
		View tabsContainer=mActivity.findViewById(R.id.tabsContent);
		currentTabButton=(TextView)tabsContainer.findViewWithTag(currentTab);

		if(currentTabButton != null){
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);
			int textColor=Utils.getColorValue(currentTab.getTitleHighlightColor());
			currentTabButton.setTextColor(textColor);
			currentTabButton.setBackgroundDrawable(getActiveTabButtonsDrawable(ac));
			
			if(!Utils.isEmpty(currentTab.getIconHighlight())) {
				int imageSize = getTabIconSize();
				Utils.setDrawable(currentTab.getIconHighlight(),imageSize, imageSize, new Utils.Action() {
					@Override
					public void fastAction(Drawable d) {
							if(d!=null){
							d.setBounds(0, 0, imageSize, imageSize);
							currentTabButton.setCompoundDrawables(null, d, null, null);
						}
					}
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fastAction(d);
							}});
					}
				});
			}
			//set scroller
			if(mActivity.findViewById(R.id.tabsScroll)!=null){
			// Runs 100 ms later on a Timer and then on the UI thread, where it centres the
			// selected tab and updates the arrows.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Utils.disableThreadPolicy();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HorizontalScrollView tabsScroll=(HorizontalScrollView)mActivity.findViewById(R.id.tabsScroll);
							// Centres the button: its left edge minus half the strip width plus
							// half the button width. Example: left 600, strip 480 and button 120
							// give 600 - (240 - 60) = 420.
							int l=currentTabButton.getLeft()-(tabsScroll.getWidth()/2-currentTabButton.getWidth()/2);
							tabsScroll.scrollTo(l, 0);
							//show hide navigation
							processTabArrows();
						}});
				}
			};
			new Timer().schedule(timerTask, 100);
			}			
		}else{
			processTabArrows();
		}
	}
	
	protected void showGrid(String tab, String cid) {
		mActivity.startActivity(getShowGridIntent(tab, cid));
	}
	
	protected void showHorizontalList(String tab, String cid) {
		mActivity.startActivity(getShowHorizontalListIntent(tab, cid));
	}
	
	/**
	 * Grid and horizontal screens use the same pager classes as lists, but what they show is set
	 * by the "grid" or "horizontal" extra plus the "tab" key, with no position lookup.
	 */
	public Intent getShowGridIntent(String tab, String cid){
		Intent showCategoryIntent=new Intent(mActivity, FragmentTabsPager.class);
		if(App.getDeviceFeatures().isTablet()){
			showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("grid", cid);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}
	
	public Intent getShowHorizontalListIntent(String tab, String cid){
		Intent showCategoryIntent=new Intent(mActivity, FragmentTabsPager.class);
		if(App.getDeviceFeatures().isTablet()){
			showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		showCategoryIntent.putExtra("horizontal", cid);
		showCategoryIntent.putExtra("tab", tab);
		return showCategoryIntent;
	}
	
	/**
	 * The root screen is one with no "category" or "grid" extra that was not opened by a search;
	 * there, Back asks before finishing. Anywhere else, Back opens the phone pager as a start
	 * screen and finishes this one, with the page animations when App.enableAnimations is set. A
	 * screen with only a "horizontal" or "tab" extra counts as root.
	 */
	public void onBackPressed() {
		String categoryKey=mActivity.getIntent().getStringExtra("category");
		String gridKey=mActivity.getIntent().getStringExtra("grid");
		mActivity.getIntent().getStringExtra("tab");
		boolean search=Intent.ACTION_SEARCH.equals(mActivity.getIntent().getAction());
		if(!search && categoryKey==null && gridKey==null){
			AlertDialog.Builder closeWindowBuilder=new AlertDialog.Builder(mActivity);
			closeWindowBuilder.setMessage(mActivity.getResources().getString(R.string.alertCloseWindow))
					.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mActivity.finish();
							    return;
							}
						})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {	
									return;
								}
						});
			AlertDialog alertCloseWindow=closeWindowBuilder.create();
			alertCloseWindow.show();
		}else {
			Intent showCategoryIntent=new Intent(mActivity, FragmentTabsPager.class);
			showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			showCategoryIntent.putExtra("start", Boolean.TRUE);
			mActivity.startActivity(showCategoryIntent);
			if(App.enableAnimations)
				mActivity.overridePendingTransition(R.anim.page_exit, R.anim.page_enter);
			mActivity.finish();
		}
	}	
	
	/**
	 * Runs an action URL. Every call is first reported through notifyDfmp, then the URL prefix
	 * picks the branch, and most branches send the same event to each analytics tracker that is
	 * set. Returns false for Redirect, InBrowserUrlRedirect and unknown URLs, and true otherwise,
	 * including the two prefixes whose branches are empty.
	 */
	public boolean doAction(String groupId, String contentId, String actionUrl) {
		BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(false), contentId, groupId, actionUrl);
		String event = "Content";
		// The default scheme is "dfmp", the dfmp_postfix string resource and "://" joined
		// together.
		String dfmpProtocolName="dfmp"+mActivity.getString(R.string.dfmp_postfix)+"://";
		if(actionUrl.startsWith("dfmp")){
			dfmpProtocolName=actionUrl.substring(0, actionUrl.indexOf("://")+3);
			event = "Dfmp";
		}
		// l is the scheme length; each branch strips the scheme and its own keyword with
		// substring(keyword length + l).
		int l=dfmpProtocolName.length();
		if(actionUrl.startsWith("tel:")){
			// Only "tel:" URLs longer than 13 characters, that is with at least 10 characters
			// after the scheme, are dialled; the event is sent either way.
			if(actionUrl.length()>13){
				Utils.callPhoneNumber(mActivity, Uri.parse(actionUrl));
			}
			//Google analytics tracking
			if(App.mGaTracker!=null){
				App.mGaTracker.sendEvent(event, "Phone", Uri.parse(actionUrl).toString(), null);
			}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Phone", Uri.parse(actionUrl).toString(), null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Dial/")){
			// Everything after "Dial/" is dialled as a tel: URI, with no length check.
			String phoneNum=actionUrl.substring("Dial/".length()+l);
			Utils.callPhoneNumber(mActivity, Uri.parse("tel:"+phoneNum));
			//Google analytics tracking
			if(App.mGaTracker!=null){
				App.mGaTracker.sendEvent(event, "Phone", phoneNum, null);
			}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Phone", phoneNum, null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Email/")){
			// Parameters are split on "&", and each value is URL-decoded on its own. Example:
			// "to=x&body=Hi+there" gives to "x" and body "Hi there", with subject left null.
			String emailData=actionUrl.substring("Email/".length()+l);
			String[] pairs = emailData.split("&");
		    String to = null;
		    String subject = null;
		    String body = null;
		    for (int i = 0; i < pairs.length; i++) {
		        String pair = pairs[i];
		        int indx = pair.indexOf("=");
		        // A pair without "=" (empty data among them) is skipped. Keys other than to, body
		        // and subject are ignored, and for a repeated key the last one wins.
		        if (indx < 0) {
		        	continue;
		        }
		        String key = pair.substring(0, indx);
		        String value = pair.substring(indx + 1);
		        if ("to".equals(key)) {
		        	to = URLDecoder.decode(value);
		        	//Google analytics tracking
		        	if(App.mGaTracker!=null){
		        		App.mGaTracker.sendEvent(event, "Email", to, null);
		        	}
					if(App.mBallyGaTracker!=null){
						App.mBallyGaTracker.sendEvent(event, "Email", to, null);
					}
		        } else if ("body".equals(key)) {
		        	body = URLDecoder.decode(value);
		        } else if ("subject".equals(key)) {
		        	subject = URLDecoder.decode(value);
		        }
		    }
		    // Called even when no "to" pair was found; any missing field is passed as null.
		    Utils.sendEmail(mActivity, to, subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
		} else if(actionUrl.startsWith(dfmpProtocolName+"SMS/")){
			// Same layout as Email but without a subject; sendSMS receives null for a missing
			// field.
			String smsData=actionUrl.substring("SMS/".length()+l);
			String[] pairs = smsData.split("&");
		    String to = null;
		    String body = null;
		    for (int i = 0; i < pairs.length; i++) {
		        String pair = pairs[i];
		        int indx = pair.indexOf("=");
		        // Same pair rule as the Email branch: a pair without "=" is skipped. Only "to" and
		        // "body" are read here.
		        if (indx < 0) {
		        	continue;
		        }
		        String key = pair.substring(0, indx);
		        String value = pair.substring(indx + 1);
		        if ("to".equals(key)) {
		        	to = URLDecoder.decode(value);
		        	//Google analytics tracking
		        	if(App.mGaTracker!=null){
		        		App.mGaTracker.sendEvent(event, "SMS", to, null);
		        	}
					if(App.mBallyGaTracker!=null){
						App.mBallyGaTracker.sendEvent(event, "SMS", to, null);
					}
		        } else if ("body".equals(key)) {
		        	body = URLDecoder.decode(value);
		        }
		    }
		    Utils.sendSMS(mActivity, to, body);		    
		}else if(actionUrl.startsWith("sms:")){
			// Plain "sms:" URLs pass everything after the scheme as the recipient, without
			// decoding and without a body.
			String smsTo=actionUrl.substring("sms:".length());
			Utils.sendSMS(mActivity, smsTo, null);	    
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "SMS", smsTo, null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "SMS", smsTo, null);
			}
		} else if(actionUrl.startsWith(dfmpProtocolName+"Download/")){
			// Download paths go through download(), which queues a new file or reuses a stored one
			// and always shows a dialog.
			download(actionUrl.substring("Download/".length()+l));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Download", actionUrl.substring("Download/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Download", actionUrl.substring("Download/".length()+l), null);
			}
		} else if(actionUrl.startsWith(dfmpProtocolName+"Browser/")){
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Browser", actionUrl.substring("Browser/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Browser", actionUrl.substring("Browser/".length()+l), null);
			}
        	/////////////////////////////Twitter Integration///////////////////////////////
			if(actionUrl.contains("mobile.twitter.com")){
				String twitterProfile = actionUrl.substring(actionUrl.indexOf("mobile.twitter.com")+19);
				TwitterHelper.showTweets(mActivity, mActivity.getApplicationContext(), twitterProfile);
			}else{
        	/////////////////////////END - Twitter Integration/////////////////////////////
        	mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(actionUrl.substring("Browser/".length()+l))));
			}
        	return true;
		}else if(actionUrl.startsWith(dfmpProtocolName+"Redirect/")){
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Redirect", actionUrl.substring("Redirect/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Redirect", actionUrl.substring("Redirect/".length()+l), null);
			}
			// Redirect only sends the analytics event and returns false, and the
			// InBrowserUrlRedirect branch below does the same.
			return false;
		}else if(actionUrl.startsWith(dfmpProtocolName+"InBrowserUrlRedirect/")){
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "InBrowserUrlRedirect", actionUrl.substring("InBrowserUrlRedirect/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "InBrowserUrlRedirect", actionUrl.substring("InBrowserUrlRedirect/".length()+l), null);
			}
			return false;
		}else if(actionUrl.startsWith(dfmpProtocolName+"ContentList/")){
			// groupId is passed as the tab key. showList looks up the category across all tabs by
			// itself, so the tab key matters only when the category is an orphan.
			showList(groupId, actionUrl.substring("ContentList/".length()+l));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "ContentList", actionUrl.substring("ContentList/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "ContentList", actionUrl.substring("ContentList/".length()+l), null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"ContentGroup/")){
				showList(groupId, actionUrl.substring("ContentGroup/".length()+l));
				//Google analytics tracking
	        	if(App.mGaTracker!=null){
	        		App.mGaTracker.sendEvent(event, "ContentGroup", actionUrl.substring("ContentGroup/".length()+l), null);
	        	}
				if(App.mBallyGaTracker!=null){
					App.mBallyGaTracker.sendEvent(event, "ContentGroup", actionUrl.substring("ContentGroup/".length()+l), null);
				}
		}else if(actionUrl.startsWith(dfmpProtocolName+"PushTag/")){
			// The push-tag parameters are whatever follows "Change?"; for example,
			// "PushTag/Tags/Change?a=1" yields "a=1". Without that marker, indexOf gives -1 and
			// the text from index 6 of url is sent. A failed send is printed, and the event is
			// still tracked.
			String url=actionUrl.substring("PushTag/".length()+l);
			String params=url.substring(url.indexOf("Change?")+7);
			try {
				BaseAppHelper.getResourceManager().sendPushTags(params, getInstanceId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "PushTag", url, null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "PushTag", url, null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Content/")){
			// Opens the entry whose id follows "Content/". "ContentList/" and "ContentGroup/"
			// never match this prefix because of the slash, so the order of these three branches
			// does not matter.
			showEntry(actionUrl.substring("Content/".length()+l));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Content", actionUrl.substring("Content/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Content", actionUrl.substring("Content/".length()+l), null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Item/")){
			((SherlockBaseAppActivity)mActivity).openPlay4Fun();
		}else if(actionUrl.startsWith(dfmpProtocolName+"Map/")){
			// Map/ passes its id as cid, because the two-String overload of showOnTheMap ignores
			// its first argument.
			showOnTheMap(null, actionUrl.substring("Map/".length()+l));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Map", actionUrl.substring("Map/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Map", actionUrl.substring("Map/".length()+l), null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"MapList/")){
			showListOnTheMap(null, actionUrl.substring("MapList/".length()+l));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "MapList", actionUrl.substring("MapList/".length()+l), null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "MapList", actionUrl.substring("MapList/".length()+l), null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Search")){
			// A bare "Search" or "Search/" opens the system search UI; anything after "Search/"
			// becomes the query of a search intent sent to the pager.
			if(actionUrl.equals(dfmpProtocolName+"Search") || actionUrl.equals(dfmpProtocolName+"Search/")){
				mActivity.onSearchRequested();
			}else{
				String searchRequest=actionUrl.substring("Search/".length()+l);
				//Google analytics tracking
				if(App.mGaTracker!=null){
					App.mGaTracker.sendEvent(event, "Search", searchRequest, null);
				}
				if(App.mBallyGaTracker!=null){
					App.mBallyGaTracker.sendEvent(event, "Search", searchRequest, null);
				}
				// The search intent targets the tablet pager on tablets and carries ACTION_SEARCH,
				// which onBackPressed also checks.
				Intent showCategoryIntent=new Intent(mActivity, FragmentTabsPager.class);
				if(App.getDeviceFeatures().isTablet()){
					showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				if(App.getDeviceFeatures().isTablet()){
					showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
				}
			 	showCategoryIntent.setAction(Intent.ACTION_SEARCH);
				showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showCategoryIntent.putExtra("query", searchRequest);
				mActivity.startActivity(showCategoryIntent);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Rate")){
			((View.OnClickListener)mActivity).onClick(mActivity.findViewById(R.id.rateButton));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Rate", "", null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Rate", "", null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"PhotoShare/")){
			//Start the activity to display moderated images
			Intent photoShareIntent = new Intent(mActivity.getApplicationContext(), ImageThumbnailsActivity.class);
			// Starts a copy of photoShareIntent; no analytics event is sent for PhotoShare.
			mActivity.startActivity(new Intent(photoShareIntent));
		}else if(actionUrl.startsWith(dfmpProtocolName+"Bookmark")){
			((View.OnClickListener)mActivity).onClick(mActivity.findViewById(R.id.setBookmarkButton));
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Bookmark", "", null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Bookmark", "", null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Note")){
			// Opens the note editor with a new empty Note.
			Intent editIntent=new Intent(mActivity, EditNotesActivity.class);
			editIntent.putExtra("note", new Note());
			mActivity.startActivity(editIntent);
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Note", "", null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Note", "", null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Calendar/Add/")){
			// The whole URL is decoded before the fields are located, except the title, which is
			// cut from the link as given and then decoded, so an encoded "&" stays in it. The
			// start, end and title values must each be followed by "&". Location is read up to
			// the end of the string, so it must be the last parameter.
			String s=URLDecoder.decode(actionUrl);
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Calendar", s, null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Calendar", s, null);
			}
			//getting start time value
			int startTimeStart = s.indexOf("start=")+"start=".length();
			int startTimeEnd = s.indexOf("&", startTimeStart);
			//getting end time value
			int endTimeStart = s.indexOf("end=")+"end=".length();
			int endTimeEnd = s.indexOf("&", endTimeStart);
			//getting event location value
			int locationStart = s.indexOf("location=")+"location=".length();
			int locationEnd = s.indexOf("&", locationStart);
			//getting event title value
			int titleStart=actionUrl.indexOf("title=")+"title=".length();
			String title=actionUrl.substring(titleStart);
			title=URLDecoder.decode(title.substring(0, title.indexOf("&")));
			
			String endTime=s.substring(endTimeStart, endTimeEnd);
			String startTime=s.substring(startTimeStart, startTimeEnd);
			String eventLocation=s.substring(locationStart, s.length());
			
			// The extras carry the begin and end times in milliseconds, the title and the
			// location, and the chooser lets the user pick which calendar app handles the edit.
			Intent intent = new Intent(Intent.ACTION_EDIT);
	    	intent.setType("vnd.android.cursor.item/event");
	    		    	
	    	// Calendar.getInstance starts from the current time, and set replaces year through
	    	// second but not milliseconds, so both times keep the current millisecond part.
	    	Calendar startDate = Calendar.getInstance();
	    	startDate.set(Utils.getYear(startTime), Utils.getMonth(startTime), Utils.getDay(startTime),
	    			Utils.getHour(startTime), Utils.getMinute(startTime), Utils.getSecond(startTime));
	    	
			intent.putExtra("beginTime", startDate.getTimeInMillis());
			
			Calendar endDate = Calendar.getInstance();
			endDate.set(Utils.getYear(endTime), Utils.getMonth(endTime), Utils.getDay(endTime),
	    			Utils.getHour(endTime), Utils.getMinute(endTime), Utils.getSecond(endTime));
	    	
			intent.putExtra("endTime", endDate.getTimeInMillis());
			
			intent.putExtra("title", title);
			intent.putExtra("eventLocation", eventLocation);
			
			mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.addToCalendar)));
		}else if(actionUrl.startsWith(dfmpProtocolName+"Passkey/Add/")){
			// Passkey/Add/ is tested before the broader "Passkey" prefix below, which would
			// otherwise catch it and open the empty editor.
			String passkeyValue=actionUrl.substring("Passkey/Add/".length()+l);
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Passkey", "", null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Passkey", "", null);
			}
			Passkey passkey=new Passkey();
			passkey.setKey(passkeyValue);
			boolean alreadyAdded=PasskeysManager.getInstance().havePasskey(passkeyValue);
			PasskeysManager.getInstance().savePasskey(passkey);
			// The toast tells whether the passkey was there before the save, and is shown only for
			// passkeys that are not hidden.
			if(!passkey.isHidden()) {
				if(alreadyAdded) {
					Toast.makeText(mActivity, mActivity.getString(R.string.passkeyAlreadyAdded, getPasskeyLabel().toLowerCase()),
							Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(mActivity, passkey.isSwappable() ? mActivity.getString(R.string.passkeySwapped, getPasskeyLabel()) :  mActivity.getString(R.string.passkeyAdded, getPasskeyLabel()),
							Toast.LENGTH_LONG).show();
				}
			}
		
			// A hidden passkey forces a configuration reload and restarts the pager once the
			// result arrives; a visible one restarts the pager at once. Both paths finish this
			// activity.
			if(passkey.isHidden()){
				getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
					
					@Override
					public void onResult(
							ApplicationConfiguration applicationConfiguration) {
						Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
						if(App.getDeviceFeatures().isTablet()){
							showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
						}
						mActivity.startActivity(showCategoryIntent);
						mActivity.finish();
					}
				}, 
				true);
			}else{
				Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
			 	if(App.getDeviceFeatures().isTablet()){
			 		showCategoryIntent=new Intent(mActivity, TabletFragmentTabsPager.class);
			 	}
				mActivity.startActivity(showCategoryIntent);
				mActivity.finish();
			}			
			
		}else if(actionUrl.startsWith(dfmpProtocolName+"Passkey")){
			// Any other URL starting with "Passkey" opens the passkey editor with a new Passkey.
			Intent editIntent=new Intent(mActivity, EditPasskeyActivity.class);
			editIntent.putExtra("passkey", new Passkey());
			mActivity.startActivity(editIntent);
			//Google analytics tracking
        	if(App.mGaTracker!=null){
        		App.mGaTracker.sendEvent(event, "Passkey", "", null);
        	}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "Passkey", "", null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"EmbeddedVideo/")){
			// The video URL is opened, undecoded, by an external ACTION_VIEW handler.
			String videoUrl = actionUrl.substring("EmbeddedVideo/".length()+l);
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
			//Google analytics tracking
			if(App.mGaTracker!=null){
				App.mGaTracker.sendEvent(event, "EmbeddedVideo", videoUrl, null);
			}
			if(App.mBallyGaTracker!=null){
				App.mBallyGaTracker.sendEvent(event, "EmbeddedVideo", videoUrl, null);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Briefcase")){
			Intent intent;
			if(App.getDeviceFeatures().isTablet()){
				intent=new Intent(mActivity, TabletFragmentTabsPager.class);
			}else{
				intent=new Intent(mActivity, FragmentTabsPager.class);
			}
			// The pager intent is marked with the OPEN_BRIEFCASE extra and started as a new task.
			intent.putExtra(OPEN_BRIEFCASE, true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		} else if(actionUrl.startsWith(dfmpProtocolName+"BumpUC9")){
		} else if(actionUrl.startsWith(dfmpProtocolName+"GameTotalBlast")
				|| actionUrl.startsWith(dfmpProtocolName+"GameEmeraldFalls")
				|| actionUrl.startsWith(dfmpProtocolName+"GameWildHuskies")){
			// Three game prefixes share one activity that is loaded by class name. When
			// Utils.stringToClass returns null, nothing is started, but the method still returns
			// true.
			Class<?> unityGameActivityClass;			
			if ((unityGameActivityClass = Utils.stringToClass("com.talreria.core.UnityGameActivity")) != null){
				Intent unityGameIntent = new Intent(mActivity, unityGameActivityClass);
				unityGameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(unityGameIntent);
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"GameRoulette")){
			try {				
				// The game activities here and below are loaded by fully qualified name at run
				// time. A missing class throws, the exception is printed, and the action still
				// returns true.
				Class<?> cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
        		Intent rouletteIntent = new Intent(mActivity, cRoulette);
        		rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		mActivity.startActivity(rouletteIntent);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"GameIAPRoulette")){
			try {				
				Class<?> cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
        		Intent rouletteIntent = new Intent(mActivity, cRoulette);
        		rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		mActivity.startActivity(rouletteIntent);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"Zappar")){
		}else if(actionUrl.startsWith(dfmpProtocolName+"GameVideoPoker")){
			try {				
				Class<?> cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
        		Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
        		videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		mActivity.startActivity(videoPokerIntent);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"GameBlackJack")){
			try {				
				Class<?> cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
        		Intent blackJackIntent = new Intent(mActivity, cBlackJack);
        		blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		mActivity.startActivity(blackJackIntent);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"GameIAPVideoPoker")){
			try {				
				Class<?> cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
        		Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
        		videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		mActivity.startActivity(videoPokerIntent);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(actionUrl.startsWith(dfmpProtocolName+"GameIAPBlackJack")){
			try {				
				Class<?> cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
        		Intent blackJackIntent = new Intent(mActivity, cBlackJack);
        		blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        		mActivity.startActivity(blackJackIntent);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			//unknown action
			return false;
		}
		return true;
	}
	
	/**
	 * Reuses a stored file that is up to date, drops an outdated one, and queues a fresh download
	 * when none is left. The dialog says queued when df ended up null and already downloaded
	 * otherwise; its View button opens the Documents tools screen in both cases.
	 */
	private void download(String path){
		DownloadManager dm=DownloadManager.getInstance(mActivity);
		DownloadedFile df=dm.getDownloadedFile(path);
		if(df!=null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df=null;
		}
		if(df==null){
			dm.downloadAndSave(path);
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
		builder.setMessage(df==null?R.string.item_queued:R.string.item_already_downloaded).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			}
		}).setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent showEntryIntent=new Intent(mActivity, ToolsFragmentActivity.class);
				showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showEntryIntent.putExtra("toolsActionParam", "Documents");
				mActivity.startActivity(showEntryIntent);
			}});
		AlertDialog alert=builder.create();
		alert.show();
	}
	
	public void showEntry(String cid){
		Intent showEntryIntent;
		// The resource is parsed with Boolean.parseBoolean, so only "true", in any letter case,
		// enables the new entry view.
		boolean createWithNewUI = Boolean.parseBoolean(mActivity.getString(R.string.createWithNewUI));

		try {
			// The fragment entry view needs both the flag and API level 13 (HONEYCOMB_MR2);
			// anything thrown while choosing falls back to EntryViewActivity.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
				showEntryIntent = new Intent(mActivity, EntryViewFragmentActivity.class);
			} else {
				showEntryIntent = new Intent(mActivity, EntryViewActivity.class);				
			}
			 
		} catch (Exception ex) {
			showEntryIntent = new Intent(mActivity, EntryViewActivity.class);
		}
		
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showEntryIntent.putExtra("entryId", cid);
		mActivity.startActivity(showEntryIntent);
	}
	
	/**
	 * Offline, both function buttons are hidden and the offline button is shown; onClick routes it
	 * to showOfflineAlert. Online, each button shows its image if one is set, else its label, else
	 * a default: the search icon for the primary, while the secondary is hidden. Each button is
	 * tagged with its configured URL, or with the app's Search action, which onClick passes to
	 * doAction.
	 */
	public void updateFunctionButtons(ApplicationConfiguration ac){
		TextView primary=(TextView) mActivity.findViewById(R.id.primaryFunctionButton);
		TextView secondary=(TextView) mActivity.findViewById(R.id.secondaryFunctionButton);
		Button offlineButton=(Button) mActivity.findViewById(R.id.offlineButton);
		if(BaseAppHelper.getResourceManager().isNetworkUnreachable()){
			primary.setVisibility(View.GONE);
			secondary.setVisibility(View.GONE);
			offlineButton.setVisibility(View.VISIBLE);
			offlineButton.setOnClickListener(this);
			offlineButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		}else{
			primary.setVisibility(View.VISIBLE);
			secondary.setVisibility(View.VISIBLE);
			offlineButton.setVisibility(View.GONE);
			
			final int primarySize = Utils.fromDipToPixels(mActivity, 28);//size based on density
			if(!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())){
				Utils.setDrawable(ac.getPrimaryFunctionImageSrc(),
						primarySize, primarySize, 
						new Utils.Action() {
					@Override
					public void fastAction(Drawable d) {
						if(d!=null){
							d.setBounds(0, 0, primarySize, primarySize);
							primary.setCompoundDrawables(null, d, null, null);
						}
					}
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fastAction(d);
							}});
					}
				});
			}else if(!Utils.isEmpty(ac.getPrimaryFunctionLabel())){
				primary.setText(ac.getPrimaryFunctionLabel());
				
				// Labels shrink from 16dip in 0.5dip steps until they fit within 32dip converted
				// to pixels. At density 2 the limit is 64 pixels, so a label measuring 80 pixels
				// at 16dip is reduced until it measures 64 or less.
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);//fit text to screen
				float textSize = 16;
				primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);		    			
			    float cw = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());
			    while (cw > maxTextWidth) {
			       textSize = textSize - 0.5f;
			       primary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);	    			 
			       cw = primary.getPaint().measureText(ac.getPrimaryFunctionLabel());	    			 
			    }
			}else{
				final Drawable d=mActivity.getResources().getDrawable(R.drawable.search);
				d.setBounds(0, 0, primarySize, primarySize);
				primary.setCompoundDrawables(null, d, null, null);
				// The text is cleared so only the icon shows.
				primary.setText("");
			}
			if(!Utils.isEmpty(ac.getPrimaryFunctionUrl())){
				primary.setTag(ac.getPrimaryFunctionUrl());
			}else{
				String dfmpProtocolName="dfmp"+mActivity.getString(R.string.dfmp_postfix)+"://";
				primary.setTag(dfmpProtocolName+"Search");
			}
			primary.setOnClickListener(this);
			primary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
			if(!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())){
				Utils.setDrawable(ac.getSecondaryFunctionImageSrc(),
						primarySize, primarySize, 
						new Utils.Action() {
					@Override
					public void fastAction(Drawable d) {
						if(d!=null){
							d.setBounds(0, 0, primarySize, primarySize);
							secondary.setCompoundDrawables(null, d, null, null);
						}
					}
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fastAction(d);
							}});
					}
				});
			}else if(!Utils.isEmpty(ac.getSecondaryFunctionLabel())){
				secondary.setText(ac.getSecondaryFunctionLabel());
				float maxTextWidth = Utils.fromDipToPixels(mActivity, 32);
				float textSize = 16;
				secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);		    			
			    float cw = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());
			    while (cw > maxTextWidth) {
			       textSize = textSize - 0.5f;
			       secondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);	    			 
			       cw = secondary.getPaint().measureText(ac.getSecondaryFunctionLabel());	    			 
			    }
			}else{
				// Hidden when neither an image nor a label is configured; its tag and listener are
				// still set below.
				secondary.setVisibility(View.GONE);
			}
			
			if(!Utils.isEmpty(ac.getSecondaryFunctionUrl())){
				secondary.setTag(ac.getSecondaryFunctionUrl());
			}else{
				String dfmpProtocolName="dfmp"+mActivity.getString(R.string.dfmp_postfix)+"://";
				secondary.setTag(dfmpProtocolName+"Search");
			}
			secondary.setOnClickListener(this);
			secondary.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		}
	}
	
	public String getServiceUrl(){
		return baseAppHelper.getServiceUrl();
	}
	
	/**
	 * doAction reports every action with getSessionId(false).
	 */
	public String getSessionId(boolean useOldSession){
		return baseAppHelper.getSessionId(useOldSession);
	}
	
	/**
	 * Can throw; doAction's PushTag branch catches that together with any failure to send.
	 */
	public String getInstanceId() throws Exception{
		return baseAppHelper.getInstanceId();
	}
	
	/**
	 * Extra key that the Briefcase action puts on the pager intent.
	 */
	public static String OPEN_BRIEFCASE="openBriefcase";

	/**
	 * Sets the group id that onClick passes to doAction for action URL taps.
	 */
	public void setCurrentCategoryKey(String key) {
		currentCategoryKey=key;
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
