package com.talreria.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Base class for ToolsAdapters which implements common methods for them
 * 
 */
public abstract class BaseToolsAdapter extends BaseAdapter implements ToolsAdapter, View.OnClickListener {
    /**
     * contains ToolsFragmentActivity from where this adapter was created
     */
    private ToolsFragmentActivity toolsActivity;
    /**
     * Parent view to inflate items in its context
     */
    private ViewGroup parent;
    /**
     * List of positions of all the items which are currently selected (via
     * check box)
     */
    private List<Integer> checkedItems;
    /**
     * Contains the state of the selectAll function. If it has been pressed to
     * select all items, this will be true
     */
    private boolean isSelectAllChecked = false;
    private LayoutInflater inflater;
    
    private Context context;

    /**
     * Constructor.
     * 
     * @param toolsActivity
     *            The Activity which displays the list
     */
    public BaseToolsAdapter(ToolsFragmentActivity toolsActivity) {
        this.toolsActivity = toolsActivity;
        this.inflater = (LayoutInflater) toolsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedItems = new ArrayList<Integer>();
        this.context = toolsActivity;
    }

    /**
     * @return the toolsActivity
     */
    public ToolsFragmentActivity getToolsActivity() {
        return toolsActivity;
    }

    /**
     * @return the checkedItems
     */
    public List<Integer> getCheckedItems() {
        return checkedItems;
    }
    
    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    public abstract void removeItem(Integer position);

    /**
     * View is generated depending on the layout file specified. A selection
     * checkbox is added this way
     * 
     * @param layoutFileID
     *            File defining layout
     * @param position
     *            Position of item in list
     */
    public View getView(int layoutFileID, int position, View convertView, ViewGroup parent) {
    	// Remembers the most recent list view so selectAll can reach the item rows currently on
    	// screen.
    	this.parent = parent;
    	View v;
        if (convertView != null) {
            v = convertView;
        } else {
            v = inflater.inflate(layoutFileID, parent, false);
            // The click listener is attached only when a row is first inflated, so a recycled row
            // keeps the listener it already has.
            v.findViewById(R.id.check).setOnClickListener(this);
        }
        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
        // A recycled checkbox may have belonged to another row, so its position tag and checked
        // state are reset on every call.
        selectionCheckbox.setTag(position);
        // The checked state comes from checkedItems rather than the view, so selection survives
        // scrolling and row recycling.
        selectionCheckbox.setChecked(checkedItems.contains(position));
        return v;
    }

    /**
     * Deselects all entries
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Clears the selection list first; checkboxes of rows that are off screen are redrawn
        // unchecked by getView later.
        checkedItems.clear();
        for (int i = 0; i < parent.getChildCount(); i++) {
            CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
            if (cb != null) {
                cb.setChecked(false);
            }
        }
    }

    /**
     * Adds or removes the clicked position in the list of checked items
     */
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked()) {
            // The tag is the position set in getView, so it always refers to the row this checkbox
            // is currently showing.
            checkedItems.add((Integer) cb.getTag());
        } else {
            // Passes the tag as an Object, so remove(Object) drops the matching position; an int
            // here would remove by index instead.
            checkedItems.remove(cb.getTag());
        }
    }

    /**
     * Removes all selected entries after user pressed the appropriate button
     */
    public void removeSelectedEntries() {
        // Sort list in reverse order to be able to remove from the bottom up
        Collections.sort(checkedItems, Collections.reverseOrder());
        // Positions are removed highest first so that each removal cannot shift the index of a
        // position still waiting in the list.
        for (Integer entryPos : checkedItems) {
            removeItem(entryPos);
        }
        // Cleared after the loop, because the stored positions no longer match the items once
        // removal has happened.
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return checkedItems.size();
    }

    /**
     * Selects all items in listView
     */
    public void selectAll() {
        // Does nothing until getView has run at least once and set parent.
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
                // This only toggles the visible checkboxes; setChecked does not call onClick, so
                // checkedItems is set below, for every row.
                if (isSelectAllChecked) {
                    cb.setChecked(false);
                } else {
                    cb.setChecked(true);
                }
            }
            checkedItems.clear();
            for (int i = 0; !isSelectAllChecked && i < getCount(); i++) {
                checkedItems.add(i);
            }
            // The flag flips even when the list has no rows, so every call switches between
            // selecting and clearing.
            if (isSelectAllChecked) {
                isSelectAllChecked = false;
            } else {
                isSelectAllChecked = true;
            }
        }
    }

}
