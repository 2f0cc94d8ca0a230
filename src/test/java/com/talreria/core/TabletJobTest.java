package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talreria.core.tablet.fragment.TabletListFragment;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The tablet job: on a large screen the app opens TabletFragmentTabsPager, the section list beside
 * the entry pane; a chosen section shows its lists, a chosen item shows in the entry pane, the
 * entry's map and search links show in the map and search panes, and a rotation keeps the section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = { BrowseJobTest.RealTabHost.class, BrowseJobTest.RealTabSpec.class })
public class TabletJobTest {

	// Depth-first, returning the first shown view of the type. A match that is not shown is still
	// searched inside; null if there is none.
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the shown list row holding the text. */
	static void tapItem(Activity activity, String text) {
		// The row is looked up again after the wait, as the list may have laid out anew.
		View pane = activity.findViewById(R.id.tabletListPane);
		BrowseJobTest.waitFor("the item " + text, () -> row(pane, text) != null);
		View row = row(pane, text);
		// row only returns direct children of an ExpandableListView, so the parent is always that
		// list.
		ExpandableListView list = (ExpandableListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppRunner.idle();
	}

	/** The shown row holding the text, in any list of the view. */
	static View row(View view, String text) {
		// Only direct children of a shown ExpandableListView count as rows; other groups are
		// searched inside.
		if (view instanceof ExpandableListView && view.isShown()) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (AppRunner.visibleTexts(((ViewGroup) view).getChildAt(i)).contains(text)) {
					return ((ViewGroup) view).getChildAt(i);
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = row(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the category of that title in the list's tab bar. */
	static void tapCategory(Activity activity, String title) {
		TabWidget tabs = ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
		// The first tab whose visible texts hold the title is clicked. If none matches, an
		// AssertionError fails the test with the title.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (AppRunner.visibleTexts(tabs.getChildTabViewAt(i)).contains(title)) {
				tabs.getChildTabViewAt(i).performClick();
				AppRunner.idle();
				return;
			}
		}
		throw new AssertionError("no category " + title);
	}

	/** The entry pane's link is followed as a tap on it would. */
	static void followLink(Activity activity, String url) {
		WebView web = (WebView) activity.findViewById(R.id.tabletEntryWebView);
		// Waits until the loaded HTML holds the URL, so the link followed is on the entry shown.
		BrowseJobTest.waitFor("the link " + url, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains(url));
		// Goes through the page's client, as a tap would, without loading the URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		AppRunner.idle();
	}

	static String entryTitle(Activity activity) {
		TextView title = (TextView) activity.findViewById(R.id.tabletEntryTitle);
		// null while the title is hidden, so callers can wait for a given entry.
		return title.isShown() ? title.getText().toString() : null;
	}

	static Spinner sections(Activity activity) {
		// The first shown Spinner in the window is taken to be the section drop-down.
		return find(activity.getWindow().getDecorView(), Spinner.class);
	}

	static int mapPoints(Activity activity) {
		// -1 means no visible map pane, or no overlay yet; it is kept apart from a map with 0
		// points.
		MapViewFragmentActivity.MapFragment map = (TabletMapViewFragment) ((TabletFragmentTabsPager) activity).getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
		return map != null && map.isVisible() && map.itemizedOverlay != null ? map.itemizedOverlay.size() : -1;
	}

	@Test
	public void showsSectionsItemsMapAndSearchInTheirPanes() throws Exception {
		Activity main = AppRunner.startMainScreen();
		assertEquals(TabletFragmentTabsPager.class, main.getClass());
		List<String> texts = AppRunner.visibleTexts(main);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("[Home]", "[Visit]", "News", "Gallery", "Featured")));

		// the list pane's pager swiped to the next page, a tap on the first category brings News back
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Page 1 first, so that tapping News has to bring the pager back to page 0.
		pager.setCurrentItem(1, true);
		AppRunner.idle();
		tapCategory(main, "News");
		assertEquals(0, pager.getCurrentItem());

		// the section drop-down: Visit's lists (its Map category has none)
		sections(main).setSelection(1);
		AppRunner.idle();
		texts = AppRunner.visibleTexts(main.findViewById(R.id.tabletListPane));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Info", "Events", "Offers")) && !texts.contains("Gallery") && !texts.contains("Map"));
		// Events (after the tabless Map) without group navigation: tapped or swiped to, it hides the tab bar; Info shows it
		ReflectionHelpers.setField(ReflectionHelpers.<List<?>>getStaticField(TabletListFragment.class, "catgConfigList").get(2), "displayGroupNav", false);
		View tabBar = main.findViewById(android.R.id.tabs);
		tapCategory(main, "Events");
		assertEquals(View.GONE, tabBar.getVisibility());
		// Pager page 1 is Events: Map has a category entry but no page, so page and list index
		// differ by one.
		for (int page : new int[] { 0, 1, 0 }) {
			pager.setCurrentItem(page, true);
			AppRunner.idle();
			assertEquals(page == 1 ? View.GONE : View.VISIBLE, tabBar.getVisibility());
		}

		// an item shows in the entry pane; in landscape the list stays beside it
		tapItem(main, "Contact us");
		BrowseJobTest.waitFor("the entry", () -> "Contact us".equals(entryTitle(main)));
		assertTrue(main.findViewById(R.id.tabletListPane).isShown());

		// rotated to portrait: the section is kept, the list lies in a drawer over the entry pane
		RuntimeEnvironment.setQualifiers("+port");
		// The activity's own controller, read from its shadow, recreates it as a rotation would.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
		controller.recreate();
		AppRunner.idle();
		TabletFragmentTabsPager port = (TabletFragmentTabsPager) controller.get();
		// Index 1, Visit, survives the recreation.
		assertEquals(1, port.getSupportActionBar().getSelectedNavigationIndex());
		texts = AppRunner.visibleTexts(port.findViewById(R.id.tabletDrawer));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Info", "Events", "Offers")) && !texts.contains("Gallery"));

		// another list of the section: an item closes the drawer; its map link shows the item in
		// the map pane instead of the entry pane
		tapCategory(port, "Offers");
		tapItem(port, "Spa week");
		BrowseJobTest.waitFor("the entry", () -> "Spa and wellness".equals(entryTitle(port)));
		assertFalse(port.findViewById(R.id.tabletDrawer).isShown());
		followLink(port, "dfmp://Map/c-spa");
		BrowseJobTest.waitFor("the map pane", () -> mapPoints(port) == 1);
		assertFalse(port.findViewById(R.id.tabletEntryWebView).isShown());

		// the home button opens the drawer again; the item back in the entry pane, its map link
		// shows the item in the map pane that is there now
		shadowOf(port).clickMenuItem(android.R.id.home);
		tapItem(port, "Spa week");
		// -1: tapping the item brings back the entry pane, and with it the map pane goes.
		assertEquals(-1, mapPoints(port));
		followLink(port, "dfmp://Map/c-spa");
		BrowseJobTest.waitFor("the item on the map", () -> mapPoints(port) == 1);

		// Home chosen in the drop-down opens the drawer on its lists; the welcome item's search
		// link shows the results in the search pane
		sections(port).setSelection(0);
		AppRunner.idle();
		tapItem(port, "Welcome");
		BrowseJobTest.waitFor("the entry", () -> "Welcome".equals(entryTitle(port)));
		followLink(port, "dfmp://Search/jazz");
		// The search link opens the results as a new activity.
		Activity search = AppRunner.startNext(port);
		BrowseJobTest.waitFor("the results", () -> AppRunner.visibleTexts(search.findViewById(R.id.fragment_container)).contains("Jazz night"));
		// the results group closed and opened again: its rows, drawn anew, still show their texts
		ExpandableListView results = find(search.findViewById(R.id.fragment_container), ExpandableListView.class);
		// The first tap closes the first group and the second opens it, so its rows are drawn
		// anew.
		for (int tap = 0; tap < 2; tap++) {
			results.performItemClick(results.getChildAt(0), 0, results.getItemIdAtPosition(0));
			AppRunner.idle();
		}
		texts = AppRunner.shownTexts(search.findViewById(R.id.fragment_container));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Jazz night", "Live jazz every Friday at the lounge")));
		assertFalse(texts.toString(), texts.contains("Contact us"));
		assertFalse(search.findViewById(R.id.tabletEntryWebView).isShown());
	}

	@Test
	public void aGroupItemForACategoryNoTabListsOpensTheFirstSection() throws Exception {
		Activity main = AppRunner.startMainScreen();
		for (TabConfiguration tab : ((SherlockBaseAppActivity) main).getApplicationConfiguration().getTabs()) {
			// Removes Events from every tab's categories in the live configuration, so no tab
			// lists the group item's category.
			tab.getCategories().removeIf(c -> "events".equals(c.getKey()));
		}
		tapCategory(main, "Featured");
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals("featured", tabs.getCurrentTabTag());
		View pane = main.findViewById(R.id.tabletListPane);
		BrowseJobTest.waitFor("the group item", () -> row(pane, "What's on") != null);
		BrowseJobTest.cell(row(pane, "What's on"), "What's on").performClick();
		// With no tab for its category, the item opens the first section, whose first category is
		// news.
		BrowseJobTest.waitFor("the first section's lists", () -> "news".equals(tabs.getCurrentTabTag()));
	}
}
