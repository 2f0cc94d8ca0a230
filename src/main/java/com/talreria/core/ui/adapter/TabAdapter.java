package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;
import java.util.Date;

public class TabAdapter extends ArrayAdapter<CharSequence> {
	private static String TAG = "TabAdapter";
	private Activity activity;
	private ArrayList<CharSequence> entries;
	private ArrayList<TabConfiguration> tabs;
	private int bgcolor;
	private ApplicationConfiguration ac;

	public TabAdapter(Activity activity, int textViewResourceId ,ArrayList<TabConfiguration> tabs,ArrayList<CharSequence> entries ,ApplicationConfiguration applicationConfiguration) {
		super(activity, textViewResourceId, entries);
		this.entries = entries;
		this.activity = activity;
		this.tabs = tabs;
		bgcolor = Utils.getColorValue(applicationConfiguration.getNavBarTint(this.activity.getApplicationContext()));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		final ViewHolder holder;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sherlock_spinner_item_new, null);
			holder = new ViewHolder();
			holder.item1 = (TextView) v.findViewById(android.R.id.text1);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		CharSequence tabTitle = entries.get(position);
		TabConfiguration tabConfiguration = tabs.get(position);
		
		
		final int imageSize = Utils.fromDipToPixels( activity, 36);
		if (tabTitle != null) {
			holder.item1.setText("");
			Utils.setDrawable( tabConfiguration.getIconHighlight() ,imageSize,imageSize,  new Utils.Action() {

				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							fastAction(d);
						}
					});

				}

				@Override
				public void fastAction(Drawable d) {
					if (d != null) {
						d.setBounds(0, 0, imageSize, imageSize);
						holder.item1.setCompoundDrawables(d, null, null, null);
					}
					
				}

			});
		}

		return v;
	}

	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sherlock_spinner_dropdown_item_new, null);
			holder = new ViewHolder();
			holder.item2 = (TextView) v.findViewById(android.R.id.text1);
			v.setTag(holder);
		}
		else {
			holder = (ViewHolder) v.getTag();
		}
		
		CharSequence tabTitle = entries.get(position);
		TabConfiguration tabConfiguration = tabs.get(position);
		
		final int imageSize = Utils.fromDipToPixels( activity, 40);
		if (tabTitle != null) {
			holder.item2.setText(tabTitle);
			if (!activity.getApplicationContext().getResources()
					.getString(R.string.header_text_color).isEmpty()) {
				holder.item2.setTextColor(Utils.getColorValue(activity
						.getApplicationContext().getResources()
						.getString(R.string.header_text_color)));
			}
			holder.item2.setCompoundDrawablePadding(Utils.fromDipToPixels(
					activity, 7));
			
			TextView badge = (TextView)v.findViewById(R.id.badge);
			
			int count = getNotificationCount(tabConfiguration);
			if (count == 0) {
				badge.setVisibility(View.GONE);
			} else {
				badge.setVisibility(View.VISIBLE);
				badge.setText("" + count);
			}

			Utils.setDrawable( tabConfiguration.getIconHighlight() ,imageSize,imageSize,  new Utils.Action() {

				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();

					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							fastAction(d);
						}
					});
					
				}

				@Override
				public void fastAction(Drawable d) {
					if (d != null) {
						d.setBounds(0, 0, imageSize, imageSize);
						holder.item2.setCompoundDrawables(d, null, null, null);
					}
					
				}

			});
		}
		v.setBackgroundColor(bgcolor);
		return v;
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
	
	static public class ViewHolder
	{
		public TextView item1;
		public TextView item2;
	}
}
