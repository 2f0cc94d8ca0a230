/*
 * Shows the visible passkeys from PasskeysManager as single-line rows of key text, each with a
 * selection checkbox. Row clicks and the add action both go to EditPasskeyActivity. The list is
 * taken once at construction and refetched only by update(). removeItem deletes through the
 * manager and also from the cached list. The adapter derives from BaseToolsAdapter and takes its
 * row styling from the activity's ApplicationConfiguration.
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

import com.talreria.core.EditPasskeyActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.util.List;

public class PasskeysListAdapter extends BaseToolsAdapter {

    /**
     * Holds only the passkeys the manager reports as visible. The snapshot is built during
     * construction.
     */
    private List<Passkey> passkeys = getPasskeysManager().getVisiblePasskeys();
    private ApplicationConfiguration ac;

    public PasskeysManager getPasskeysManager() {
        return PasskeysManager.getInstance();
    }

    public PasskeysListAdapter(ToolsFragmentActivity toolsActivity) {
        super(toolsActivity);
        ac = toolsActivity.getApplicationConfiguration();
    }

    @Override
    public int getCount() {
        return passkeys.size();
    }

    @Override
    public Passkey getItem(int position) {
        return passkeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id shifts after an earlier passkey is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The tools_item layout is shared with other lists, so the summary line is hidden here and
        // each row shows only the key.
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
        ((TextView) v.findViewById(R.id.summary)).setVisibility(View.GONE);

        Passkey item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);

        // Title TextColor
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        // Title typeface
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            title.setTypeface(tf);
        }
        // Title text size
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            // A configured size of 0 leaves the layout's size in place.
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }

        final CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
        // The key string itself is the row's label.
        title.setText(item.getKey());
        selectionCheckbox.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void addNew() {
        // Adding passes null, so the "passkey" extra carries no object. A row click passes the
        // chosen passkey instead.
        editKey(null);
    }

    public void editKey(Passkey passkey) {
        Intent editIntent = new Intent(getToolsActivity(), EditPasskeyActivity.class);
        editIntent.putExtra("passkey", passkey);
        getToolsActivity().startActivity(editIntent);
    }

    @Override
    public boolean isAddingPossible() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Passkey passkey = getItem(position);
        editKey(passkey);
    }

    @Override
    public void update() {
        // Refetches the visible passkeys, then notifies the view so the count and rows are
        // redrawn.
        passkeys = getPasskeysManager().getVisiblePasskeys();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        Passkey passkey = getItem(entryPos);
        getPasskeysManager().removePasskey(passkey);
        // The cache is edited alongside the manager, so getCount shrinks without a refetch.
        passkeys.remove(passkey);
    }

    @Override
    public String getSelectedEntryName() {
        // Names the selection by the key of the first checked row; an empty selection has no
        // element 0.
        return getItem(getCheckedItems().get(0)).getKey();
    }

}
