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

public abstract class TabletBaseToolsFragmentAdapter extends BaseAdapter implements ToolsAdapter, View.OnClickListener {

	private Context context;
	private List<Integer> checkedItems;
	private LayoutInflater inflater;
	private ToolsFragmentActivity toolsActivity;
	private ViewGroup parent;
	private boolean isSelectAllChecked = false;

	public TabletBaseToolsFragmentAdapter(ToolsFragmentActivity activity) {
		this.toolsActivity = activity;
		inflater = (LayoutInflater) toolsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedItems = new ArrayList<Integer>();
		this.context = activity;
	}
	
	public ToolsFragmentActivity getToolsActivity() {
		return toolsActivity;
	}
	public List<Integer> getCheckedItems() {
		return checkedItems;
	}
	public Context getContext() {
		return context;
	}

	public View getView(int viewId, int position, View convertView, ViewGroup parent) {
		this.parent = parent;
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(viewId, parent, false);
			v.findViewById(R.id.check).setOnClickListener(this);
		}

		CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
		// Store position in tag of checkbox, so we have an access to the position in the list of the clicked checkbox
		selectionCheckbox.setTag(position);
		// If there's an entry in the checked items list with current position, it means this item has been checked 
		selectionCheckbox.setChecked(checkedItems.contains(position));
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		checkedItems.clear();
		// item was clicked (not the checkbox), so we clear the checkbox of all items and the list of all the checked items 
		for (int i=0; i < parent.getChildCount(); i++) {
			CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
			if (cb != null) {
				cb.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		CheckBox cb = (CheckBox) v;
		if (cb.isChecked()) {
			checkedItems.add((Integer) cb.getTag());
		} else {
			checkedItems.remove(cb.getTag());
		}
	}

	// Removes the items whose position is contained in the checkedItems list.
	@Override
	public void removeSelectedEntries() {
		// sort the checked items so we remove them from the end to the beginning, 
		// so we won't have to deal with positions changing when removing items
		Collections.sort(checkedItems, Collections.reverseOrder());
		for (Integer entryPos : checkedItems) {
			removeItem(entryPos);
		}
		checkedItems.clear();
		notifyDataSetChanged();
	}
	
	// override this to remove the item at the given position
	abstract public void removeItem(Integer position);
	
	@Override
	public int getSelectedCount() {
		return checkedItems.size();
	}

	@Override
	public void selectAll() {
		// toggles the checkbox of every visible item between all checked and all unchecked
		for (int i=0; parent != null && i < parent.getChildCount(); i++) {
			CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
			if (isSelectAllChecked) {
				cb.setChecked(false);
			} else {
				cb.setChecked(true);
			}
		}
		// setChecked does not call onClick, so the checked items are set here, for every item
		checkedItems.clear();
		for (int i=0; !isSelectAllChecked && i < getCount(); i++) {
			checkedItems.add(i);
		}
		
		if (isSelectAllChecked) {
			isSelectAllChecked = false;
		} else {
			isSelectAllChecked = true;
		}
	}

}
