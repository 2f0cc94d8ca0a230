package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import contentservice.ContentServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class BrowseScratchTest {

	static void dump(FragmentTabsPager main) {
		TabHost th = (TabHost) main.findViewById(android.R.id.tabhost);
		TabWidget tw = th.getTabWidget();
		System.out.println("XX tabs=" + tw.getTabCount() + " visible=" + tw.getVisibility() + " current=" + th.getCurrentTab() + " tag=" + th.getCurrentTabTag()
				+ " pager=" + main.mViewPager.getCurrentItem() + "/" + main.mViewPager.getAdapter().getCount());
		for (int i = 0; i < main.mViewPager.getAdapter().getCount(); i++) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (f == null) { System.out.println("XX page " + i + " none"); continue; }
			System.out.println("XX frag " + f.getClass().getSimpleName() + " tag=" + f.getTag() + " args=" + f.getArguments());
			if (f instanceof LoaderCursorSupport.CursorLoaderListFragment) {
				LoaderCursorSupport.CursorLoaderListFragment c = (LoaderCursorSupport.CursorLoaderListFragment) f;
				ExpandableListView lv = c.getExpandableListView();
				if (lv == null) { System.out.println("XX   no list"); continue; }
				ExpandableListAdapter a = lv.getExpandableListAdapter();
				TextView empty = (TextView) ((ViewGroup) lv.getParent()).findViewById(android.R.id.empty);
				System.out.println("XX   adapter=" + (a == null ? null : a.getClass().getSimpleName()) + " groups=" + (a == null ? -1 : a.getGroupCount())
						+ " lvVis=" + lv.getVisibility() + " empty='" + empty.getText() + "' emptyVis=" + empty.getVisibility());
				if (a != null) for (int g = 0; g < a.getGroupCount(); g++) System.out.println("XX    group " + g + " children=" + a.getChildrenCount(g) + " expanded=" + lv.isGroupExpanded(g));
			}
		}
		System.out.println("XX texts " + AppRunner.visibleTexts(main));
	}

	static void waitFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) { AppRunner.idle(); android.os.SystemClock.sleep(50); }
	}

	@org.robolectric.annotation.Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@org.robolectric.annotation.Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static com.android.internal.view.menu.MenuBuilder menu(Activity activity) {
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	@Test
	@org.robolectric.annotation.Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void explore() throws Exception {
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		waitFor(3000);
		dump(main);
		TabHost th = (TabHost) main.findViewById(android.R.id.tabhost);
		th.getTabWidget().getChildTabViewAt(2).performClick();
		waitFor(3000);
		dump(main);
		th.getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(2000);
		dump(main);
		com.android.internal.view.menu.MenuBuilder m = menu(main);
		for (int i = 0; i < m.size(); i++) {
			android.view.MenuItem it = m.getItem(i);
			System.out.println("XX item " + it.getTitle() + " sub=" + it.hasSubMenu() + " av=" + it.getActionView() + " icon=" + it.getIcon());
			if (it.hasSubMenu()) for (int j = 0; j < it.getSubMenu().size(); j++) System.out.println("XX   sub " + it.getSubMenu().getItem(j).getTitle() + " " + it.getSubMenu().getItem(j).getIntent() + " icon=" + it.getSubMenu().getItem(j).getIcon());
		}
		// search from the menu's search view
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getActionView() instanceof android.widget.SearchView) {
				((android.widget.SearchView) m.getItem(i).getActionView()).setQuery("jazz", true);
			}
		}
		waitFor(3000);
		dump(main);
		// tap a content item in the news list
		Fragment news = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ExpandableListView lv = ((LoaderCursorSupport.CursorLoaderListFragment) news).getExpandableListView();
		System.out.println("XX news list children " + lv.getChildCount());
		main.mViewPager.setCurrentItem(0);
		waitFor(1000);
		dump(main);
		boolean clicked = lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		System.out.println("XX clicked " + clicked);
		Intent next = AppRunner.waitForNextActivity(main, 5000);
		System.out.println("XX next " + next + " " + (next == null ? null : next.getExtras()));
		main.onNavigationItemSelected(1, 1);
		main.onNavigationItemSelected(1, 1);
		next = AppRunner.waitForNextActivity(main, 5000);
		System.out.println("XX next " + next + " " + (next == null ? null : next.getExtras()));
		FragmentTabsPager visit = (FragmentTabsPager) AppRunner.start(next);
		waitFor(3000);
		dump(visit);
		Fragment info = visit.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ExpandableListView ilv = ((LoaderCursorSupport.CursorLoaderListFragment) info).getExpandableListView();
		for (int i = 0; i < ilv.getChildCount(); i++) System.out.println("XX info row " + i + " " + AppRunner.visibleTexts(visit).size());
		int last = ilv.getCount() - 1;
		System.out.println("XX info count " + ilv.getCount());
		ilv.performItemClick(null, last, ilv.getItemIdAtPosition(last));
		waitFor(3000);
		dump(visit);
		System.out.println("XX prev " + LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey + " nest " + App.isNestList);
		for (ContentServiceStandIn.Request r : ContentServiceStandIn.requests()) System.out.println("XX req " + r.path + " " + r.query);
	}
}
