/*
 * Builds one tab-bar cell per tab in the application configuration, showing its title, its icon
 * and a badge with the number of unviewed, unexpired notification headers in that tab. getView
 * sizes a newly inflated cell from itemWidth, fills it through a cached ViewHolder, and draws the
 * tab at itemPosition with its highlight colour and icon. The activity is held in a static field
 * that each constructor overwrites for all instances. The badge count is read again from the
 * resource manager on every getView call.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;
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

public class CarouselAdapter implements ListAdapter {

    private static SherlockBaseAppActivity mActivity;

    private static String TAG = "CarouselAdapter";

    private int itemPosition = 0;
    private int itemWidth = 0;

    ApplicationConfiguration applicationConfiguration;

    public CarouselAdapter(SherlockBaseAppActivity activity, int itemPosition,
            ApplicationConfiguration applicationConfiguration, int itemWidth) {
        mActivity = activity;
        this.itemPosition = itemPosition;
        this.applicationConfiguration = applicationConfiguration;
        this.itemWidth = itemWidth;

    }

    /**
     * Observers are ignored, so a view bound to this adapter is never told of changes by it.
     */
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    public int getCount() {
        return applicationConfiguration.getTabs().size();
    }

    /**
     * No item objects or distinct ids are exposed; cells are known only by position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        ArrayList<TabConfiguration> tabs = applicationConfiguration.getTabs();
        TabConfiguration tabConfiguration = tabs.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.carousal_section, null);
            mHolder = new ViewHolder();

            mHolder.layout = (RelativeLayout) convertView.findViewById(R.id.myView);
            // Items share the total width, but never get narrower than a quarter of it
            int width = itemWidth / getCount();
            Log.d(TAG, "width " + width);
            if (width < itemWidth / 4) {
                mHolder.layout.getLayoutParams().width = itemWidth / 4;
            } else {
                mHolder.layout.getLayoutParams().width = width;
            }
            mHolder.badgeView = (TextView) convertView.findViewById(R.id.badge);
            mHolder.text = (TextView) convertView.findViewById(R.id.text);
            mHolder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.text.setText(tabConfiguration.getTitle());
        // The size is taken from the configured points without a zero check.
        mHolder.text.setTextSize((float) applicationConfiguration.getSectionTabBarFontPoints());
        mHolder.text.setTypeface(Utils.getTypeface(mActivity,
                applicationConfiguration.getSectionTabBarFontName(mActivity.getApplicationContext())));

        // Only the tab at itemPosition gets the highlight colour and icon. Color.parseColor throws
        // IllegalArgumentException on a colour string it cannot parse. An empty icon name leaves
        // the image view as it was, which for a reused cell can be another tab's icon.
        if (position == itemPosition) {
            mHolder.text.setTextColor(Color.parseColor(tabConfiguration.getTitleHighlightColor()));
            if (!Utils.isEmpty(tabConfiguration.getIconHighlight())) {
                Utils.setDrawable(mActivity, mHolder.image, tabConfiguration.getIconHighlight(),
                        Utils.fromDipToPixels(mActivity, 128), Utils.fromDipToPixels(mActivity, 128));
            }
        } else {
            mHolder.text.setTextColor(Color.parseColor(tabConfiguration.getTitleColor()));
            if (!Utils.isEmpty(tabConfiguration.getIcon())) {
                Utils.setDrawable(mActivity, mHolder.image, tabConfiguration.getIcon(),
                        Utils.fromDipToPixels(mActivity, 128), Utils.fromDipToPixels(mActivity, 128));
            }
        }

        int count = 0;
        // Any exception while counting, such as a header whose expiration date is null, is logged
        // and leaves the count at 0, which hides the badge.
        try {
            count = getNotificationCount(tabs.get(position));
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
        }

        Log.d(TAG, "notif count " + count);
        if (count == 0) {
            mHolder.badgeView.setVisibility(View.GONE);
        } else {
            mHolder.badgeView.setVisibility(View.VISIBLE);
            mHolder.badgeView.setText("" + count);
        }

        return convertView;
    }

    public int getItemViewType(int position) {

        return 0;
    }

    public int getViewTypeCount() {

        return 0;
    }

    public boolean isEmpty() {

        return false;
    }

    /**
     * Counts the unviewed, unexpired headers in the notification groups of a tab
     */
    private static int getNotificationCount(TabConfiguration tabConfiguration) {
        // Only categories flagged as notification groups are read, and a null content list is
        // skipped. A header counts when it is not viewed and its expiration date is now or later,
        // so a header expiring at this exact moment still counts; a new Date is taken for each
        // header.
        int result = 0;

        for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
            if (cc.isNotificationGroup()) {
                Log.d(TAG, "title " + cc.getTitle());
                CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(
                        cc.getKey());
                if (ccl != null) {
                    for (CategoryContent content : ccl.getCategoryContent()) {
                        for (ContentHeader contentHeader : content.getHeaders()) {
                            if ((!contentHeader.isViewed())
                                    && (contentHeader.getExpirationDate().compareTo(new Date()) >= 0)) {
                                result++;
                            }

                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Every cell reports itself as disabled, so an AdapterView does not treat any cell as a
     * clickable or selectable item.
     */
    public boolean areAllItemsEnabled() {

        return false;
    }

    public boolean isEnabled(int position) {

        return false;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;

    }

    /**
     * Holds the cell's child views in the convertView tag, so a reused cell is refilled without
     * new findViewById lookups.
     */
    private class ViewHolder {
        private ImageView image;
        private TextView text;
        private RelativeLayout layout;
        TextView badgeView;
    }

}
