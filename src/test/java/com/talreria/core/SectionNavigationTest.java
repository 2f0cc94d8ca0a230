package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;

import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.tools.AppSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * The other section bar styles of the main screen, the sliding drawer and the carousel, each
 * opening the tab picked in it, the start popup the configuration names and its dismiss link, start
 * popups that each bookmark their own item, scheduled popups that end with their screen, the
 * rate prompt's days, the category flags that show the tab strip, and the list's row separators.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BrowseJobTest.RealTabHost.class, BrowseJobTest.RealTabSpec.class })
public class SectionNavigationTest {

	// The copy of the bundled content shared by the tests of this class. It is made on the first
	// serve; later serves only overwrite files inside it.
	private static Path content;

	/**
	 * Serves the bundled content with a newer configuration that has this section bar style and
	 * shows the Welcome item one second after the start.
	 */
	static void serveConfiguration(String style) throws Exception {
		// Each replacement must match the bundled file's text exactly, tabs and newlines included.
		// If it does not match, nothing changes and the configuration keeps its bundled values.
		serveConfiguration(config -> config
				.replace("<key>SectionTabBarStyle</key>\n\t<string></string>", "<key>SectionTabBarStyle</key>\n\t<string>" + style + "</string>")
				.replace("<key>AppStartPopups</key>\n\t<array/>", "<key>AppStartPopups</key>\n\t<array><dict><key>CID</key><string>c-welcome</string>"
						+ "<key>TimeIntervalBeforeDisplay</key><integer>1</integer></dict></array>"));
	}

	/** Serves the bundled content with a newer configuration, changed as given. */
	static void serveConfiguration(UnaryOperator<String> change) throws Exception {
		// The bundled tree is only read. Each call starts again from its configuration, so the
		// changes of an earlier call do not add up.
		Path bundled = Paths.get("src/main/content");
		if (content == null) {
			// Files.walk lists each directory before its entries, so every folder exists before
			// its files are copied in.
			content = Files.createTempDirectory("content");
			try (Stream<Path> files = Files.walk(bundled)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// The walk's first path is the root itself, which resolves to the new temp
					// directory. Without REPLACE_EXISTING that copy throws, because the directory
					// already exists; with it, the existing empty directory is replaced.
					Files.copy(file, content.resolve(bundled.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// Set only once, to the copy; later calls rewrite files inside it, so the property
			// stays valid for every test.
			System.setProperty("content.dir", content.toString());
		}
		// The later date in the configuration's last entry makes the served configuration newer
		// than the bundled one.
		String config = new String(Files.readAllBytes(bundled.resolve("ContentService/App/Config")), StandardCharsets.UTF_8)
				.replace("<date>2025-01-06T00:00:00Z</date>\n</dict>", "<date>2025-02-06T00:00:00Z</date>\n</dict>");
		// The caller's change applies after the date is raised, so every served configuration
		// counts as newer.
		Files.write(content.resolve("ContentService/App/Config"), change.apply(config).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theDrawerAndTheCarouselOpenTabsAndTheStartPopupShowsOnce() throws Exception {
		// The flag lasts as long as the process, so clearing it lets this start show the start
		// popups again.
		App.isAppStartPopupsDisplayed = false; // a new process
		serveConfiguration("DFM-Drawer-A");
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();

		// on the first start the drawer is open, with a cell per tab; a cell opens its tab
		assertTrue(((SlidingDrawer) main.findViewById(R.id.fragmentDrawer)).isOpened());
		GridView cells = (GridView) main.findViewById(R.id.gridSection);
		assertTrue(BrowseJobTest.texts(cells).toString(), BrowseJobTest.texts(cells).containsAll(java.util.Arrays.asList("Home", "Visit")));
		// Position 1 is Visit, the second tab, so the screen it opens must carry position 1.
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		// a cell recycled for another tab shows that tab
		assertEquals(java.util.Arrays.asList("Visit"), BrowseJobTest.texts(cells.getAdapter().getView(1, cells.getChildAt(0), cells)));
		// The cell opens a new FragmentTabsPager instead of switching the tab in place.
		Intent visit = AppRunner.waitForNextActivity(main, 5000);
		assertEquals(FragmentTabsPager.class.getName(), visit.getComponent().getClassName());
		assertEquals(1, visit.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));

		// the start popup shows its content item after its delay
		BrowseJobTest.waitFor("the start popup", () -> ShadowDialog.getLatestDialog() != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		WebView page = (WebView) popup.findViewById(R.id.popupWebview);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to the Talreria demo venue"));

		// the next run of the app, now with the carousel: a cell opens its tab, and the popup,
		// already seen, does not show again
		App.isAppStartPopupsDisplayed = false;
		serveConfiguration("Carousel");
		main = (FragmentTabsPager) AppRunner.startMainScreen();
		CarouselListView carousel = (CarouselListView) main.findViewById(R.id.scroll);
		BrowseJobTest.waitFor("the carousel", () -> carousel.getAdapter() != null);
		assertTrue(BrowseJobTest.texts(carousel).toString(), BrowseJobTest.texts(carousel).containsAll(java.util.Arrays.asList("Home", "Visit")));
		carousel.performItemClick(carousel.getChildAt(1), 1, 0);
		visit = AppRunner.waitForNextActivity(main, 5000);
		assertEquals(1, visit.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		// Two seconds, twice the popup's delay, with the loopers idled, give a popup that would
		// show the time to do so.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			AppRunner.idle();
			android.os.SystemClock.sleep(50);
		}
		// The latest dialog is still the first run's, so no new popup was shown.
		assertSame(popup, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aStartPopupsDismissLinkClosesOnlyThePopupAndTheRatePromptWaitsItsDays() throws Exception {
		// a popup of one's own with a "No thanks" link, and a rate prompt after 30 days
		serveConfiguration(config -> config
				.replace("<key>AppStartPopups</key>\n\t<array/>", "<key>AppStartPopups</key>\n\t<array><dict><key>CID</key><string>c-offer</string>"
						+ "<key>TimeIntervalBeforeDisplay</key><integer>1</integer></dict></array>")
				.replace("<key>AppStoreRatingPrompt</key>\n\t<false/>", "<key>AppStoreRatingPrompt</key>\n\t<true/>")
				.replace("DaysCountTrigger</key>\n\t<integer>0", "DaysCountTrigger</key>\n\t<integer>30")
				.replace("SessionCountTrigger</key>\n\t<integer>0", "SessionCountTrigger</key>\n\t<integer>1"));
		// c-offer is a copy of c-welcome whose tools link becomes a dismiss link, written where
		// the configuration looks for it.
		Files.write(content.resolve("ContentService/Content/c-offer"), new String(Files.readAllBytes(content.resolve("ContentService/Content/c-welcome")),
				StandardCharsets.UTF_8).replace("dfmp://Briefcase\"&gt;Open your tools", "dfmp://Dismiss\"&gt;No thanks").getBytes(StandardCharsets.UTF_8));
		App.isAppStartPopupsDisplayed = false; // a new process
		// Counted from now, no days have passed, so the 30-day trigger is not met.
		AppSharedPreferences.Macroview.setInstallTime(System.currentTimeMillis()); // a fresh install
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		BrowseJobTest.waitFor("the start popup", () -> ShadowDialog.getLatestDialog() != null);
		// no rate prompt yet; the popup's link closes the popup, not the screen
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Dialog popup = ShadowDialog.getLatestDialog();
		WebView page = (WebView) popup.findViewById(R.id.popupWebview);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("No thanks"));
		// true means the app handled the link itself instead of letting the WebView load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dfmp://Dismiss"));
		assertFalse(popup.isShowing());
		assertFalse(main.isFinishing());

		// 31 days on, the next start asks for a rating
		AppSharedPreferences.Macroview.setInstallTime(System.currentTimeMillis() - 31 * 24 * 3600 * 1000L);
		AppRunner.startMainScreen();
		BrowseJobTest.waitFor("the rate prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Enjoying the app? Please rate it.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void twoStartPopupsShownTogetherEachBookmarkTheirOwnItem() throws Exception {
		new ToolsJobTest().freshStores();
		serveConfiguration(config -> config.replace("<key>AppStartPopups</key>\n\t<array/>", "<key>AppStartPopups</key>\n\t<array>"
				+ "<dict><key>CID</key><string>c-welcome</string><key>TimeIntervalBeforeDisplay</key><integer>1</integer></dict>"
				+ "<dict><key>CID</key><string>c-spa</string><key>TimeIntervalBeforeDisplay</key><integer>1</integer></dict></array>"));
		App.isAppStartPopupsDisplayed = false; // a new process
		Activity main = AppRunner.startMainScreen();
		// Both popups have the same one-second delay; the wait holds until both are shown on this
		// screen.
		BrowseJobTest.waitFor("both popups", () -> popups(main).size() == 2);
		for (WebView page : popups(main)) {
			// Each page's own client handles its link, so each popup must bookmark its own item,
			// not the one shown last.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dfmp://Bookmark");
		}
		assertTrue(BookmarkManager.getInstance().isBookmarked("c-welcome"));
		assertTrue(BookmarkManager.getInstance().isBookmarked("c-spa"));
	}

	@Test
	public void scheduledPopupsEndWithTheScreenThatShowsThemAndTheNextScreenShowsThem() throws Exception {
		serveConfiguration(config -> config.replace("<key>ScheduledPopups</key>\n\t<array/>", "<key>ScheduledPopups</key>\n\t<array><dict><key>CID</key>"
				+ "<string>c-welcome</string><key>TimeIntervalBeforeDisplay</key><integer>2</integer><key>TimeInterval</key><integer>1</integer></dict></array>"));
		App.isScheduledPopupsDisplayed = false; // a new process
		ActivityController<? extends Activity> main = AppRunner.mainScreen();
		// The screen is ended only once the flag says the popup was scheduled, so scheduled work
		// exists when its screen ends.
		BrowseJobTest.waitFor("the popup scheduled", () -> App.isScheduledPopupsDisplayed);
		main.pause().stop().destroy();
		// Three seconds, more than the two-second delay, give a pending popup time to appear on
		// the ended screen; none may.
		AppRunner.waitForNextActivity(main.get(), 3000);
		assertTrue(popups(main.get()).isEmpty());
		// The flag is not cleared, yet the next screen must still show the popup.
		Activity next = AppRunner.startMainScreen();
		BrowseJobTest.waitFor("the popup on the next screen", () -> !popups(next).isEmpty());
	}

	/** The pages of the popups shown on the activity (screens of the tests before may show theirs). */
	static List<WebView> popups(Activity activity) {
		List<WebView> pages = new ArrayList<WebView>();
		for (Dialog popup : ShadowDialog.getShownDialogs()) {
			if (popup.findViewById(R.id.popupWebview) != null && ((ContextWrapper) popup.getContext()).getBaseContext() == activity) {
				pages.add((WebView) popup.findViewById(R.id.popupWebview));
			}
		}
		return pages;
	}

	@Test
	public void theTabStripAndTheCurrentCategoryFollowTheCategoryShown() throws Exception {
		// the Home tab's first category, News, has no group navigation: the tab strip starts hidden
		serveConfiguration(config -> config.replaceFirst("(<string>news</string>[\\s\\S]*?<key>DisplayGroupNav</key>\\s*)<true/>", "$1<false/>"));
		// Cleared so the check below sees only the value set by this start.
		App.currentCategoryKey = null; // a new process
		// its second group three times as long, more than the screen holds
		String news = new String(Files.readAllBytes(content.resolve("ContentService/ContentList/news")), StandardCharsets.UTF_8);
		// The span runs from the first dict after the last ContentHeaders key to its closing
		// array. It is inserted twice more before that closing tag, so those entries appear three
		// times. If either index is -1, substring throws.
		int start = news.indexOf("<dict>", news.lastIndexOf("<key>ContentHeaders</key>")), end = news.indexOf("</array>", start);
		Files.write(content.resolve("ContentService/ContentList/news"), (news.substring(0, end) + news.substring(start, end) + news.substring(start, end)
				+ news.substring(end)).getBytes(StandardCharsets.UTF_8));
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		assertEquals(View.GONE, main.findViewById(android.R.id.tabs).getVisibility());
		assertEquals("news", App.currentCategoryKey);

		// scrolled down and back up, each row shown but a group's last shows its separator, recycled or not
		ExpandableListView list = BrowseJobTest.page(main, 0);
		BrowseJobTest.waitFor("the news", () -> list.getChildCount() > 1);
		// Sixty steps of 20 px down, then sixty back up: 1200 px each way. Rows are recycled in
		// both directions, and the list ends back at the top.
		for (int step = 0; step < 120; step++) {
			list.scrollListBy(step < 60 ? 20 : -20);
			AppRunner.idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				// Each child index is offset by the first visible flat position, then unpacked
				// into group and child.
				long packed = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
				int group = ExpandableListView.getPackedPositionGroup(packed), child = ExpandableListView.getPackedPositionChild(packed);
				// Group rows give child -1 and are skipped; only child rows carry the separator
				// rule.
				if (child >= 0) {
					assertEquals(group + "/" + child, child == list.getExpandableListAdapter().getChildrenCount(group) - 1 ? View.GONE : View.VISIBLE,
							list.getChildAt(i).findViewById(R.id.cellSeparator).getVisibility());
				}
			}
		}
		assertEquals(0, list.getFirstVisiblePosition());

		// the Home tab's third category, Featured, has it
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		AppRunner.idle();
		assertEquals("featured", App.currentCategoryKey);
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.tabs).getVisibility());
	}
}
