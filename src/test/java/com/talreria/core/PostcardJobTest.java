/*
 * Taps the "Send a postcard" header and checks that the intent targets TemplateActivity with
 * postcardId "pc-greetings". It then starts that screen, waits for its WebView to be loaded with
 * the postcard HTML, and passes the page's dfmp Email link to the WebViewClient. The result
 * expected is an ACTION_CHOOSER that wraps an ACTION_SEND.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The postcard job: content of type VirtualPostcards opens TemplateActivity with its id, which
 * shows that postcard, whose link sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PostcardJobTest {

	@Test
	public void aPostcardContentOpensTemplateActivityWithItsIdAndItsLinkSendsIt() throws Exception {
		Activity main = AppRunner.startMainScreen();
		QrScanJobTest.tapHeader(main, "Send a postcard");
		Intent postcard = shadowOf(main).getNextStartedActivity();
		assertEquals(TemplateActivity.class.getName(), postcard.getComponent().getClassName());
		assertEquals("pc-greetings", postcard.getStringExtra("postcardId"));

		Activity template = AppRunner.start(postcard);
		// The page is found as the first child of android.R.id.content, so it must be the screen's
		// root view.
		WebView page = (WebView) ((ViewGroup) template.findViewById(android.R.id.content)).getChildAt(0);
		BrowseJobTest.waitFor("the postcard page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
		assertTrue(String.valueOf(shown), shown != null && shown.data.contains("Greetings from the venue"));

		// its send link: the e-mail chooser with the card's text
		String send = "dfmp://Email/subject=Greetings%20from%20the%20venue&body=Wish%20you%20were%20here!";
		// Inside the HTML the link's "&" is escaped as "&amp;", as in an attribute value.
		assertTrue(shown.data, shown.data.contains(send.replace("&", "&amp;")));
		// Stands in for tapping the link; the body "Wish%20you%20were%20here!" must arrive decoded
		// as "Wish you were here!".
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, send);
		Intent chooser = shadowOf(template).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Wish you were here!", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
