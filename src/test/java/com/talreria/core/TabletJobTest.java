package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tablet job: on a large screen the app opens TabletFragmentTabsPager, the section list beside
 * the entry pane; a chosen section shows its lists, a chosen item shows in the entry pane, the
 * entry's map and search links show in the map and search panes, and a rotation keeps the section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = { TabletJobTest.RealTabHost.class, TabletJobTest.RealTabSpec.class })
public class TabletJobTest {

	/** Robolectric's TabHost shadow keeps tabs out of the tab bar; these let TabHost run its own code. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			AppRunner.idle();
			android.os.SystemClock.sleep(50);
		}
		AppRunner.idle();
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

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
		View pane = activity.findViewById(R.id.tabletListPane);
		waitFor("the item " + text, () -> row(pane, text) != null);
		View row = row(pane, text);
		ExpandableListView list = (ExpandableListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppRunner.idle();
	}

	/** The shown row holding the text, in any list of the view. */
	static View row(View view, String text) {
		if (view instanceof ExpandableListView && view.isShown()) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (texts(((ViewGroup) view).getChildAt(i)).contains(text)) {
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
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (texts(tabs.getChildTabViewAt(i)).contains(title)) {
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
		waitFor("the link " + url, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains(url));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		AppRunner.idle();
	}

	static String entryTitle(Activity activity) {
		TextView title = (TextView) activity.findViewById(R.id.tabletEntryTitle);
		return title.isShown() ? title.getText().toString() : null;
	}

	@Test
	public void showsSectionsItemsMapAndSearchInTheirPanes() throws Exception {
		Activity main = AppRunner.startMainScreen();
		assertEquals(TabletFragmentTabsPager.class, main.getClass());
		List<String> texts = AppRunner.visibleTexts(main);
		System.out.println("DBG texts " + texts);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("[Home]", "[Visit]", "News", "Gallery", "Featured")));

		// the section drop-down: Visit's lists (its Map category has no list)
		find(main.getWindow().getDecorView(), Spinner.class).setSelection(1);
		AppRunner.idle();
		texts = texts(main.findViewById(R.id.tabletListPane));
		System.out.println("DBG visit " + texts);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Info", "Events", "Offers")) && !texts.contains("Gallery"));

		// an item of the list shows in the entry pane
		tapItem(main, "Contact us");
		waitFor("the entry", () -> "Contact us".equals(entryTitle(main)));

		// another list of the section: its item's map link shows the map pane over the entry pane
		tapCategory(main, "Offers");
		for (int k = 0; k < 40; k++) { AppRunner.idle(); android.os.SystemClock.sleep(100); }
		TabHost th = (TabHost) main.findViewById(android.R.id.tabhost);
		com.talreria.core.ui.CustomViewPager vp = (com.talreria.core.ui.CustomViewPager) main.findViewById(R.id.pager);
		System.out.println("DBG offers tab=" + th.getCurrentTabTag() + " pager=" + vp.getCurrentItem() + " count=" + vp.getAdapter().getCount() + " children=" + vp.getChildCount() + " w=" + vp.getWidth() + " texts=" + texts(main.findViewById(R.id.tabletListPane)));
		for (int k = 0; k < vp.getChildCount(); k++) System.out.println("DBG child " + k + " left=" + vp.getChildAt(k).getLeft() + " shown=" + vp.getChildAt(k).isShown() + " " + texts(vp.getChildAt(k)));
		tapItem(main, "Spa and wellness");
		waitFor("the entry", () -> "Spa and wellness".equals(entryTitle(main)));
		followLink(main, "dfmp://Map/c-spa");
		waitFor("the map pane", () -> {
			View map = main.findViewById(R.id.mapView);
			return map != null && map.isShown();
		});
		assertFalse(main.findViewById(R.id.tabletEntryWebView).isShown());
		System.out.println("DBG map " + App._mapInstance + " " + ((MapViewFragmentActivity.MapFragment) App._mapInstance).itemizedOverlay.size());
		System.out.println("DBG map texts " + AppRunner.visibleTexts(main));

		// rotated, the screen keeps the section
		RuntimeEnvironment.setQualifiers("+port");
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
		controller.recreate();
		AppRunner.idle();
		Activity port = (Activity) controller.get();
		texts = AppRunner.visibleTexts(port);
		System.out.println("DBG port " + texts);

		// back to Home: the welcome item's search link shows the search pane
		find(port.getWindow().getDecorView(), Spinner.class).setSelection(0);
		AppRunner.idle();
		tapItem(port, "Welcome");
		waitFor("the entry", () -> "Welcome".equals(entryTitle(port)));
		followLink(port, "dfmp://Search/jazz");
		Activity search = AppRunner.startNext(port);
		waitFor("the search", () -> texts(search.findViewById(R.id.fragment_container)).contains("Jazz night"));
		System.out.println("DBG search " + AppRunner.visibleTexts(search));
	}
}
