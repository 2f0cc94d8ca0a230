package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.ContentHeader;

/**
 * Shows the content headers of each group as one horizontally scrolling row of cells, the same
 * cells as the grid adapter. A tapped cell's header goes to the listener.
 */
public class CategoriesContentHorizontalListAdapter extends CategoriesContentListGridAdapter {

	/**
	 * Receives the header of a tapped cell.
	 */
	public interface HorizontalContentHeaderClick {
		void onHorizontalContentHeaderClick(ContentHeader contentHeader);
	}

	public CategoriesContentHorizontalListAdapter(Activity activity, final HorizontalContentHeaderClick horizontalContentHeaderClick,
			ApplicationConfiguration ac, CategoryConfiguration cc) {
		// Adapts the grid's click listener to the horizontal listener.
		super(activity, new ContentHeaderClickListener() {

			@Override
			public void onContentHeaderClick(ContentHeader contentHeader) {
				horizontalContentHeaderClick.onHorizontalContentHeaderClick(contentHeader);
			}
		}, ac, cc);
	}

	/**
	 * A group with headers has a single child: the row of all its cells.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// An empty group gets no child row at all.
		return getGroup(groupPosition).getHeaders().size() > 0 ? 1 : 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		HorizontalScrollView scroll;
		LinearLayout row;
		// A recycled view keeps its scroll view and row. The row is emptied so cells from another
		// group do not remain.
		if (convertView != null) {
			scroll = (HorizontalScrollView) convertView;
			row = (LinearLayout) scroll.getChildAt(0);
			row.removeAllViews();
		} else {
			scroll = new HorizontalScrollView(activity);
			scroll.setHorizontalScrollBarEnabled(false);
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			scroll.addView(row);
		}
		// Each cell is as wide as a grid cell, and its image fits inside it as in the grid.
		int cellWidth = width / getColumnCount();
		for (ContentHeader header : getGroup(groupPosition).getHeaders()) {
			// Each cell has a fixed width, and its height follows its content.
			row.addView(getCellView(header, row, cellWidth), new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return scroll;
	}
}
