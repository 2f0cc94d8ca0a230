package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.Log;

import java.util.ArrayList;
import java.util.Date;

public class SlidingDrawerGridAdapter extends BaseAdapter {
	private static String TAG = "SlidingDrawerGridAdapter";
	private Context context;
	private Activity mActivity;
	private ArrayList<TabConfiguration> tabs;
	private ApplicationConfiguration ac;

	public SlidingDrawerGridAdapter(Context context,
			ApplicationConfiguration ac, Activity mActivity) {
		this.context = context;
		this.tabs = ac.getTabs();
		this.ac = ac;
		this.mActivity = mActivity;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView;
		if (convertView == null) {
			gridView = inflater.inflate(R.layout.sliding_drawer_grid_item, null);
		} else {
			gridView = convertView;
		}
		// A recycled row showed another tab, so the title, badge and icon are set on every call.
		{
			TextView title = (TextView) gridView.findViewById(R.id.title);
			title.setText(tabs.get(position).getTitle());
			title.setCompoundDrawables(null, null, null, null);
			
			Typeface tf = Utils.getTypeface(context,
					ac.getSectionTabBarFontName(context));
			TabConfiguration tabConfiguration = tabs.get(position);
			int titleColor = Utils.getColorValue(tabConfiguration
					.getTitleColor());
			title.setTypeface(tf);
			title.setTextColor(titleColor);
			TextView badge = (TextView) gridView.findViewById(R.id.badge);
			if(tabConfiguration.getTitleColor().equals(ac.getSectionTabBarColor(context))){
				title.setText("");
			}

			int count = getNotificationCount(tabs.get(position));
			if (count == 0) {
				badge.setVisibility(View.GONE);
			} else {
				badge.setVisibility(View.VISIBLE);
				badge.setText("" + count);
			}
			

			Log.i(TAG, "tabConfiguration.getIconHighlight()" + tabConfiguration.getIconHighlight());
			Utils.setDrawable( tabConfiguration.getIconHighlight(),
					new Utils.Action() {

						@Override
						public void action(final Drawable d) {

							Utils.disableThreadPolicy();

							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									fastAction( d);
									
								}
							});
							
						}

						@Override
						public void fastAction(Drawable d) {

							if (d != null) {
								d.setBounds(0, 0, d.getIntrinsicWidth(),d.getIntrinsicHeight());
								if (App.getDeviceFeatures().isTablet()) {
									int currentScreenOrientation = context.getResources().getConfiguration().orientation;
									if(Utils.getScreenWidth(context) >= 1200 && currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*2.5),(int)Math.round(d.getIntrinsicHeight()*2.5));
									} else {
										d.setBounds(0, 0, d.getIntrinsicWidth(),d.getIntrinsicHeight());
									}
								} else {
									if(Utils.getScreenWidth(context) <=320 ) {
										Log.i(TAG, "SIZE 1 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*1.5),(int)Math.round(d.getIntrinsicHeight()*1.5));
									} else if(Utils.getScreenWidth(context) <= 540 && Utils.getScreenWidth(context) > 320)  {
										Log.i(TAG, "SIZE 2 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*2.5),(int)Math.round(d.getIntrinsicHeight()*2.5));
									} else if(Utils.getScreenWidth(context) > 540 && Utils.getScreenWidth(context) <= 720) {
										Log.i(TAG, "SIZE 3 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*1.3),(int)Math.round(d.getIntrinsicHeight()*1.3));
									}
									else if(Utils.getScreenWidth(context) > 1200 && Utils.getScreenWidth(context) < 1440) {
										Log.i(TAG, "SIZE 41 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*5.8),(int)Math.round(d.getIntrinsicHeight()*5.8));
									}
									else if(Utils.getScreenWidth(context) >= 1440) {
										Log.i(TAG, "SIZE 41 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*7.8),(int)Math.round(d.getIntrinsicHeight()*7.8));
									}									
									else if(Utils.getScreenWidth(context) > 900 && Utils.getScreenWidth(context) <= 1200) {									
										Log.i(TAG, "SIZE 5 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*4.8),(int)Math.round(d.getIntrinsicHeight()*4.8));
									}
									else if(Utils.getScreenWidth(context) >= 720 && Utils.getScreenWidth(context) <= 900) {									
										Log.i(TAG, "SIZE 6 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*2.4),(int)Math.round(d.getIntrinsicHeight()*2.4));
									}
									else {										
										Log.i(TAG, "SIZE 7 "+Utils.getScreenWidth(context));
										d.setBounds(0, 0, (int)Math.round(d.getIntrinsicWidth()*3.2),(int)Math.round(d.getIntrinsicHeight()*3.2));
									}
								}
								title.setCompoundDrawables(null, d, null, null);
							}

						}

					}, context);
		}

		return gridView;
	}
	
	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		int result = 0;
		for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
			if(cc.isNotificationGroup()) {
				CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
				if (ccl != null) {
					for (CategoryContent content : ccl.getCategoryContent()) {
						for (ContentHeader contentHeader : content.getHeaders()) {
							if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
								result++;
							}
						}
					}
				}
			}
		}
		return result;
	}

}
