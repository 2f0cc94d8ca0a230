package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.talreria.core.LoaderCursorSupport.CursorLoaderListFragment;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.Notification;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.DataLoadCallback;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapterTest;
import com.talreria.core.ui.adapter.TabAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import contentservice.ContentServiceStandIn;

/**
 * The browse job on the phone main screen: tabs from the action-bar navigation, categories from
 * the tab bar, each category's content list from the content service in its configured form, and
 * the entry, group, nested list, search and briefcase menu reached from there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { BrowseJobTest.RealTabHost.class, BrowseJobTest.RealTabSpec.class })
public class BrowseJobTest {

	/**
	 * Robolectric's own TabHost shadow keeps the tabs out of the tab bar and never reports the
	 * first tab as selected; these empty shadows let TabHost run its own code, as on a device.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Gives up after 20 s with an AssertionError that names what was awaited.
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			AppRunner.idle();
			// Advances the emulated clock so delayed main-looper tasks come due; the next line
			// lets real time pass as well.
			android.os.SystemClock.sleep(50);
			java.util.concurrent.locks.LockSupport.parkNanos(50000000L); // real time for the app's threads
		}
		// One more pass runs whatever the change that met the condition posted.
		AppRunner.idle();
	}

	/** The category page at the position, once its list has its content. */
	static ExpandableListView page(FragmentTabsPager pager, int position) {
		CursorLoaderListFragment fragment = (CursorLoaderListFragment) pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		TextView empty = (TextView) fragment.getView().findViewById(android.R.id.empty);
		// Waits until the empty text is anything other than "Loading...", an empty string
		// included.
		waitFor("content of page " + position, () -> !"Loading...".contentEquals(empty.getText()));
		return fragment.getExpandableListView();
	}

	/** Taps the category of that title in the tab bar and returns its position. */
	static int tapCategory(FragmentTabsPager pager, String title) {
		TabWidget tabs = ((TabHost) pager.findViewById(android.R.id.tabhost)).getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			if (title.contentEquals(label.getText())) {
				tabs.getChildTabViewAt(i).performClick();
				AppRunner.idle();
				return i;
			}
		}
		throw new AssertionError("no category " + title);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Unlike AppRunner.visibleTexts, only each TextView's own visibility is checked, so the
		// texts of a hidden parent still count.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** The shown row holding that text. */
	static View row(ExpandableListView list, String text) {
		// Only rows that are laid out are searched, so a row must already be scrolled into view.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	static View cell(View row, String title) {
		// A horizontal row wraps one layout that holds the cells.
		ViewGroup cells = (ViewGroup) (row instanceof HorizontalScrollView ? ((ViewGroup) row).getChildAt(0) : row);
		for (int i = 0; i < cells.getChildCount(); i++) {
			if (texts(cells.getChildAt(i)).contains(title)) {
				return cells.getChildAt(i);
			}
		}
		throw new AssertionError("no cell " + title);
	}

	static Spinner tabNavigation(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner found = tabNavigation(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Create, then prepare, in the order the framework uses for the options panel.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The live tweet-rotation threads of the activity's list pages. */
	static List<Thread> tweetRotations(Activity activity) {
		// The threads are inner classes of CursorLoaderListFragment; this$0 is the fragment that
		// owns each one, used to keep only this activity's threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == CursorLoaderListFragment.class
				&& ((CursorLoaderListFragment) ReflectionHelpers.getField(t, "this$0")).getActivity() == activity).collect(Collectors.toList());
	}

	static String requests() {
		// Every request the content service has received so far.
		return ContentServiceStandIn.requests().toString();
	}

	@Test
	public void browsesTabsAndCategoriesAndOpensAnEntry() throws Exception {
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		List<String> texts = AppRunner.visibleTexts(main);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("[Home]", "[Visit]", "News", "Gallery", "Featured")));

		// News: an expandable list of the groups the content service sent
		ExpandableListView news = page(main, 0);
		// The request log may lag behind the page, so it is awaited instead of asserted.
		waitFor("ContentList/news from the content service", () -> requests().contains("/ContentService/ContentList/news"));
		assertTrue(texts(news).toString(), texts(news).containsAll(Arrays.asList("Welcome", "Contact us")));

		// swiped to the next page, a tap on the first category brings News back
		main.mViewPager.setCurrentItem(1, true);
		AppRunner.idle();
		assertEquals(0, tapCategory(main, "News"));
		assertEquals(0, main.mViewPager.getCurrentItem());

		// Gallery (List:Grid): the items stand side by side in rows of cells
		assertEquals(1, tapCategory(main, "Gallery"));
		assertEquals(1, main.mViewPager.getCurrentItem());
		ExpandableListView gallery = page(main, 1);
		assertTrue(gallery.getExpandableListAdapter() instanceof CategoriesContentListGridAdapter);
		View cells = row(gallery, "Welcome");
		assertTrue(texts(cells).toString(), texts(cells).containsAll(Arrays.asList("Welcome", "Spa and wellness")));

		// Featured (List:Metro): all items in one horizontally scrolling row
		assertEquals(2, tapCategory(main, "Featured"));
		ExpandableListView featured = page(main, 2);
		assertTrue(featured.getExpandableListAdapter() instanceof CategoriesContentHorizontalListAdapter);
		View strip = row(featured, "Jazz night");
		assertTrue(strip instanceof HorizontalScrollView);
		assertTrue(texts(strip).toString(), texts(strip).containsAll(Arrays.asList("Jazz night", "Spa and wellness", "Play for fun")));
		// its cells are as wide as the grid's, and the first one's title can be read whole
		assertEquals(cell(cells, "Welcome").getWidth(), cell(strip, "Jazz night").getWidth());
		assertTrue(AppRunner.shownTexts(strip).toString(), AppRunner.shownTexts(strip).contains("Jazz night"));

		// tapping an item opens its entry screen
		cell(cells, "Spa and wellness").performClick();
		Intent entry = AppRunner.waitForNextActivity(main, 5000);
		assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("c-spa", entry.getStringExtra("entryId"));
		assertEquals(EntryViewFragmentActivity.class, AppRunner.start(entry).getClass());

		// the action-bar navigation opens the other tab with its own categories
		tabNavigation(main.getWindow().getDecorView()).setSelection(1);
		FragmentTabsPager visit = (FragmentTabsPager) AppRunner.startNext(main);
		assertEquals(1, visit.getIntent().getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		texts = AppRunner.visibleTexts(visit);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Info", "Map", "Events")) && !texts.contains("Gallery"));
		assertTrue(texts(page(visit, 0)).toString(), texts(page(visit, 0)).contains("Contact us"));
		waitFor("ContentList/info from the content service", () -> requests().contains("/ContentService/ContentList/info"));

		// a category with no items shows the empty text the list leaves once loaded
		ExpandableListView events = page(visit, tapCategory(visit, "Events"));
		assertEquals(0, events.getExpandableListAdapter().getGroupCount());
		TextView empty = (TextView) ((View) events.getParent()).findViewById(android.R.id.empty);
		assertEquals(View.GONE, events.getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());
		// Once loaded, the empty text is blank, unlike the "Loading..." shown before.
		assertEquals("", empty.getText().toString());
	}

	@Test
	public void opensAContentGroupAndANestedList() throws Exception {
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();

		// a GroupList item opens the tab that holds its category, on that category
		ExpandableListView featured = page(main, tapCategory(main, "Featured"));
		cell(row(featured, "What's on"), "What's on").performClick();
		FragmentTabsPager visit = (FragmentTabsPager) AppRunner.startNext(main);
		assertEquals(1, visit.getIntent().getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		TabHost tabs = (TabHost) visit.findViewById(android.R.id.tabhost);
		// Tab tags begin with the category key followed by "~".
		assertTrue(tabs.getCurrentTabTag(), tabs.getCurrentTabTag().startsWith("events~"));
		assertEquals(tabs.getCurrentTab(), visit.mViewPager.getCurrentItem());

		// a List item loads its nested list into the same page
		ExpandableListView info = page(visit, tapCategory(visit, "Info"));
		ExpandableListAdapter items = info.getExpandableListAdapter();
		int events = 0;
		// No bound: if no child has cid "events", getChild is asked past the end and the test
		// fails there.
		while (!"events".equals(((ContentHeader) items.getChild(0, events)).getCid())) {
			events++;
		}
		// scrolled into view
		info.setSelectedChild(0, events, true);
		AppRunner.idle();
		View nested = row(info, "Events");
		// The flat list position is used, as a real tap on that row would give.
		info.performItemClick(nested, info.getPositionForView(nested), info.getItemIdAtPosition(info.getPositionForView(nested)));
		// the events list has no items
		waitFor("the nested list, empty", () -> info.getExpandableListAdapter().getGroupCount() == 0 && info.getVisibility() == View.GONE);
		// Nested-list state is kept in static fields, so it is checked there.
		assertEquals("info", CursorLoaderListFragment.prevCategoryKey);
		assertTrue(App.isNestList);
		// each page, loaded twice, rotates tweets in one thread
		List<Thread> rotations = tweetRotations(visit);
		// Each fragment owns at most one rotation thread: as many distinct owners as threads.
		assertEquals(rotations.stream().map(t -> ReflectionHelpers.getField(t, "this$0")).distinct().count(), rotations.size());

		// Home leaves the nested list: the tab opens afresh and this screen closes
		shadowOf(visit).clickMenuItem(android.R.id.home);
		Intent again = AppRunner.waitForNextActivity(visit, 5000);
		assertEquals(FragmentTabsPager.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		assertTrue(visit.isFinishing());
		assertFalse(App.isNestList);
		// the screen destroyed, its pages' threads end
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(visit), "controller");
		controller.pause().stop().destroy();
		// The non-empty check stops the wait from passing with no threads at all.
		waitFor("the tweet rotations to end", () -> !rotations.isEmpty() && rotations.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void searchesAndShowsNotificationBadges() throws Exception {
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		ExpandableListView news = page(main, 0);

		// the briefcase menu lists the configured briefcases; unread notifications put a badge
		// (a red disc with the count) on the notification centre
		Notification unread = new Notification();
		unread.setId("n-1");
		unread.setTitle("Tonight");
		unread.setSummary("Doors open at 8");
		unread.setTimestamp("2025-01-06");
		NotificationManager.getInstance().saveNotification(unread);
		MenuBuilder menu = menu(main);
		// The briefcase menu is the last item; the search view is item 0.
		MenuItem briefcase = menu.getItem(menu.size() - 1);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < briefcase.getSubMenu().size(); i++) {
			titles.add(briefcase.getSubMenu().getItem(i).getTitle().toString());
		}
		assertEquals(Arrays.asList("Bookmarks", "Notes", "Documents", "Passkeys", "Photos", "Notifications"), titles);
		BitmapDrawable badge = (BitmapDrawable) briefcase.getSubMenu().getItem(5).getIcon();
		assertEquals(Color.RED, badge.getBitmap().getPixel(39, 12));

		// the tab navigation shows, per tab, how many unread and unexpired items its notification
		// groups hold
		ArrayList<TabConfiguration> tabsWithDeals = new ArrayList<TabConfiguration>();
		tabsWithDeals.add(tab("Deals", "deals"));
		CategoryContentList deals = CategoriesContentListAdapterTest.list(CategoriesContentListAdapterTest.group("Deals",
				CategoriesContentListAdapterTest.header("d-1", "Fresh", "2025-01-06T09:00:00Z", null),
				CategoriesContentListAdapterTest.header("d-2", "Over", "2025-01-05T09:00:00Z", "2020-01-01T00:00:00Z"),
				CategoriesContentListAdapterTest.header("d-3", "Seen", "2025-01-04T09:00:00Z", null)));
		// d-3 is marked viewed and d-2 has a 2020 date as its fourth value, so only d-1 is
		// counted, giving "1".
		deals.getCategoryContent().get(0).getHeaders().get(2).setViewed(true);
		// Saved under the category key so that TabAdapter finds it for the tab.
		BaseAppHelper.getResourceManager().saveCategoryContentList("deals", deals);
		TabAdapter navigation = new TabAdapter(main, R.layout.sherlock_spinner_item_new, tabsWithDeals,
				new ArrayList<CharSequence>(Arrays.asList("Deals")), main.getApplicationConfiguration());
		TextView count = (TextView) navigation.getDropDownView(0, null, news).findViewById(R.id.badge);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("1", count.getText().toString());

		// search: the matches replace the list; no match shows the "no results" text
		SearchView search = (SearchView) menu.getItem(0).getActionView();
		search.setQuery("sauna", true);
		waitFor("the search result", () -> texts(news).contains("Spa and wellness") && !texts(news).contains("Contact us"));
		// The query reaches the content service as the search parameter.
		assertTrue(requests(), requests().contains("search=sauna"));
		search.setQuery("zebra crossing", true);
		TextView empty = (TextView) ((View) news.getParent()).findViewById(android.R.id.empty);
		// The list hides before the "no results" text is read.
		waitFor("no results", () -> news.getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.no_results), empty.getText().toString());
	}

	@Test
	public void aFailedReloadKeepsTheCachedCopy() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a server that cannot be reached; a configuration is asked for even while offline
		String url = "http://127.0.0.1:1/App/Config";
		File cached = Utils.getResourceFile(app, url);
		// A cached copy exists before the load starts, so the failed load has something to keep.
		Files.write(cached.toPath(), "cached".getBytes());
		CountDownLatch done = new CountDownLatch(1);
		new CachingResourceManager(app, app.getString(R.string.service_url)).loadData(url, new DataLoadCallback() {
			public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
				data.close();
			}

			public void inaccessible() {
			}

			public void finish() {
				done.countDown();
			}
		}, true, null);
		assertTrue(done.await(90, TimeUnit.SECONDS)); // the failed request gives up after its 60 s timeout
		// The failed load leaves the cached file as it was.
		assertEquals("cached", new String(Files.readAllBytes(cached.toPath())));
	}

	static TabConfiguration tab(String title, String key) {
		java.util.Map<String, Object> category = new java.util.HashMap<String, Object>();
		category.put("Title", title);
		category.put("Key", key);
		category.put("Type", "List");
		category.put("NotificationGroup", Boolean.TRUE);
		java.util.Map<String, Object> tab = new java.util.HashMap<String, Object>();
		tab.put("Title", title);
		// The tab key differs from its category key, "deals" against "deals-tab".
		tab.put("Key", key + "-tab");
		tab.put("Categories", new ArrayList<Object>(Arrays.asList(category)));
		return new TabConfiguration(tab);
	}
}
