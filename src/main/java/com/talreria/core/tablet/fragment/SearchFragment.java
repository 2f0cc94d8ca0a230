package com.talreria.core.tablet.fragment;

import com.talreria.core.LoaderCursorSupport;
import com.talreria.core.tools.Log;

/**
 * Search results pane of the tablet screen (tag SEARCH_FRAGMENT in R.id.fragment_container). It is
 * the list fragment with the results of the "query" argument as its content; items open as in any
 * list.
 */
public class SearchFragment extends LoaderCursorSupport.CursorLoaderListFragment {
	private static final String TAG = "SearchFragment";

	/**
	 * Argument key for the search text, read when no category is given.
	 */
	public static final String QUERY = "query";

	/**
	 * onActivityCreated starts the content with the "category" argument, which a search has not:
	 * then the query is run. A category opened from the results (a nested list) loads as usual.
	 */
	@Override
	public void initContent(String categoryKey, boolean isSubGroup) {
		if (categoryKey != null) {
			super.initContent(categoryKey, isSubGroup);
			return;
		}
		// Any failure here, including missing arguments, is only logged and no results are loaded.
		try {
			initSearchContent(getArguments().getString(QUERY), getActivity());
		} catch (Exception e) {
			Log.e(TAG, "initSearchContent", e);
		}
	}
}
