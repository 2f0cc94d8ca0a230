/*
 * Fetches the downloaded-file list from DownloadManager when built, then renders each file as a
 * tools_item row whose title and summary take their colors, fonts and sizes from the application
 * configuration. update refetches the list and redraws. removeItem deletes through the manager and
 * from the local copy. A tap runs the base class's click handling before passing the file to
 * Utils.viewDownloadedFile, and isAddingPossible reports that no add button is offered.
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
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.util.List;

/**
 * List adapter for the documents screen: each row shows a downloaded file's name and content
 * type, and tapping a row opens the file in a viewer app.
 */
public class FilesListFragmentAdapter extends BaseToolsFragmentAdapter {

    /**
     * Snapshot taken from DownloadManager, replaced by update and trimmed by removeItem; list
     * positions index straight into it.
     */
    private List<DownloadedFile> files;
    private ApplicationConfiguration ac;

    /**
     * Looked up through DownloadManager.getInstance on every call instead of being kept in a
     * field.
     */
    public DownloadManager getDownloadManager() {
        return DownloadManager.getInstance(getToolsActivity());
    }

    public FilesListFragmentAdapter(ToolsFragmentActivity toolsActivity) {
        super(toolsActivity);
        files = getDownloadManager().getDownloadedFiles();
        ac = toolsActivity.getApplicationConfiguration();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public DownloadedFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a file before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row comes from the base class for the tools_item layout before its title and summary
        // are filled in.
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

        DownloadedFile item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            title.setTypeface(tf);
        }
        // A size of zero keeps the text size the layout gives.
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }
        title.setText(item.getFileName());

        TextView summary = (TextView) v.findViewById(R.id.summary);
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0) {
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        }
        // Files saved without a content type are described as a document, as in
        // Utils.viewDownloadedFile.
        summary.setText(item.getContentType() == null ? getToolsActivity().getString(R.string.document) : item.getContentType());

        return v;
    }

    /*
     * Files come only from downloads, so adding does nothing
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
        // The base handling runs first, then the tapped file is handed to
        // Utils.viewDownloadedFile.
        super.onItemClick(parent, v, position, id);
        Utils.viewDownloadedFile(getToolsActivity(), getItem(position));
    }

    @Override
    public void update() {
        files = getDownloadManager().getDownloadedFiles();
        // Tells the list to redraw from the newly fetched snapshot.
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        // DownloadManager.removeFile drops the file's row, so the file is no longer listed.
        DownloadedFile file = getItem(entryPos);
        getDownloadManager().removeFile(file);
        // The local copy is trimmed as well, since files is not refetched here.
        files.remove(file);
    }

    @Override
    public String getSelectedEntryName() {
        // Reads the first checked position, so at least one entry must be checked; with two
        // checked, only the first one's name is returned.
        return getItem(getCheckedItems().get(0)).getFileName();
    }

}
