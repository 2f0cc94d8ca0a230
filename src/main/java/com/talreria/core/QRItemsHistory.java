/*
 * Builds the history screen from the application configuration. The list gets a
 * QRItemsHistoryListAdapter and the configured cell color. An empty-state label is styled with the
 * primary table text color, font and size. A tapped row's QRItem goes to ViewQRItem together with
 * a flag marking it as opened from history. onCreate skips initUI when no configuration is
 * available yet.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.tools.Log;
import com.talreria.core.ui.adapter.QRItemsHistoryListAdapter;

/*
 * Lists previously scanned QR items and opens the selected one.
 */
public class QRItemsHistory extends SherlockBaseAppActivity implements AdapterView.OnItemClickListener {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.qr_items_history);

		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null)
			initUI(applicationConfiguration);
	}

	@Override
	public void initUI(ApplicationConfiguration ac) {
		try {
			initBaseUI(ac);

			ListView lv = (ListView) findViewById(R.id.contentListView);
			TextView emptyView = (TextView) findViewById(R.id.empty);

            emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

            Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
            if (tf != null) {
                emptyView.setTypeface(tf);
            }
            // A size of 0.0 means none is configured, so the label keeps the layout's own size.
            if (ac.getTableCellPrimaryFontPoints() != 0.0) {
                emptyView.setTextSize((float)ac.getTableCellPrimaryFontPoints());
            }
			// The list shows this label in its place whenever the adapter has no rows.
			lv.setEmptyView(emptyView);
			QRItemsHistoryListAdapter mAdapter = new QRItemsHistoryListAdapter(this, ac);
			lv.setAdapter(mAdapter);
			/***
			 * match the list cache hint to the cell background
			 */
			int bgColor = Utils.getColorValue(ac.getTableCellColor());
			// A cache hint equal to the background keeps rows from showing a different color while
			// the list scrolls.
			lv.setCacheColorHint(bgColor);
			lv.setBackgroundColor(bgColor);
			lv.setOnItemClickListener(this);
            emptyView.setBackgroundColor(bgColor);
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter is read back from the list because initUI holds it only in a local variable.
        QRItemsHistoryListAdapter adapter = (QRItemsHistoryListAdapter) ((ListView) findViewById(R.id.contentListView)).getAdapter();
        QRItem item = adapter.getItem(position);

        Intent viewQRItemIntent = new Intent(this, ViewQRItem.class);
        viewQRItemIntent.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
        viewQRItemIntent.putExtra(ViewQRItem.FROM_HISTORY_PARAM_NAME, Boolean.TRUE);
        this.startActivity(viewQRItemIntent);
    }
}
