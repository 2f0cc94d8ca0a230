package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import contentservice.ContentServiceStandIn;

/**
 * The content actions: each link in the bodies of the bundled items, tapped in the entry screen,
 * goes through the entry WebView's client to BaseAppActivityFragmentHelper.doAction, which sends
 * its intent, opens its screen or changes its store, and reports the action to the content service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BrowseJobTest.RealTabHost.class, BrowseJobTest.RealTabSpec.class })
public class ContentActionsJobTest {

	private static final String PAGE = "http://127.0.0.1:8081/pages/about.html";

	/** The reports of the tapped actions that the content service must receive. */
	private static final List<String> REPORTS = new ArrayList<String>();

	/** An entry screen opened from the main screen, and the links of its body not yet tapped. */
	static class Entry {
		final Activity activity;
		final WebView web;
		final List<String> links = new ArrayList<String>();
		final List<String> reported = new ArrayList<String>();

		Entry(Activity main, String title) throws Exception {
			EntryViewJobTest.tapRow(main, title);
			activity = AppRunner.startNext(main);
			web = (WebView) activity.findViewById(R.id.contentWebView);
			// Every href of the loaded body, in document order. These are the links each entry
			// expects to be tapped.
			Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(EntryViewJobTest.loadedBody(activity));
			while (m.find()) {
				// The body escapes "&" in attributes as "&amp;". The WebView hands the client the
				// unescaped URL, so the list must hold that form.
				links.add(m.group(1).replace("&amp;", "&"));
			}
		}

		/** Taps the link as the WebView would hand it over; returns the WebView client's answer. */
		boolean tap(String link) {
			// Removing the link makes each one tappable once, and lets done() prove every link of
			// the body was tapped.
			assertTrue(link + " is not in the body", links.remove(link));
			// Cleared so that getTextOfLatestToast only sees a toast raised by this tap.
			ShadowToast.reset();
			WebViewClient client = shadowOf(web).getWebViewClient();
			boolean handled = client.shouldOverrideUrlLoading(web, link);
			// Runs the work the action posted to the main looper before the caller checks for
			// activities, dialogs or toasts.
			AppRunner.idle();
			// Every tap is expected to be reported. A caller removes a link from this list when
			// its action is handled in the entry screen and sends no report.
			reported.add(link);
			return handled;
		}

		/** Taps the link and returns the activity it starts. */
		Intent open(String link) {
			assertTrue(tap(link));
			Intent next = next();
			assertNotNull(link + " started nothing", next);
			return next;
		}

		/** Taps the link and returns the intent offered in the chooser it opens. */
		Intent choose(String link) {
			Intent chooser = open(link);
			// Email, SMS, share and calendar intents come wrapped in a chooser, with the real
			// intent under EXTRA_INTENT.
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		}

		void done() {
			assertTrue("not tapped: " + links, links.isEmpty());
			// The entry screen gives no group, so each report carries this item id and an empty
			// gid.
			String cid = activity.getIntent().getStringExtra("entryId");
			for (String link : reported) {
				// Form-encoded the same way the app sends it, so the text matches the request
				// query as a substring.
				REPORTS.add("cid=" + cid + "&gid=&dfmp=" + URLEncoder.encode(link));
			}
		}
	}

	static Intent next() {
		// Read from the application, not the activity, so starts made from any screen are seen.
		// Each call takes one intent off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The app reports actions with Apache's DefaultHttpClient, whose first use sets up SSL (Robolectric's
	 * conscrypt reads its CA store, for a minute or more) and holds every report until then: set it
	 * up at once, while the app starts, as a device has it ready.
	 */
	static void warmUpHttpClient() {
		// A separate thread, so the slow SSL setup runs alongside the app start instead of
		// blocking the test.
		new Thread() {
			@Override
			public void run() {
				org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
			}
		}.start();
	}

	/** Waits (up to two minutes, see warmUpHttpClient) for the request to reach the content service. */
	static void waitForRequest(String path, String query) throws InterruptedException {
		// 2400 rounds of 50 ms make the two minutes.
		for (int i = 0; i < 2400; i++) {
			for (ContentServiceStandIn.Request r : ContentServiceStandIn.requests()) {
				// A substring match, so the caller can give any part of the query, such as one
				// that leaves out a timestamp or other parameters.
				if (r.path.equals(path) && r.query.contains(query)) {
					return;
				}
			}
			// Runs the main looper so that app work posted while waiting can go on.
			AppRunner.idle();
			Thread.sleep(50);
		}
		throw new AssertionError("no request " + path + "?" + query);
	}

	/** The pager the intent starts: the category selected in its tab bar, then the texts of the page it shows. */
	static List<String> shownCategory(Intent intent) throws Exception {
		FragmentTabsPager pager = (FragmentTabsPager) AppRunner.start(intent);
		TabWidget bar = ((TabHost) pager.findViewById(android.R.id.tabhost)).getTabWidget();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// Only the selected tab's texts are added, so the first text returned names the
			// category the intent selected.
			if (bar.getChildTabViewAt(i).isSelected()) {
				texts.addAll(BrowseJobTest.texts(bar.getChildTabViewAt(i)));
			}
		}
		texts.addAll(BrowseJobTest.texts(BrowseJobTest.page(pager, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem())));
		return texts;
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Asserts this tap actually showed the dialog. It is dismissed so that later dialog checks
		// find a fresh one.
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void eachActionLinkOfTheBundledContentDoesWhatItsBranchSays() throws Exception {
		warmUpHttpClient();
		Activity main = AppRunner.startMainScreen();

		Entry welcome = new Entry(main, "Welcome");
		Intent intent = welcome.open("dfmp://Content/c-spa");
		assertEquals(EntryViewFragmentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("c-spa", intent.getStringExtra("entryId"));
		// a list link and a group link open their tab on their category, selected in the tab bar
		intent = welcome.open("dfmp://ContentList/gallery");
		assertEquals(FragmentTabsPager.class.getName(), intent.getComponent().getClassName());
		assertEquals("gallery", intent.getStringExtra("category"));
		assertEquals(0, intent.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		List<String> shown = shownCategory(intent);
		assertEquals(shown.toString(), "Gallery", shown.get(0));
		assertTrue(shown.toString(), shown.contains("Play for fun") && !shown.contains("Contact us"));
		intent = welcome.open("dfmp://ContentGroup/offers");
		assertEquals("offers", intent.getStringExtra("category"));
		assertEquals(1, intent.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		shown = shownCategory(intent);
		assertEquals(shown.toString(), "Offers", shown.get(0));
		assertTrue(shown.toString(), shown.contains("Spa week"));
		intent = welcome.open("dfmp://Search/jazz");
		assertEquals(Intent.ACTION_SEARCH, intent.getAction());
		assertEquals("jazz", intent.getStringExtra("query"));
		// the pager started for it shows the results of the query; one that finds nothing says so
		ExpandableListView results = BrowseJobTest.page((FragmentTabsPager) AppRunner.start(intent), 0);
		// The search results load in the background and must be waited for.
		BrowseJobTest.waitFor("the results", () -> BrowseJobTest.texts(results).contains("Jazz night") && !BrowseJobTest.texts(results).contains("Contact us"));
		assertTrue(BrowseJobTest.requests(), BrowseJobTest.requests().contains("search=jazz"));
		// putExtra changes the same intent, so this pager is started with the query "zebra".
		ExpandableListView none = BrowseJobTest.page((FragmentTabsPager) AppRunner.start(intent.putExtra("query", "zebra")), 0);
		BrowseJobTest.waitFor("no results", () -> none.getVisibility() == View.GONE);
		assertEquals(welcome.activity.getString(R.string.no_results),
				((TextView) ((View) none.getParent()).findViewById(android.R.id.empty)).getText().toString());
		// a bare Search opens the system search UI, no screen of the app
		assertTrue(welcome.tap("dfmp://Search"));
		// Handled, yet no activity of the app is started.
		assertNull(next());
		// the guide came with the app (index.plist) and is up to date; the menu is queued and fetched
		String guide = "http://127.0.0.1:8081/docs/guide.pdf", menu = "http://127.0.0.1:8081/docs/menu.pdf";
		DownloadManager downloads = DownloadManager.getInstance(welcome.activity);
		// The guide is already stored from the bundled index, so its Download link only tells the
		// user so.
		assertNotNull(downloads.getDownloadedFile(guide));
		assertTrue(welcome.tap("dfmp://Download/" + guide));
		assertEquals(welcome.activity.getString(R.string.item_already_downloaded), dialogMessage());
		assertNull(downloads.getDownloadedFile(menu));
		// a file the server does not have is queued first, and fails: nothing is kept for it
		String missing = "http://127.0.0.1:8081/docs/missing.pdf";
		// Queued ahead of the menu, so the menu's arrival shows a failed download does not stall
		// the queue behind it.
		downloads.downloadAndSave(missing);
		assertTrue(welcome.tap("dfmp://Download/" + menu));
		assertEquals(welcome.activity.getString(R.string.item_queued), dialogMessage());
		BrowseJobTest.waitFor("menu.pdf downloaded", () -> downloads.getDownloadedFile(menu) != null);
		assertNotNull("menu.pdf not downloaded", downloads.getDownloadedFile(menu));
		assertNull(downloads.getDownloadedFile(missing));
		// a file kept without an eTag counts as updated when the server sends one
		DownloadedFile untagged = downloads.getDownloadedFile(menu);
		// With the stored eTag cleared, any eTag the server sends counts as newer.
		untagged.seteTag(null);
		assertTrue(downloads.isUpdatedVersionExists(untagged));
		intent = welcome.open("dfmp://Briefcase");
		assertTrue(intent.getBooleanExtra(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE, false));
		welcome.done();

		Entry contact = new Entry(main, "Contact us");
		// "tel:+15555550123" is 16 characters, over the 14 needed to dial.
		intent = contact.open("tel:+15555550123");
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals(Uri.parse("tel:+15555550123"), intent.getData());
		intent = contact.open("dfmp://Dial/+15555550123");
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals(Uri.parse("tel:+15555550123"), intent.getData());
		intent = contact.choose("sms:+15555550123");
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals(Uri.parse("sms:+15555550123"), intent.getData());
		intent = contact.choose("dfmp://SMS/to=%2B15555550123&body=Hello");
		assertEquals(Uri.parse("sms:+15555550123"), intent.getData());
		assertEquals("Hello", intent.getStringExtra("sms_body"));
		intent = contact.choose("dfmp://Email/to=desk%40example.com&subject=Hello&body=Hi%20there");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertArrayEquals(new String[] { "desk@example.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi there", intent.getStringExtra(Intent.EXTRA_TEXT));
		intent = contact.open("dfmp://Browser/" + PAGE);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(PAGE), intent.getData());
		// redirects are left to the entry's WebView, which loads the page itself
		for (String redirect : new String[] { "Redirect", "InBrowserUrlRedirect" }) {
			// Blanked first, so the assertion cannot pass on PAGE left over from the previous loop
			// round.
			contact.web.loadUrl("about:blank");
			assertTrue(contact.tap("dfmp://" + redirect + "/" + PAGE));
			assertEquals(PAGE, shadowOf(contact.web).getLastLoadedUrl());
			assertNull(next());
		}
		contact.done();

		Entry spa = new Entry(main, "Spa and wellness");
		intent = spa.open("dfmp://Map/c-spa");
		assertEquals(FragmentTabsPager.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isMap", false));
		assertEquals("c-spa", intent.getStringExtra("category"));
		assertEquals("venue-map", intent.getStringExtra("tag"));
		intent = spa.open("dfmp://MapList/venue-map");
		assertEquals(FragmentTabsPager.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getExtras().toString(), intent.getExtras().toString().contains("=venue-map"));
		// the entry screen keeps Bookmark links to itself
		assertTrue(spa.tap("dfmp://Bookmark"));
		// Bookmark is handled in the entry screen and sends no report, so done() must not expect
		// one.
		spa.reported.remove("dfmp://Bookmark");
		assertTrue(BookmarkManager.getInstance().isBookmarked("c-spa"));
		assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
		intent = spa.open("dfmp://Note");
		assertEquals(EditNotesActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(intent.getSerializableExtra("note"));
		assertTrue(spa.tap("dfmp://Rate"));
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertNotNull(rate.findViewById(R.id.fifthStar));
		rate.dismiss();
		intent = spa.open("dfmp://PhotoShare/");
		assertEquals(ImageThumbnailsActivity.class.getName(), intent.getComponent().getClassName());
		intent = spa.open("dfmp://EmbeddedVideo/" + PAGE);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(PAGE), intent.getData());
		spa.done();

		Entry jazz = new Entry(main, "Jazz night");
		intent = jazz.choose("dfmp://Calendar/Add/?start=2025-01-10T20:00:00&end=2025-01-10T23:00:00&title=Jazz%20night&location=Lounge");
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals("Jazz night", intent.getStringExtra("title"));
		assertEquals("Lounge", intent.getStringExtra("eventLocation"));
		assertTime(2025, Calendar.JANUARY, 10, 20, intent.getLongExtra("beginTime", 0));
		assertTime(2025, Calendar.JANUARY, 10, 23, intent.getLongExtra("endTime", 0));
		assertTrue(jazz.tap("dfmp://PushTag/Change?tags=jazz"));
		intent = jazz.open("dfmp://Passkey");
		assertEquals(EditPasskeyActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(PasskeysManager.getInstance().havePasskey("vip"));
		intent = jazz.open("dfmp://Passkey/Add/vip");
		assertTrue(PasskeysManager.getInstance().havePasskey("vip"));
		assertEquals("Passkey added.", ShadowToast.getTextOfLatestToast());
		assertEquals(FragmentTabsPager.class.getName(), intent.getComponent().getClassName());
		// Adding a passkey opens the pager and finishes the entry screen.
		assertTrue(jazz.activity.isFinishing());
		jazz.done();

		Entry play = new Entry(main, "Play for fun");
		intent = play.open("dfmp://Item/play4fun");
		assertEquals("com.evnerel.sgp4f.UnityPlayerActivity", intent.getComponent().getClassName());
		// the games are separate apps, not in this build: their links start nothing
		for (String link : new ArrayList<String>(play.links)) {
			assertTrue(link, play.tap(link));
			assertNull(link, next());
		}
		play.done();
		// a link no branch knows is left to the WebView to load
		assertFalse(shadowOf(play.web).getWebViewClient().shouldOverrideUrlLoading(play.web, "dfmp://Teleport/moon"));
		assertNull(next());

		// every action was reported to the content service
		for (String report : REPORTS) {
			waitForRequest("/ContentService/Content/AddAction", report);
		}
		// The PushTag link reports through the push service rather than as a content action.
		waitForRequest("/ContentService/Push/ChangeTags", "&tags=jazz");
	}

	static void assertTime(int year, int month, int day, int hour, long millis) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		assertEquals(year, time.get(Calendar.YEAR));
		assertEquals(month, time.get(Calendar.MONTH));
		assertEquals(day, time.get(Calendar.DAY_OF_MONTH));
		assertEquals(hour, time.get(Calendar.HOUR_OF_DAY));
		// Every calendar time in the bundled content falls on the hour.
		assertEquals(0, time.get(Calendar.MINUTE));
	}
}
