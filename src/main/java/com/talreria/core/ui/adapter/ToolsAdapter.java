package com.talreria.core.ui.adapter;

import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * The list adapter of a briefcase tool screen (ToolsFragmentActivity). It is set on the list and
 * is also its item click listener; the action bar buttons call the other methods.
 */
public interface ToolsAdapter extends ListAdapter, AdapterView.OnItemClickListener {

    /**
     * Reloads the entries, when the screen is shown again.
     */
    void update();

    /**
     * Whether the screen shows an "add" button.
     */
    boolean isAddingPossible();

    /**
     * Starts adding a new entry.
     */
    void addNew();

    /**
     * Checks, or on the next call unchecks, all entries.
     */
    void selectAll();

    /**
     * How many entries are checked; the removal question differs for exactly one.
     */
    int getSelectedCount();

    /**
     * The name of the selected entry, for the removal question when one entry is selected.
     */
    String getSelectedEntryName();

    /**
     * Removes every checked entry.
     */
    void removeSelectedEntries();
}
