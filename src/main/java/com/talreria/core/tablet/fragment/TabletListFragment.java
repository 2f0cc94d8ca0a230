/*
 * Shows a row of category tabs above a swipeable pager inside a weighted slot of a LinearLayout
 * parent. The first tab set in the application configuration supplies the categories, and
 * setSection swaps in another set. TabsAdapter keeps the TabHost and the pager in step: picking a
 * tab moves the pager, and swiping moves the tab. Both paths then show or hide the tab bar from
 * the current category's settings. The category list and the activity live in static fields that
 * the static adapter reads, so onActivityCreated must run before any tab or page callback or
 * setSection.
 */
package com.talreria.core.tablet.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talreria.core.LoaderCursorSupport;
import com.talreria.core.MapViewFragmentActivity;
import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.Log;
import com.talreria.core.ui.CustomViewPager;
import com.talreria.core.ui.TabIndicator;

import java.util.ArrayList;

public class TabletListFragment extends SherlockFragment {
	private static String TAG = "TabletListFragment";
	
	/**
	 * Index of the current tab, written by TabsAdapter.onTabChanged. Being static, it holds the
	 * last value written by any instance.
	 */
	public static int categoryPosition = 0;

	private static FragmentManager fm;
	private static FragmentTransaction ft;

	private TabHost mTabHost;
	private LinearLayout.LayoutParams lp;
	public CustomViewPager mViewPager;
	public TabsAdapter mTabsAdapter;
	private String[] mTabs;

	private View mView;
	/**
	 * Categories behind the current tabs, replaced by each addCategoryTabs call and read by the
	 * static adapter's callbacks to match the current tab tag to a category. It is null until the
	 * first call.
	 */
	private static ArrayList<CategoryConfiguration> catgConfigList = null;
	Bundle savedInstanceState;

	/**
	 * Host activity, set in onActivityCreated; the static adapter reads the application
	 * configuration through it in onPageSelected.
	 */
	private static TabletFragmentTabsPager mActivity;

	private String searchString = "";
		
	private int mColour;
	private float mWeight;
	/**
	 * Margins and weight come only from the second constructor; with the no-arg constructor they
	 * all stay 0.
	 */
	private int marginLeft, marginRight, marginTop, marginBottom;

	public TabletListFragment(){
		super();
		
	}

	public TabletListFragment(int colour, float weight, int margin_left, int margin_right, int margin_top, int margin_bottom){
		super();
		mColour = colour;
		mWeight = weight;
		marginLeft = margin_left;
		marginRight = margin_right;
		marginTop = margin_top;
		marginBottom = margin_bottom;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Width 0 with a weight lets the LinearLayout parent share its width by weight. For
		// example, weight 1 beside a sibling of weight 2 gets one third of the width.
		lp = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, mWeight);
		lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The view is inflated without a parent, so the params set on the next line are its only
		// layout params.
		mView = inflater.inflate(R.layout.tablet_fragment_tabs_pager, null);

		mView.setLayoutParams(lp);

		return mView;
	}
		
	/**
	 * Besides keeping the query in this fragment, it is stored in the activity's intent under
	 * "searchString", where anything reading that intent's extras can see it.
	 */
	public void setSearchString(String searchString, FragmentActivity activity){
		this.searchString = searchString;
		activity.getIntent().putExtra("searchString", searchString);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTabHost = (TabHost) mView.findViewById(android.R.id.tabhost);
		// A TabHost looked up by id must be set up before any tab is added.
		mTabHost.setup();
		mViewPager = (CustomViewPager) mView.findViewById(R.id.pager);
		// The adapter's constructor makes itself the pager's adapter and the listener for both tab
		// and page changes.
		mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager);
		fm =  getActivity().getSupportFragmentManager();
		mActivity = (TabletFragmentTabsPager) getActivity();

		try{
			// Starts from the first tab set with no selection bundle; an empty tab list or a
			// failed cast ends in the catch below.
			addCategoryTabs(((SherlockBaseAppActivity)getActivity()).
					getApplicationConfiguration().getTabs().get(0).getCategories(), null);
			
			int categoriesBgColor = Utils.getColorValue(
					((SherlockBaseAppActivity)getActivity()).
					getApplicationConfiguration().getTableCellColor());
			mTabHost.setBackgroundColor(categoriesBgColor);
			
			TabWidget widget = mTabHost.getTabWidget();
			widget.setBackgroundColor(
					Utils.getColorValue(
							((SherlockBaseAppActivity)getActivity()).
							getApplicationConfiguration().getTableHeaderColor(mActivity.getApplicationContext()))
							);
			
			// Tabs are tagged with category keys, so the current category is found by key rather
			// than by tab index.
			for(int i = 0; i < catgConfigList.size(); i++){
				if(catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())){
					TabWidget tw = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
					if(catgConfigList.get(i).getDisplayGroupNav()){
						tw.setVisibility(TabWidget.VISIBLE);
					} else {
						tw.setVisibility(TabWidget.GONE);
					}
				}
			}
			
			// Kept so that later setSection calls re-select the saved tab. On this first pass
			// addCategoryTabs saw the field still null, so the saved tab is applied here instead.
			this.savedInstanceState = savedInstanceState;
			if (savedInstanceState != null) {
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public TabsAdapter getAdapter(){
		return mTabsAdapter;
	}

	/**
	 * Replaces the tabs with the categories of the tab set at position; the "tab" string in
	 * bundle, if present, selects a tab by category key.
	 */
	public void setSection(int position, Bundle bundle){
		ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity)getActivity()).
				getApplicationConfiguration().getTabs();

		// The old tabs, the adapter's list and the pager's views are cleared, and the old adapter
		// is notified. Only then does a new adapter take over as pager adapter and listener.
		mTabHost.clearAllTabs();
		mTabsAdapter.mTabs.clear();
		mViewPager.removeAllViews();
		mTabsAdapter.notifyDataSetChanged();
		mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager);

		addCategoryTabs(tabs.get(position).getCategories(), bundle);
	}

	private void addCategoryTabs(ArrayList<CategoryConfiguration> ccList, Bundle newBundle){

		// Set before any tab is added, because the adapter's callbacks read this list once tabs
		// start changing.
		this.catgConfigList = ccList;

		// Map categories get no tab here
		for (int i = 0; i < ccList.size(); i++) {

			// Each list page gets its category key under "category" and its title under "tag".
			Bundle bundle = new Bundle();
			bundle.putString("category", ccList.get(i).getKey());
			bundle.putString("tag", ccList.get(i).getTitle());

			// Because Map categories are skipped, tab indexes drift from category indexes.
			// Categories [List, Map, List] give tabs 0 and 1 for categories 0 and 2.
			if(!ccList.get(i).getType().equals("Map")){
				// ListGrid only adds the isGrid flag; both branches use the same fragment class.
				if(ccList.get(i).getType().equals("ListGrid")){
					bundle.putBoolean("isGrid", true);
					mTabsAdapter.addTab(mTabHost.newTabSpec(ccList.get(i).getKey()).
							setIndicator(ccList.get(i).getTitle()),
							LoaderCursorSupport.CursorLoaderListFragment.class, bundle);
				} else {
					mTabsAdapter.addTab(mTabHost.newTabSpec(ccList.get(i).getKey()).
							setIndicator(ccList.get(i).getTitle()),
							LoaderCursorSupport.CursorLoaderListFragment.class, bundle);
				}
			}
		}
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		
		// Applied after the saved state, so a tab named in newBundle wins over the saved one.
		if (newBundle != null) {
			mTabHost.setCurrentTabByTag(newBundle.getString("tab"));
		}
		
		TabWidget tw = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
		TabWidget widget = mTabHost.getTabWidget();
		for(int i = 0; i < tw.getChildCount(); i++){
			try{
				View tabView = tw.getChildTabViewAt(i);
				// Both indicators use the same lightened header colour and differ only in their
				// SELECTED or UNSELECTED mode.
				TabIndicator tabSelected = new TabIndicator(Utils.lighter(
						Utils.getColorValue(
								((SherlockBaseAppActivity)getActivity()).
								getApplicationConfiguration().getTableHeaderColor(mActivity.getApplicationContext()))),
								TabIndicator.SELECTED, getActivity());
				TabIndicator tabUnSelected = new TabIndicator(Utils.lighter(
						Utils.getColorValue(
								((SherlockBaseAppActivity)getActivity()).
								getApplicationConfiguration().getTableHeaderColor(mActivity.getApplicationContext()))),
								TabIndicator.UNSELECTED, getActivity());
				StateListDrawable states = new StateListDrawable();
				// StateListDrawable uses the first entry that matches, so the selected state must
				// come before the empty set, which matches every state.
				states.addState(new int[] { android.R.attr.state_selected }, tabSelected);
				states.addState(new int[] { }, tabUnSelected);
				tabView.setBackgroundDrawable(states);

				// Zero padding lets the indicator background fill the whole tab.
				tabView.setPadding(0, 0, 0, 0);

				TextView tv = (TextView) tabView.findViewById(android.R.id.title);
				tv.setTextSize(12);
				tv.setTextColor(Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderTextColor(mActivity.getApplicationContext())));
				
			}catch(Exception e){
				// A failure styling one tab is logged, and the loop goes on with the next tab.
				Log.d(TAG,e.getMessage());
			}

			// Tab bar visibility follows the category of the tab selected above.
			for(int k = 0; k < catgConfigList.size(); k++){
				if(catgConfigList.get(k).getKey().equals(mTabHost.getCurrentTabTag())){
					TabWidget tw2 = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
					if(catgConfigList.get(k).getDisplayGroupNav()){
						tw2.setVisibility(TabWidget.VISIBLE);
					} else {
						tw2.setVisibility(TabWidget.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Pages and tabs share one index: addTab appends to mTabs and to the TabHost together, so page
	 * i is tab i.
	 */
	public static class TabsAdapter extends FragmentStatePagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final TabHost mTabHost;
		public final CustomViewPager mViewPager;
		public final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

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
		 * TabHost needs content for every tab; an empty View is given because the pager shows the
		 * real pages.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				return v;
			}
		}

		/**
		 * Registering this adapter replaces the pager's previous adapter and listeners, which
		 * setSection relies on.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, CustomViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

        // Only fragments beyond the current tab count are removed from the manager
        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
        if(position >= this.getCount()) {
        	// The fragment is removed through its own manager in a transaction committed on its
        	// own.
        	FragmentManager manager = ((Fragment)object).getFragmentManager();
        	FragmentTransaction trans = manager.beginTransaction();
        	trans.remove((Fragment)object);
        	trans.commit();
        }
        }


		@TargetApi(Build.VERSION_CODES.DONUT)
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// Every tab gets an empty placeholder view as its content.
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			// Tells the pager that the page count grew by one.
			this.notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Only the class name is compared: a MapFragment class gives a map page, and any other
			// class gives a list page. Both get the tab's arguments.
			Fragment fragment;

			TabInfo info = mTabs.get(position);

			if(info != null){
				if(info.clss.getName().equals(MapViewFragmentActivity.MapFragment.class.getName())){
					fragment = new MapViewFragmentActivity.MapFragment();
				}else{
					fragment = new LoaderCursorSupport.CursorLoaderListFragment();
				}
				fragment.setArguments(info.args);
			}else{
				// A null entry gets a list fragment with no arguments.
				fragment = new LoaderCursorSupport.CursorLoaderListFragment();
			}
			return fragment;
		}
		
		@Override
		public void onTabChanged(String tabId) {
			// The tab index is used as the page index, which holds because both lists grow
			// together in addTab.
			int position = mTabHost.getCurrentTab();
            TabletListFragment.categoryPosition = position;
            try{
            	// A failure moving the pager is logged, and the tab change goes on.
            	mViewPager.setCurrentItem(position);
            }catch(Exception e){
            	Log.d(TAG,e.getMessage());
            }
			TabWidget widget = mTabHost.getTabWidget();

			TextView tv;  
			for (int i = 0; i < widget.getTabCount(); i++) {  
				tv = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
			}  

			// The displayGroupNav flag sets visibility first. A category titled "home", in any
			// letter case, then hides the bar even if the flag is true, so the order of the two
			// checks matters.
			for(int i = 0; i < catgConfigList.size(); i++){
				if(catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())){
					TabWidget tw = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
					if(catgConfigList.get(i).getDisplayGroupNav()){
						tw.setVisibility(TabWidget.VISIBLE);
					} else {
						tw.setVisibility(TabWidget.GONE);
					}
				}
				if(catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())){
					TabWidget tw = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
					if(catgConfigList.get(i).getTitle().toLowerCase().equals("home")){
						tw.setVisibility(TabWidget.GONE);
					}
				}
			}
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		@Override
		public void onPageSelected(int position) {
	        // The TabHost is moved to the same position, so its current tab and the tab bar follow the swipe.
	        mTabHost.setCurrentTab(position);

	        for(int i = 0; i < catgConfigList.size(); i++){
	        	// The page position is the tab index, and the tab set from it above is tagged with
	        	// its category's key; Map categories have no tab.
	        	if(catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())){
	        		String catKey = catgConfigList.get(i).getKey();
	    			tabsLoop:
	    			for(TabConfiguration tc : mActivity.getApplicationConfiguration().getTabs()){
	    				for(CategoryConfiguration cc : tc.getCategories()){
	    					if(catKey.equals(cc.getKey())){
	    						tc.getTitle();
	    						cc.getTitle();
	        					break tabsLoop;
	        				}
	        			}
	        		}

		        	// Same visibility rule as onTabChanged, so tapping and swiping leave the bar
		        	// in the same state.
		        	TabWidget tw = (TabWidget)mTabHost.findViewById(android.R.id.tabs);
		        	if(catgConfigList.get(i).getDisplayGroupNav()){
		        		tw.setVisibility(TabWidget.VISIBLE);
		        	} else {
		        		tw.setVisibility(TabWidget.GONE);
		        	}
		        	
		        	if(catgConfigList.get(i).getTitle().toLowerCase().equals("home")){
		        		tw.setVisibility(TabWidget.GONE);
		        	}
	    		}
	    	}
		}

		@Override
		public void onPageScrollStateChanged(int state) {}
	}
	
	/**
	 * Selecting by tag fires onTabChanged, which moves the pager to match.
	 */
	public void changeTab(String tag){
    	mTabHost.setCurrentTabByTag(tag);
    }
}
