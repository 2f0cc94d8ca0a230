/*
 * Lists received notifications from NotificationManager. Each row shows a relative age such as
 * "Received 3 days ago.", built from the date text stored as the notification title, plus the
 * summary text and an unread marker. Clicking a row first records it as read through the manager.
 * It then either opens FragmentTabsPager for list content or asks the tools activity to show the
 * entry. The notifications are cached at construction and refetched only by update(); removeItem
 * deletes by id in the manager and from the cache, and adding is disabled.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.FragmentTabsPager;
import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotificationsListFragmentAdapter extends BaseToolsFragmentAdapter {

    /**
     * Parses titles with English day and month names whatever the device locale is. A title in any
     * other form throws ParseException inside convertToDays.
     */
    private static final SimpleDateFormat ReceivedDATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.ENGLISH);
    /**
     * Snapshot filled during construction and replaced only by update().
     */
    private ArrayList<Notification> notifications = getNotificationManager().getAllNotifications();
    private ApplicationConfiguration ac;

    public NotificationManager getNotificationManager() {
        return NotificationManager.getInstance();
    }

    public NotificationsListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
        super(toolsActivity);
        ac = toolsActivity.getApplicationConfiguration();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_notification_item, position, convertView, parent);
        Notification item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);

        // Title TextColor
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        // Title typeface
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            // A configured primary font is applied in bold here. Without one, the layout's
            // typeface is left unchanged.
            title.setTypeface(tf, Typeface.BOLD);
        }
        // Title text size
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }
        // convert to days.
        title.setText(convertToDays(item.getTitle()));

        TextView summary = (TextView) v.findViewById(R.id.summary);

        // Description TextColor
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        // Description typeface
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        // Description text size
        if (ac.getTableCellSecondaryFontPoints() != 0) {
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        }
        // setting description
        summary.setText(item.getSummary());

        ImageView newItem = (ImageView) v.findViewById(R.id.newItem);
        // The marker is set both ways on every row, so it follows the read flag of the cached item
        // at this position.
        if (item.isRead()) {
            newItem.setVisibility(View.GONE);
        } else {
            newItem.setVisibility(View.VISIBLE);
        }

        return v;
    }


    /**
     * Turns a date string into an age phrase by the whole days elapsed until now. For example, 5
     * days reaches the final branch, "Received 5 days ago.". 20 days gives 20 / 7 = 2, "Received 2
     * weeks ago.". 100 days gives 100 / 30 = 3, "Received 3 months ago.". 1000 days gives 1000 /
     * 365 = 2, "Received 2 years ago.".
     */
    public String convertToDays(String title) {
        // Default kept when parsing fails, which yields "Received 1 day ago.".
        long diffDays = 1;
        try {
            Date receivedDate = ReceivedDATE.parse(title);
            Date currentDate = new Date();

            long diffInMilliSec = currentDate.getTime() - receivedDate.getTime();
            // The divisor is 86,400,000 ms, which fits in an int. Long division truncates, so 47
            // hours counts as 1 day. A received date in the future makes the difference negative,
            // and that falls into the today branch.
            diffDays = diffInMilliSec / (24 * 60 * 60 * 1000);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        String s;
        if (diffDays < 1) {
            // today.
            s = "Received today.";

        } else if (diffDays < 2) {
            // 1 day.
            s = "Received 1 day ago.";

        } else if (diffDays > 7 && diffDays < 14) {
            // 1 week
            s = "Received 1 week ago.";

        } else if (diffDays > 14 && diffDays < 30) {
            // weeks
            int numberOfWeeks = (int) diffDays / 7;
            s = "Received " + numberOfWeeks + " weeks ago.";

        } else if (diffDays > 30 && diffDays < 60) {
            // 1 month
            s = "Received 1 month ago.";

        } else if (diffDays > 60 && diffDays < 365) {
            // months
            int numberOfMonths = (int) diffDays / 30;
            s = "Received " + numberOfMonths + " months ago.";

        } else if (diffDays > 365 && diffDays < 730) {
            // 1 year
            s = "Received 1 year ago.";

        } else if (diffDays > 730) {
            // years
            int numberOfYears = (int) diffDays / 365;
            s = "Received " + numberOfYears + " years ago.";

        } else {
            // days.
            s = "Received " + diffDays + " days ago.";
        }
        return s;
    }


    /**
     * Does nothing, matching isAddingPossible() returning false.
     */
    @Override
    public void addNew() {

    }

    @Override
    public boolean isAddingPossible() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Notification notification = getItem(position);
        // The notification is marked read by id in the manager before either navigation path runs.
        getNotificationManager().updateReadMessage(notification.getId());

        if (notification.isContentList()) {
            // A list opens as its push does: the pager shows it in place of its first list.
            getToolsActivity().startActivity(new Intent(getToolsActivity(), FragmentTabsPager.class).putExtra("category_push", notification.getId()));
        } else {
            // Any notification that is not list content opens as a single entry by its id.
            getToolsActivity().showEntry(false, notification.getId());
        }
    }

    @Override
    public void update() {
        // Refetches all notifications from the manager, then notifies the view so rows and count
        // are redrawn.
        notifications = getNotificationManager().getAllNotifications();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        Notification notification = getItem(entryPos);
        getNotificationManager().removeNotification(notification.getId());
        // Deletes by id in the manager, then removes the same object from the cache so the count
        // drops without a refetch.
        notifications.remove(notification);
    }

    @Override
    public String getSelectedEntryName() {
        // Returns the stored title of the first checked row, which is the raw date text and not
        // the age phrase shown on screen. At least one row must be checked.
        return getItem(getCheckedItems().get(0)).getTitle();
    }

}
