package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import twitter4j.conf.ConfigurationBuilder;
import twitterapi.TwitterStandIn;

/**
 * The Twitter share job: from an entry's share menu the user signs in to Twitter in the browser,
 * comes back to the post screen through the oauth:// callback and posts the (edited) text; the
 * tokens are kept, so the next share posts at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareJobTest {

	@BeforeClass
	public static void startTwitterStandIn() throws Exception {
		// the port twitter4j's own configuration (twitter4j.properties) points at
		TwitterStandIn.start(new URL(new ConfigurationBuilder().build().getRestBaseURL()).getPort());
	}

	/** Main screen -> "Spa and wellness": the entry screen. */
	static Activity openEntry() throws Exception {
		Activity main = AppRunner.startMainScreen();
		BrowseJobTest.waitFor("the list row Spa and wellness", () -> clickListRow(main.getWindow().getDecorView(), "Spa and wellness"));
		return AppRunner.startNext(main);
	}

	/** The entry screen's action bar share menu -> the named item: the screen it opens. */
	static Activity share(Activity entry, String target) throws Exception {
		shareMenuButton(entry.getWindow().getDecorView(), target).performClick();
		AppRunner.idle();
		// The share submenu opens as a popup list, so the row is clicked in that popup and not in
		// the activity's views.
		assertTrue(clickListRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), target));
		return AppRunner.startNext(entry);
	}

	static boolean clickListRow(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (hasText(list.getChildAt(i), text)) {
					// Child indexes start at the first visible row. For example, with first
					// visible position 4, child 2 is position 6.
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickListRow(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The action bar button whose submenu holds the item. */
	private static View shareMenuButton(View view, String item) {
		// Action bar buttons implement MenuView.ItemView, which exposes the MenuItem behind the
		// button.
		if (view instanceof MenuView.ItemView) {
			MenuItem data = ((MenuView.ItemView) view).getItemData();
			for (int i = 0; data.hasSubMenu() && i < data.getSubMenu().size(); i++) {
				if (item.equals(data.getSubMenu().getItem(i).getTitle().toString())) {
					return view;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shareMenuButton(((ViewGroup) view).getChildAt(i), item);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The user signs in on the page the browser opened: the screen of the app's callback, to which Twitter sends the browser on. */
	static Activity signIn(Activity screen, Intent browser) throws Exception {
		HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 and its Location, the app's callback, can be
		// read.
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		List<ResolveInfo> apps = screen.getPackageManager().queryIntentActivities(callback, 0);
		// Exactly one screen of the app may handle the callback.
		assertEquals(1, apps.size());
		callback.setClassName(screen, apps.get(0).activityInfo.name);
		return AppRunner.start(callback);
	}

	private static void post(Activity screen, String text) {
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.TwitterText)).setText(text);
		screen.findViewById(R.id.post).performClick();
		AppRunner.idle();
	}

	@Test
	public void signInOncePostTheEditedTextAndPostAgainWithTheKeptTokens() throws Exception {
		Activity entry = openEntry();
		Activity screen = share(entry, "Twitter");
		assertEquals(PostToTwitterActivity.class, screen.getClass());
		String text = ((EditText) screen.findViewById(R.id.TwitterText)).getText().toString();
		// The prefilled text starts with the entry title and the app line.
		assertTrue(text, text.startsWith("Spa and wellness - Seen in the Talreria Demo app\n\n"));

		// not signed in: a request token, and the browser opens Twitter's sign-in page
		assertEquals("Please authorize this app!", ShadowToast.getTextOfLatestToast());
		// Waits up to 5 s for the sign-in page to be opened.
		Intent browser = AppRunner.waitForNextActivity(screen, 5000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// the user edits the text and leaves the browser without signing in: nothing can be posted
		post(screen, "Relaxing at the spa");
		assertFalse(screen.isFinishing());
		assertTrue(TwitterStandIn.statuses().isEmpty());

		// the user signs in; Twitter sends the browser on to the app's callback, whose screen keeps the text
		Activity signedIn = signIn(screen, browser);
		assertEquals("Relaxing at the spa", ((EditText) signedIn.findViewById(R.id.TwitterText)).getText().toString());

		signedIn.findViewById(R.id.post).performClick();
		AppRunner.idle();
		assertEquals("Message successfully posted on Twitter.", ShadowToast.getTextOfLatestToast());
		assertTrue(signedIn.isFinishing());
		assertEquals(1, TwitterStandIn.statuses().size());
		assertEquals("Relaxing at the spa", TwitterStandIn.statuses().get(0).text);

		// a second share posts with the kept tokens: no new sign-in
		Activity again = share(entry, "Twitter");
		// No browser opens within 1 s, because the kept tokens are used.
		assertNull(AppRunner.waitForNextActivity(again, 1000));
		post(again, "Back at the spa");
		assertTrue(again.isFinishing());
		assertEquals(2, TwitterStandIn.statuses().size());
		assertEquals("Back at the spa", TwitterStandIn.statuses().get(1).text);
		// Both posts used the same access token.
		assertEquals(TwitterStandIn.statuses().get(0).accessToken, TwitterStandIn.statuses().get(1).accessToken);
		List<String> calls = TwitterStandIn.calls();
		// Exactly one request token and one access token were fetched across all the shares.
		assertEquals(calls.toString(), 1, Collections.frequency(calls, "POST /oauth/request_token"));
		assertEquals(calls.toString(), 1, Collections.frequency(calls, "POST /oauth/access_token"));

		// an empty text: Twitter refuses it, the app shows no success and stays on the screen
		Activity empty = share(entry, "Twitter");
		post(empty, "");
		assertFalse(empty.isFinishing());
		// No toast at all: post() cleared the toasts, and a refused post shows none.
		assertNull(ShadowToast.getTextOfLatestToast());
		// Three update calls were made, two accepted and the empty one refused, so the empty text
		// did reach Twitter.
		assertEquals(3, Collections.frequency(TwitterStandIn.calls(), "POST /1.1/statuses/update.json"));
		assertEquals(2, TwitterStandIn.statuses().size());
	}
}
