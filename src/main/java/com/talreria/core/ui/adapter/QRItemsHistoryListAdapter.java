/*
 * Adapter over the QR items that QRManager holds. It inflates its own qr_history_item rows and
 * styles them from the ApplicationConfiguration passed in. Each row shows the item's content as
 * the title and its creation time as the summary. The items are read once in the constructor.
 * clear() empties both the adapter's list and the manager's store.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;

import java.util.ArrayList;

/**
 * This class is used for displaying the QR history list.
 * It extends the BaseAdapter abstract class.
 */

public class QRItemsHistoryListAdapter extends BaseAdapter {

	/**
	 * Snapshot taken from QRManager when the adapter is built; clear() is the only method here
	 * that changes it.
	 */
	private ArrayList<QRItem> items;
	private Context context;
	/**
	 * Obtained once from the context's layout inflater service and used for every new row.
	 */
	private LayoutInflater inflater;
	private ApplicationConfiguration ac;
	
	public QRItemsHistoryListAdapter(Context ctx,
			ApplicationConfiguration ac){
		this.context = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = QRManager.getInstance().getAllQRItems();
		this.ac = ac;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public QRItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A recycled row is reused as it is. All text and styling are set again below, so nothing
		// from its previous item remains.
		if (convertView != null) {
			v = convertView;
		} else {
			// attachToRoot is false so the list view adds the row itself, while parent still
			// supplies its layout params.
			v = inflater.inflate(R.layout.qr_history_item, parent, false);
		}
		QRItem item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);

        // Title TextColor
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        // Title typeface
        Typeface tf = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());
        if (tf != null) {
        	title.setTypeface(tf);
        }
        // Title text size
        if (ac.getTableCellPrimaryFontPoints() != 0) {
        	// Only a nonzero configured size overrides the layout's text size.
        	title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }
		title.setText(item.getContent());

		TextView summary = (TextView) v.findViewById(R.id.summary);

        // Description TextColor
		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        // Description typeface
        Typeface stf = Utils.getTypeface(context, ac.getTableCellSecondaryFontName());
        if (stf != null) {
        	summary.setTypeface(stf);
        }
        // Description text size
        if (ac.getTableCellSecondaryFontPoints() != 0) {
        	summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        }
        // setting description
        summary.setText(Utils.DATE_TIME_FORMAT.format(item.getCreated()));
		
		return v;
	}
	
	public void clear(){
		// The local list is emptied and the view notified first; the manager then drops its stored
		// items.
		items.clear();
		notifyDataSetChanged();
		QRManager.getInstance().clearQRItems();
	}

}
