package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.ContentHeader;

import java.util.ArrayList;

/**
 * Shows the content headers of each group as a grid of cells (image above title) instead of one
 * row per header. Each child row of a group holds as many cells as fit the screen width. The list
 * itself is disabled for grids, so each cell reports its own click to the listener.
 */
public class CategoriesContentListGridAdapter extends CategoriesContentListAdapter {

	/**
	 * Receives the header of a tapped cell.
	 */
	public interface ContentHeaderClickListener {
		void onContentHeaderClick(ContentHeader contentHeader);
	}

	/**
	 * Width of a grid cell, and of a cell whose header has no image width.
	 */
	protected static final int CELL_WIDTH_DIP = 100;

	protected ContentHeaderClickListener contentHeaderClickListener;

	public CategoriesContentListGridAdapter(Activity activity, ContentHeaderClickListener contentHeaderClickListener, ApplicationConfiguration ac,
			CategoryConfiguration cc) {
		super(activity, ac, cc);
		this.contentHeaderClickListener = contentHeaderClickListener;
	}

	/**
	 * Cells per row: as many CELL_WIDTH_DIP cells as the screen width holds, at least one.
	 */
	protected int getColumnCount() {
		// Integer division rounds down, and max keeps a screen narrower than one cell at one
		// column so getChildrenCount never divides by zero. At 2x density a 100 dip cell is 200
		// px, so 720 px gives 3 columns.
		return Math.max(1, width / Utils.fromDipToPixels(activity, CELL_WIDTH_DIP));
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int columns = getColumnCount();
		// Rows needed for all headers: 7 headers in 3 columns give 3 rows.
		return (super.getChildrenCount(groupPosition) + columns - 1) / columns;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LinearLayout row;
		if (convertView != null) {
			row = (LinearLayout) convertView;
			// A recycled row is emptied first, since every call adds a full set of cells and the
			// old ones would otherwise stay in front of them.
			row.removeAllViews();
		} else {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
		}
		int columns = getColumnCount();
		ArrayList<ContentHeader> headers = getGroup(groupPosition).getHeaders();
		for (int column = 0; column < columns; column++) {
			// This is the header's index within the group: with 3 columns, child row 2 starts at
			// header 6.
			int index = childPosition * columns + column;
			View cell;
			if (index < headers.size()) {
				// The share of the width is passed on so that an image with no size of its own
				// becomes a square as wide as its cell.
				cell = getCellView(headers.get(index), row, width / columns);
			} else {
				// Empty places keep the cells of a short last row at the same width.
				cell = new View(activity);
			}
			// Zero width with weight 1 splits the row evenly across every column, fillers
			// included.
			row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		return row;
	}

	/**
	 * A cell showing the header's image and title in the table cell colors and fonts; a tap on it
	 * is passed to the listener.
	 */
	protected View getCellView(final ContentHeader header, ViewGroup parent, int cellWidth) {
		View cell = inflater.inflate(R.layout.category_grid_item, parent, false);

		// Without a category configuration, opacity 0.0 is passed to getColorValue.
		double opacity = (categoryConfiguration == null) ? 0.0 : categoryConfiguration.getTableCellOpacity();
		if (header.getTableCellColor() != null && header.getTableCellColor().length() > 0) {
			cell.setBackgroundColor(Utils.getColorValue(header.getTableCellColor(), opacity));
		} else {
			cell.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor(), opacity));
		}

		TextView title = (TextView) cell.findViewById(R.id.title);
		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(activity, ac.getTableCellPrimaryFontName());
		if (tf != null) {
			title.setTypeface(tf);
		}
		// A size of 0 keeps the text size from the layout.
		if (ac.getTableCellPrimaryFontPoints() != 0) {
			title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
		}
		title.setText(header.getTitle());

		final ImageView image = (ImageView) cell.findViewById(R.id.categoryImage);
		String imageValue = header.getImage();
		if (imageValue != null && imageValue.length() > 0) {
			image.setVisibility(View.VISIBLE);
			// The empty drawable is shown until setDrawable delivers the image.
			image.setImageResource(R.drawable.empty);
			int imageWidth = header.getImageWidth() > 0 ? Utils.fromDipToPixels(activity, header.getImageWidth()) : cellWidth;
			int imageHeight = header.getImageHeight() > 0 ? Utils.fromDipToPixels(activity, header.getImageHeight()) : cellWidth;
			// Only the height is fixed here; the view always spans the cell, and imageWidth only
			// goes to setDrawable.
			image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight));
			Utils.setDrawable(imagesCache, imageValue, imageWidth, imageHeight, new Utils.Action() {

				@Override
				public void fastAction(Drawable d) {
					image.setImageDrawable(d);
				}

				@Override
				public void action(final Drawable d) {
					// action may run off the main thread, so the drawable is handed to the UI
					// thread; fastAction sets it on the view directly.
					Utils.disableThreadPolicy();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							fastAction(d);
						}
					});
				}
			});
		} else {
			image.setVisibility(View.GONE);
		}

		cell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener must be set by the time a cell is tapped; a null listener makes the
				// tap throw.
				contentHeaderClickListener.onContentHeaderClick(header);
			}
		});
		return cell;
	}

	/**
	 * Rows only hold the cells, which take the taps themselves.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
