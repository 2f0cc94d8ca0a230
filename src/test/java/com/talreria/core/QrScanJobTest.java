package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan job: the "Scan a code" content starts the scanner; the scan is kept in the history and
 * acted on by ViewQRItem (a dfmp action runs, a URL opens in the browser, text is searched);
 * QRItemsHistory lists the scans and opens them again.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanJobTest {

	/** Taps the content header with that title in the activity's category list, once a list holds it. */
	static void tapHeader(Activity activity, String title) {
		// waitFor retries the tap until a shown list holds the title.
		BrowseJobTest.waitFor("a list holding " + title, () -> ToolsJobTest.tapEntry(activity.getWindow().getDecorView(), title));
	}

	/** Taps "Scan a code" and lets the scanner read the text; returns what the scanner opens. */
	private static Intent scan(Activity main, String text) throws Exception {
		tapHeader(main, "Scan a code");
		Intent scanner = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
		// Without a SCAN_RESULT extra the scanner reads nothing.
		if (text != null) {
			scanner.putExtra("SCAN_RESULT", text);
		}
		Activity capture = AppRunner.start(scanner);
		// The result is null when the scanner opens nothing within 2 s.
		return AppRunner.waitForNextActivity(capture, 2000);
	}

	/** Opens a scanned item and taps the button it shows; returns the screen and url it leads to. */
	private static String open(Intent viewItem) throws Exception {
		assertEquals(ViewQRItem.class.getName(), viewItem.getComponent().getClassName());
		Activity view = AppRunner.start(viewItem);
		// An action opens its screen by itself. Anything else starts nothing within 1 s.
		Intent next = AppRunner.waitForNextActivity(view, 1000);
		if (next == null) {
			// not an action: the URL button or the search button shows
			View browse = view.findViewById(R.id.browse);
			View search = view.findViewById(R.id.search);
			// Exactly one button shows: browse is visible exactly when search is gone.
			assertEquals(browse.getVisibility() == View.VISIBLE, search.getVisibility() == View.GONE);
			(browse.getVisibility() == View.VISIBLE ? browse : search).performClick();
			next = shadowOf(view).getNextStartedActivity();
		}
		String screen = next.getComponent().getClassName();
		// For example, BrowseActivity with url x gives "BrowseActivity x". A missing url extra
		// prints "null".
		return screen.substring(screen.lastIndexOf('.') + 1) + " " + next.getStringExtra("url");
	}

	@Test
	public void scansAreActedOnKeptInTheHistoryAndOpenedAgain() throws Exception {
		Activity main = AppRunner.startMainScreen();

		String url = open(scan(main, "http://127.0.0.1:8081/pages/about.html"));
		assertEquals("BrowseActivity http://127.0.0.1:8081/pages/about.html", url);
		String action = open(scan(main, "dfmp://Note"));
		assertEquals("EditNotesActivity null", action);
		String text = open(scan(main, "Table 12 at the lounge"));
		// Scanned text is %20-encoded into a Google search url.
		assertEquals("BrowseActivity http://www.google.com/search?q=Table%2012%20at%20the%20lounge", text);
		// nothing scanned: the scanner closes, nothing is opened or kept
		assertNull(scan(main, null));

		// no app code starts the history (the scanner's own screen would): started here directly
		Activity history = AppRunner.start(new Intent(main, QRItemsHistory.class));
		ListView list = (ListView) history.findViewById(R.id.contentListView);
		List<String> opened = new ArrayList<String>();
		// Rows must follow scan order. The empty scan kept nothing, so there are three rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.performItemClick(null, i, i);
			Intent viewItem = shadowOf(history).getNextStartedActivity();
			// Items opened from the history carry the from-history flag as Boolean.TRUE.
			assertEquals(Boolean.TRUE, viewItem.getSerializableExtra(ViewQRItem.FROM_HISTORY_PARAM_NAME));
			opened.add(open(viewItem));
		}
		List<String> expected = new ArrayList<String>();
		expected.add(url);
		expected.add(action);
		expected.add(text);
		assertEquals(expected, opened);
	}
}
