package android.support.v4.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A fragment that shows an ExpandableListView, in the way ListFragment shows a ListView. The view
 * is a FrameLayout holding the list (id android.R.id.list) and an empty-text TextView (id
 * android.R.id.empty) that is shown instead of the list while the adapter is missing or empty.
 * Child clicks go to onChildClick, clicks on plain list rows to onListItemClick.
 */
public class ExpandableListFragment extends SherlockFragment implements ExpandableListView.OnChildClickListener {

	private ExpandableListAdapter mAdapter;
	private ExpandableListView mList;
	private TextView mEmptyView;

	/**
	 * The fragment manager recreates fragments through a public no-argument constructor, so this
	 * one must stay.
	 */
	public ExpandableListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());

		// The empty text is added first, so the list is drawn over it in the FrameLayout.
		TextView empty = new TextView(getActivity());
		empty.setId(android.R.id.empty);
		empty.setGravity(Gravity.CENTER);
		root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ExpandableListView list = new ExpandableListView(getActivity());
		list.setId(android.R.id.list);
		list.setDrawSelectorOnTop(false);
		root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These lookups rely on the ids set in onCreateView. A subclass that builds its own view
		// needs the same ids, or mList is null and the next line throws.
		mList = (ExpandableListView) view.findViewById(android.R.id.list);
		mEmptyView = (TextView) view.findViewById(android.R.id.empty);
		mList.setOnChildClickListener(this);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The cast holds because ExpandableListView is a ListView.
				onListItemClick((ListView) parent, v, position, id);
			}
		});
		// The list view shows the empty text instead of itself while its adapter is null or empty.
		mList.setEmptyView(mEmptyView);
		// An adapter set before the view existed is applied here, and again after each view
		// recreation.
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
	}

	@Override
	public void onDestroyView() {
		// With the view gone, setListAdapter only stores the adapter. setEmptyText throws
		// NullPointerException before onViewCreated and after this point.
		mList = null;
		mEmptyView = null;
		super.onDestroyView();
	}

	public ExpandableListView getExpandableListView() {
		return mList;
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	public void setEmptyText(CharSequence text) {
		mEmptyView.setText(text);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning false reports the child click as not handled.
		return false;
	}
}
