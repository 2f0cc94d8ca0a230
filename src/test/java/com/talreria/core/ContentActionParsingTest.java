package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * How BaseAppActivityFragmentHelper.doAction reads an action URL: the scheme prefix it cuts off,
 * the data it decodes for Email, SMS and Calendar, and what it does with an action it does not know;
 * and the links an embedded video becomes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentActionParsingTest {

	@Test
	public void actionUrlsAreCutAfterTheirOwnSchemeAndTheirDataDecoded() throws Exception {
		// Reports go out over the HTTP client, whose first use can hold them for a minute or more,
		// so set it up before the waits for AddAction below.
		ContentActionsJobTest.warmUpHttpClient();
		Activity main = AppRunner.startMainScreen();
		BaseAppActivityFragmentHelper helper = ((SherlockBaseAppActivity) main).getBaseAppActivityHelper();

		// the app's own scheme (dfmp + dfmp_postfix) is as long as it is, not as "dfmp://"
		assertTrue(helper.doAction(null, null, "dfmpthemeadows://Dial/5550100"));
		// next() takes the oldest started activity off the application's queue, so every intent
		// must be taken in order or later checks read the wrong one.
		assertEquals(Uri.parse("tel:5550100"), ContentActionsJobTest.next().getData());
		assertTrue(helper.doAction(null, null, "dfmpthemeadows://Content/c-jazz"));
		assertEquals("c-jazz", ContentActionsJobTest.next().getStringExtra("entryId"));
		// tel: URLs dial only from 14 characters on
		assertTrue(helper.doAction(null, null, "tel:555010012"));
		// "tel:555010012" is 13 characters, one short of 14: doAction still answers true but
		// starts nothing.
		assertNull(ContentActionsJobTest.next());
		assertTrue(helper.doAction(null, null, "tel:5550100123"));
		assertEquals(Uri.parse("tel:5550100123"), ContentActionsJobTest.next().getData());

		// Email: each value URL-decoded, other keys ignored, the last of a repeated key wins
		assertTrue(helper.doAction(null, null, "dfmp://Email/to=a%2Bb%40x.org&subject=Hi&cc=c%40x.org&body=See+you%20at%208%3F&subject=Room%20%26%20board"));
		Intent mail = ContentActionsJobTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "a+b@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The pairs are split on "&" before decoding, so "%26" stays inside the second subject
		// value and gives "Room & board".
		assertEquals("Room & board", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you at 8?", mail.getStringExtra(Intent.EXTRA_TEXT));
		// a pair without "=" is skipped, and empty data gives an empty mail
		assertTrue(helper.doAction(null, null, "dfmp://Email/to=a%40x.org&urgent"));
		mail = ContentActionsJobTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
		// The bare "urgent" pair is dropped without breaking the "to" before it.
		assertArrayEquals(new String[] { "a@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(helper.doAction(null, null, "dfmp://Email/"));
		// With no data at all the mail intent is still built and sent, only with no subject.
		assertNull(((Intent) ContentActionsJobTest.next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		// SMS: the same, for to and body
		assertTrue(helper.doAction(null, null, "dfmp://SMS/body=Meet+at%20the%20bar&to=%2B15550100"));
		Intent sms = ContentActionsJobTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
		// "to" comes after "body" here, so the keys are found by name, not by position.
		assertEquals(Uri.parse("sms:+15550100"), sms.getData());
		assertEquals("Meet at the bar", sms.getStringExtra("sms_body"));
		assertTrue(helper.doAction(null, null, "dfmp://SMS/to=5550100&flash"));
		assertEquals(Uri.parse("sms:5550100"), ((Intent) ContentActionsJobTest.next().getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		// Calendar: fields in any order, the location last, an encoded "&" kept in the title; months map to Calendar's months
		assertTrue(helper.doAction(null, null, "dfmp://Calendar/Add/?title=Brunch%20%26%20buffet&end=2025-12-31T13:45:00&start=2025-12-31T11:30:15&location=Main%20hall"));
		Intent event = ContentActionsJobTest.next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Brunch & buffet", event.getStringExtra("title"));
		assertEquals("Main hall", event.getStringExtra("eventLocation"));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
		// The URL's month 12 must become Calendar.DECEMBER, which is 11, since Calendar months
		// count from 0.
		assertEquals(Calendar.DECEMBER, begin.get(Calendar.MONTH));
		assertEquals(31, begin.get(Calendar.DAY_OF_MONTH));
		assertEquals(11, begin.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, begin.get(Calendar.MINUTE));
		assertEquals(15, begin.get(Calendar.SECOND));
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(event.getLongExtra("endTime", 0));
		assertEquals(13, end.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, end.get(Calendar.MINUTE));

		// an unknown or empty action is not handled, starts nothing, and is still reported
		assertFalse(helper.doAction("news", "c-welcome", "dfmp://Teleport/moon"));
		assertFalse(helper.doAction(null, null, ""));
		assertFalse(helper.doAction(null, null, "http://127.0.0.1:8081/pages/about.html"));
		// None of the three unhandled calls may have started an activity.
		assertNull(ContentActionsJobTest.next());
		// The link is sent form-encoded, so "://" arrives as "%3A%2F%2F".
		ContentActionsJobTest.waitForRequest("/ContentService/Content/AddAction", "cid=c-welcome&gid=news&dfmp=dfmp%3A%2F%2FTeleport%2Fmoon");
		// Null group and item ids and the empty action are sent as empty values. Requests are
		// matched by substring, so the "&" right after "dfmp=" is what shows the action value is
		// empty.
		ContentActionsJobTest.waitForRequest("/ContentService/Content/AddAction", "cid=&gid=&dfmp=&");
	}

	@Test
	public void anEmbeddedVideoWithoutAPreviewShowsTheDefaultPosterAndOneWithoutAMovieStays() {
		Context context = RuntimeEnvironment.getApplication();
		// Compared with startsWith, so this markup must match what handleVideoTags writes
		// character for character.
		String poster = "<table background=\"file:///android_asset/default_video_poster.png\" width=320\" height=240\">";
		// A movie with no preview becomes a link on the app's own scheme that carries the movie
		// value, with the default poster as its background.
		assertTrue(SherlockBaseAppActivity.handleVideoTags(context, "<object width=\"320\" height=\"240\"><param name=\"movie\" value=\"v.mp4\"></object>")
				.startsWith("<a href=\"dfmpthemeadows://EmbeddedVideo/v.mp4\">" + poster));
		String noMovie = "<p>Tour</p><object width=\"320\"><param name=\"preview\" value=\"p.png\"></object>";
		// With no "movie" param the object is not rewritten: the whole HTML comes back as it went
		// in.
		assertEquals(noMovie, SherlockBaseAppActivity.handleVideoTags(context, noMovie));
	}
}
