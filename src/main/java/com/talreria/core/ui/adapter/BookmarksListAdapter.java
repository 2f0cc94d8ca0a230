/*
 * Lists every bookmark from the bookmark manager as a checkable row, with a title and summary
 * styled from the application configuration, and uses the selection handling of BaseToolsAdapter.
 * A tap on a row clears the selection and asks the tools activity to show that bookmark.
 * removeSelectedEntries in the base class deletes the checked rows by calling removeItem once for
 * each checked position, highest first.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.ArrayList;

public class BookmarksListAdapter extends BaseToolsAdapter {

    /**
     * ArrayList of all bookmarks
     */
	private ArrayList<Bookmark> bookmarks;
    /**
     * The Application configuration for specific colors and fonts
     */
    private ApplicationConfiguration ac;
    
    /**
     * Get the bookmark manager instance
     * @return The Bookmark manager singleton
     */
    public BookmarkManager getBookmarkManager() {
        return BookmarkManager.getInstance();
    }
    
	/**
	 * Constructor to set the fields
	 * 
	 * @param toolsActivity
	 *            The activity this adapter is associated with
	 */
	public BookmarksListAdapter(ToolsFragmentActivity toolsActivity) {
	    super(toolsActivity);
		bookmarks = getBookmarkManager().getAllBookmarks();
        ac = toolsActivity.getApplicationConfiguration();
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Bookmark getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so after a removal the rows below it get new ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates tools_item or reuses convertView, tags the row's checkbox with
		// this position and checks it if the position is in the checked list, so only the text is
		// filled in here.
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

        Bookmark item = getItem(position);
        
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        // A null typeface or a size of zero points keeps the font or size the row already has.
        if (tf != null) {
            title.setTypeface(tf);
        }
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }
        
        title.setText(item.getTitle());

        TextView summary = (TextView) v.findViewById(R.id.summary);
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));

        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0) {
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        }

		summary.setText(item.getSummary());

		return v;
	}

    /*
     * Adding is not possible, so this does nothing
     */
    public void addNew() {

    }

    /*
     * Adding is not possible
     */
    public boolean isAddingPossible() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The base call clears every checked position and unchecks the visible boxes before the
        // entry is shown.
        super.onItemClick(parent, v, position, id);
        Bookmark bookmark = getItem(position);
        getToolsActivity().showEntry(false, bookmark.getId());
    }

    public void update() {
        bookmarks = getBookmarkManager().getAllBookmarks();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer position) {
        Bookmark bookmark = getItem(position);
        // The bookmark is removed from the manager, then from this list as an object. The caller
        // goes in descending order so that the remaining positions stay valid: checked [1, 3]
        // removes 3 and then 1, whereas removing 1 first would move the old 3 to position 2.
        getBookmarkManager().removeBookmark(bookmark.getId());
        bookmarks.remove(bookmark);
    }

    @Override
    public String getSelectedEntryName() {
        // There must be at least one checked position, or get(0) throws. The title comes from the
        // first entry of the checked list, which is the earliest box clicked, or position 0 after
        // selectAll.
        return getItem(getCheckedItems().get(0)).getTitle();
    }
}
