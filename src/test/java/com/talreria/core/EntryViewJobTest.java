package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuView;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.BookmarkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Viewing a content entry: a list row of the main screen opens the entry screen, which shows the
 * item's body with its title and image in its WebView and its toolbar (bookmark, rate, share); the
 * old-UI entry screen shows the configured content toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryViewJobTest {

	@Test
	public void anItemOpenedFromTheMainScreenShowsItsBodyAndToolbar() throws Exception {
		Activity main = AppRunner.startMainScreen();
		tapRow(main, "Welcome");
		Activity entry = AppRunner.startNext(main);
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertEquals("c-welcome", entry.getIntent().getStringExtra("entryId"));

		String body = loadedBody(entry);
		assertTrue(body, body.startsWith("<h1>Welcome</h1>"));
		assertTrue(body, body.contains("<img src=\"http://127.0.0.1:8081/images/welcome.png\"/>"));
		assertTrue(body, body.contains("<a href=\"dfmp://Content/c-spa\">Read about the spa</a>"));
		// the header names the tab and the category the item was opened from
		assertEquals("Home", ((TextView) findById(entry, R.id.entryTabName)).getText().toString());
		assertEquals("News", ((TextView) findById(entry, R.id.entryCatgName)).getText().toString());

		// the toolbar: bookmark, rate and a share menu in the action bar
		List<MenuView.ItemView> buttons = actionButtons(entry.getWindow().getDecorView(), new ArrayList<MenuView.ItemView>());
		assertEquals(3, buttons.size());
		assertFalse(BookmarkManager.getInstance().isBookmarked("c-welcome"));
		((View) buttons.get(0)).performClick();
		assertTrue(BookmarkManager.getInstance().isBookmarked("c-welcome"));
		assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());

		((View) buttons.get(1)).performClick();
		AppRunner.idle();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertNotNull(rate.findViewById(R.id.fifthStar));

		MenuItem share = buttons.get(2).getItemData();
		assertEquals(3, share.getSubMenu().size());
		clickSubItem(entry, share, "Twitter");
		Intent tweet = shadowOf(entry).getNextStartedActivity();
		assertEquals(PostToTwitterActivity.class.getName(), tweet.getComponent().getClassName());
		assertTrue(tweet.getStringExtra("body"), tweet.getStringExtra("body").startsWith("Welcome - "));
		clickSubItem(entry, share, "Facebook");
		assertEquals(PostToFacebookActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		clickSubItem(entry, share, "Gmail");
		Intent mail = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Talreria Demo: Welcome", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// the old-UI entry screen, opened with the same intent, shows the configured content toolbar
		Activity old = AppRunner.start(new Intent(entry, EntryViewActivity.class).putExtra("entryId", "c-spa"));
		assertTrue(loadedBody(old).startsWith("<h1>Spa and wellness</h1>"));
		assertEquals(View.VISIBLE, old.findViewById(R.id.actionsContainer).getVisibility());
		assertEquals(View.VISIBLE, old.findViewById(R.id.shareButton).getVisibility());
		// c-spa is not bookmarked yet: the toolbar offers to bookmark it
		assertEquals(View.VISIBLE, old.findViewById(R.id.setBookmarkButton).getVisibility());
		assertEquals(View.GONE, old.findViewById(R.id.removeBookmarkButton).getVisibility());
		old.findViewById(R.id.setBookmarkButton).performClick();
		assertTrue(BookmarkManager.getInstance().isBookmarked("c-spa"));
		assertEquals(View.VISIBLE, old.findViewById(R.id.removeBookmarkButton).getVisibility());
		// it may be shared by mail (IsForTellFriend): the toolbar's Email button sends it
		old.findViewById(R.id.actionsContainer).findViewById(R.id.toEmail).performClick();
		mail = shadowOf(old).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Talreria Demo: Spa and wellness", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void bothEntryScreensOpenedWithAPageUrlFollowItsLinksShowBodiesAndReleaseTheLocation() throws Exception {
		AppRunner.startMainScreen();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		for (Class<? extends Activity> type : Arrays.asList(EntryViewActivity.class, EntryViewFragmentActivity.class)) {
			// opened with a page's url (no entry), the page asks for the device location
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
					.putExtra("url", "http://127.0.0.1:8081/pages/about.html").putExtra("isHtmlActiveLocation", true)).setup();
			Activity entry = controller.get();
			assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(entry));
			// a tapped Content link opens that entry
			WebView web = (WebView) entry.findViewById(R.id.contentWebView);
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://Content/c-spa"));
			assertEquals("c-spa", shadowOf(entry).getNextStartedActivity().getStringExtra("entryId"));
			// the entry screen's bookmark button, with no entry to bookmark, does nothing
			if (type == EntryViewFragmentActivity.class) {
				AppRunner.idle();
				((View) actionButtons(entry.getWindow().getDecorView(), new ArrayList<MenuView.ItemView>()).get(0)).performClick();
			}

			// a body whose viewport tag ends in a plain ">" is shown without that tag
			ContentItem item = new ContentItem();
			ReflectionHelpers.setField(item, "contentItemDetails", "<p>Hi</p><meta name=\"viewport\" content=\"width=device-width\"><h1>Spa</h1>");
			ReflectionHelpers.setField(item, "contentHeader", new ContentHeader());
			ReflectionHelpers.setField(entry, "contentItem", item);
			ReflectionHelpers.callInstanceMethod(entry, "initData");
			assertEquals("<p>Hi</p><h1>Spa</h1>", shadowOf(web).getLastLoadDataWithBaseURL().data);
			// the screen's shared HTML page cuts that tag the same way
			((SherlockBaseAppActivity) entry).loadHTMLFromCache(item.getContentDetail(), new FrameLayout(entry), entry);
			assertEquals("<p>Hi</p><h1>Spa</h1>", shadowOf(((SherlockBaseAppActivity) entry).htmlWebview).getLastLoadDataWithBaseURL().data);

			// no item while the configuration is not loaded yet: the empty text is shown
			ReflectionHelpers.setField(entry, "contentItem", null);
			Thread.sleep(1500); // configuration loads started before have ended
			Object config = ReflectionHelpers.getStaticField(BaseAppHelper.class, "applicationConfiguration");
			ReflectionHelpers.setStaticField(BaseAppHelper.class, "applicationConfiguration", null);
			try {
				ReflectionHelpers.callInstanceMethod(entry, "initData");
			} finally {
				ReflectionHelpers.setStaticField(BaseAppHelper.class, "applicationConfiguration", config);
			}
			assertEquals(View.VISIBLE, entry.findViewById(R.id.empty).getVisibility());

			// closed, the screen takes no more location updates
			controller.pause().stop().destroy();
			assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(entry));
		}
	}

	/** The HTML the entry screen gave its WebView, once the content item has arrived. */
	static String loadedBody(Activity entry) throws InterruptedException {
		WebView web = (WebView) entry.findViewById(R.id.contentWebView);
		ShadowWebView.LoadDataWithBaseURL data = null;
		for (int i = 0; i < 200 && data == null; i++) {
			AppRunner.idle();
			data = shadowOf(web).getLastLoadDataWithBaseURL();
			Thread.sleep(50);
		}
		assertNotNull("the entry loaded no body", data);
		Thread.sleep(300);
		AppRunner.idle();
		return data.data;
	}

	/** Taps the list row or tile that shows the text, as a finger would. */
	static void tapRow(Activity activity, String text) {
		BrowseJobTest.waitFor("a row showing " + text, () -> MapJobTest.withText(activity.getWindow().getDecorView(), text) != null);
		View view = MapJobTest.withText(activity.getWindow().getDecorView(), text);
		while (!(view.getParent() instanceof ExpandableListView)) {
			if (view.hasOnClickListeners()) {
				view.performClick();
				AppRunner.idle();
				return;
			}
			view = (View) view.getParent();
		}
		ExpandableListView list = (ExpandableListView) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		AppRunner.idle();
	}

	private static void clickSubItem(Activity entry, MenuItem menu, String title) {
		for (int i = 0; i < menu.getSubMenu().size(); i++) {
			MenuItem item = menu.getSubMenu().getItem(i);
			if (title.equals(item.getTitle().toString())) {
				((MenuBuilder) menu.getSubMenu()).performItemAction(item, 0);
				AppRunner.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static List<MenuView.ItemView> actionButtons(View view, List<MenuView.ItemView> found) {
		if (view instanceof MenuView.ItemView && view.getVisibility() == View.VISIBLE) {
			found.add((MenuView.ItemView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			actionButtons(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}

	private static View findById(Activity activity, int id) {
		return activity.getWindow().getDecorView().findViewById(id);
	}
}
