/*
 * Checks CategoriesContentListAdapter against lists built from generated plist text: header and
 * group build dicts, list wraps them into a CategoryContentList, and adapter binds that list to a
 * new activity. Each adapter gets the configuration read from the app's App/Config content file
 * and a collapsible category that shows cell counts. cids, newMark and headerText read back what
 * the adapter would display, inflating rows into a throwaway FrameLayout.
 */
package com.talreria.core.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlDataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules a category's content list follows when it is shown: notification lists put unread
 * items first, newest first, and mark them; an empty last group still gets a row; group headers
 * count their items when the category is collapsible and has several groups.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesContentListAdapterTest {

	/**
	 * Builds one header dict; a null expires leaves out ExpirationDate entirely.
	 */
	public static String header(String cid, String title, String date, String expires) {
		return "<dict><key>CID</key><string>" + cid + "</string><key>Title</key><string>" + title + "</string>"
				+ "<key>ContentDataType</key><string>HTML</string><key>Date</key><date>" + date + "</date>"
				+ (expires == null ? "" : "<key>ExpirationDate</key><date>" + expires + "</date>") + "</dict>";
	}

	/**
	 * Every group displays a header; with no headers, the ContentHeaders array is empty.
	 */
	public static String group(String name, String... headers) {
		return "<dict><key>Name</key><string>" + name + "</string><key>Type</key><string>List</string>"
				+ "<key>DisplayHeader</key><true/><key>ContentHeaders</key><array>" + String.join("", headers) + "</array></dict>";
	}

	/** A content list as the content service sends it. */
	public static CategoryContentList list(String... groups) throws Exception {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>CategoryContent</key><array>"
				+ String.join("", groups) + "</array></dict></plist>";
		// Parsed and built the same way as a service reply.
		return CategoryContentList.FACTORY.createObject(new XmlDataLoader().parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8))));
	}

	static CategoriesContentListAdapter adapter(CategoryContentList ccl) throws Exception {
		// setup takes the activity through its lifecycle so that views can be inflated.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApplicationConfiguration ac = ApplicationConfiguration.FACTORY.createObject(
				new XmlDataLoader().parse(new FileInputStream("src/main/content/ContentService/App/Config")));
		Map<String, Object> category = new HashMap<String, Object>();
		category.put("Key", "alerts");
		category.put("Type", "List");
		// Collapse and cell count together are the setting under which group headers show counts.
		category.put("DisplayCollapse", Boolean.TRUE);
		category.put("DisplayCellCount", Boolean.TRUE);
		category.put("TableCellOpacity", 1);
		CategoriesContentListAdapter adapter = new CategoriesContentListAdapter(activity, ac, new CategoryConfiguration(category));
		adapter.setCategoryContentList(ccl);
		return adapter;
	}

	static List<String> cids(CategoriesContentListAdapter adapter, int group) {
		List<String> cids = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// The count includes any blank placeholder row.
			cids.add(adapter.getChild(group, i).getCid());
		}
		return cids;
	}

	static int newMark(CategoriesContentListAdapter adapter, int group, int child) {
		// A null convertView forces a fresh row; the FrameLayout only serves as the parent for
		// inflation.
		View row = adapter.getChildView(group, child, false, null, new FrameLayout(adapter.activity));
		return row.findViewById(R.id.newIcon).getVisibility();
	}

	static String headerText(CategoriesContentListAdapter adapter, int group) {
		// The group is rendered as expanded.
		View view = adapter.getGroupView(group, true, null, new FrameLayout(adapter.activity));
		return ((TextView) view.findViewById(R.id.categoryHeader)).getText().toString();
	}

	@Test
	public void notificationListsPutUnreadItemsFirstNewestFirstAndMarkThem() throws Exception {
		String items = group("Alerts",
				header("old-read", "A", "2025-01-01T09:00:00Z", null),
				header("old-unread", "B", "2025-01-02T09:00:00Z", null),
				header("new-read", "C", "2025-01-03T09:00:00Z", null),
				header("new-unread", "D", "2025-01-04T09:00:00Z", null));

		CategoryContentList notifications = list(items);
		// The flag is set before the adapter is built, so the notification ordering applies.
		notifications.setNotification(true);
		for (ContentHeader ch : notifications.getCategoryContent().get(0).getHeaders()) {
			// Headers whose CID ends in -read are marked viewed; the others stay unread.
			ch.setViewed(ch.getCid().endsWith("-read"));
		}
		CategoriesContentListAdapter adapter = adapter(notifications);
		// Unread D and B come before read C and A, and within each pair the later date comes
		// first: D before B, and C before A.
		assertEquals(List.of("new-unread", "old-unread", "new-read", "old-read"), cids(adapter, 0));
		assertEquals(View.VISIBLE, newMark(adapter, 0, 0));
		assertEquals(View.VISIBLE, newMark(adapter, 0, 1));
		// Only unread rows show the new icon; row 2 is new-read.
		assertEquals(View.GONE, newMark(adapter, 0, 2));

		// other lists keep the order the content service sent
		assertEquals(List.of("old-read", "old-unread", "new-read", "new-unread"), cids(adapter(list(items)), 0));
	}

	@Test
	public void anEmptyLastGroupGetsABlankRowAndHeadersCountItemsOnlyAmongSeveralGroups() throws Exception {
		CategoriesContentListAdapter adapter = adapter(list(
				group("Today", header("a", "A", "2025-01-01T09:00:00Z", null), header("b", "B", "2025-01-02T09:00:00Z", null)),
				group("Later")));
		// Both groups are counted, including the empty one.
		assertEquals(2, adapter.getGroupCount());
		// The empty last group gets a single placeholder child.
		assertEquals(1, adapter.getChildrenCount(1));
		assertEquals("", adapter.getChild(1, 0).getTitle());
		// The placeholder is a blank header of type Static.
		assertEquals("Static", adapter.getChild(1, 0).getContentDataType());
		// With two groups, the header adds the item count in parentheses.
		assertEquals("Today (2)", headerText(adapter, 0));

		// A single group shows its bare name.
		assertEquals("Today", headerText(adapter(list(group("Today", header("a", "A", "2025-01-01T09:00:00Z", null)))), 0));
		// With no groups at all, there is no placeholder either.
		assertEquals(0, adapter(list()).getGroupCount());
	}

	@Test
	public void aListCleanedAndResumedKeepsOneDownloadPoller() throws Exception {
		CategoriesContentListAdapter adapter = adapter(list());
		ListView list = new ListView(adapter.activity);
		// resume starts a poller thread, which the test reads from the private field by
		// reflection.
		adapter.resume(list);
		Thread first = ReflectionHelpers.getField(adapter, "downloadStatusUpdateThread");
		// Calling clean and then resume must end the first thread, not leave two pollers running.
		adapter.clean();
		adapter.resume(list);
		// Waits up to three seconds for the first poller to finish.
		first.join(3000);
		assertFalse(first.isAlive());
	}
}
