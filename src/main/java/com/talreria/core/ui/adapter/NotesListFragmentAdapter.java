/*
 * Backs the tools screen's list of notes. It caches the notes fetched from NotesManager and draws
 * each one as a row with the title and a last-edited summary, styled from the
 * ApplicationConfiguration. It opens EditNotesActivity when a row is clicked or a new note is
 * requested. The cache is filled once when the adapter is built and is refetched only by update().
 * removeItem deletes through the manager and also drops the entry from the cache, so getCount and
 * getItem stay in step with the store.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditNotesActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class NotesListFragmentAdapter extends BaseToolsFragmentAdapter {

    /**
     * Filled during construction, after the superclass constructor has returned. getCount, getItem
     * and removeItem all read this snapshot until update() replaces it.
     */
    private List<Note> notes = getNotesManager().getAllNotes();
    /**
     * Style source for every row, read from the activity once in the constructor.
     */
    private ApplicationConfiguration ac;

    public NotesManager getNotesManager() {
        return NotesManager.getInstance();
    }

    public NotesListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
        super(toolsActivity);
        ac = toolsActivity.getApplicationConfiguration();
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Note getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so a note's id shifts when an earlier note is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row comes from the base adapter for the tools_item layout. Every property below is
        // set on each call, so no styling or text from an earlier position is left on a reused
        // row.
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

        Note item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView summary = (TextView) v.findViewById(R.id.summary);
        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);

        // Title TextColor
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        // Title typeface
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            title.setTypeface(tf);
        }
        // Title text size
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }
        // setting title
        title.setText(item.getTitle());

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
        summary.setText(getToolsActivity().getString(
                R.string.noteEditedSummary,
                Utils.DATE_TIME_FORMAT.format(item.getLastModified())));

        // Both views are forced visible on every row instead of relying on the tools_item layout's
        // default.
        summary.setVisibility(View.VISIBLE);
        selectionCheckbox.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void addNew() {
        // A fresh Note goes through the same editor path as a clicked one.
        editNote(new Note());
    }

    @Override
    public boolean isAddingPossible() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Note note = getItem(position);
        editNote(note);
    }

    public void editNote(Note note) {
        Intent editIntent = new Intent(getToolsActivity(), EditNotesActivity.class);
        // The note is stored under the "note" extra key.
        editIntent.putExtra("note", note);
        getToolsActivity().startActivity(editIntent);
    }

    @Override
    public void update() {
        // Refetches the whole list from the manager rather than patching the cache, then notifies
        // the list view so it redraws with the new count.
        notes = getNotesManager().getAllNotes();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        Note note = getItem(entryPos);
        getNotesManager().removeNote(note);
        // The cached list is edited too, so the removed note drops out of getCount without a
        // refetch. No change notification is sent from here.
        notes.remove(note);
    }

    @Override
    public String getSelectedEntryName() {
        // Expects at least one checked row. When several are checked, only the title at the first
        // checked position is returned.
        return getItem(getCheckedItems().get(0)).getTitle();
    }

}
