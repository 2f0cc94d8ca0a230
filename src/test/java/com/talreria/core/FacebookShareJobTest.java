package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Facebook share job: from an entry's share menu the user edits the text, signs in to Facebook
 * and posts it to the feed; a cancelled sign-in posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareJobTest {

	@Test
	public void aCancelledSignInPostsNothingAndASignedInPostReachesTheFeed() throws Exception {
		// The share menu is reached through the Twitter test's helpers, with "Facebook" picked
		// instead.
		Activity screen = TwitterShareJobTest.share(TwitterShareJobTest.openEntry(), "Facebook");
		assertEquals(PostToFacebookActivity.class, screen.getClass());
		EditText text = (EditText) screen.findViewById(R.id.FacebookText);
		assertEquals("Spa and wellness - Seen in the Talreria Demo app\n\nhttp://127.0.0.1:8081/share/c-spa", text.getText().toString());

		// the user cancels the sign-in: the code says nothing, posts nothing and stays
		Facebook.userCompletesSignIn = false;
		// Cleared so that a null latest toast shows the cancelled sign-in showed no toast of its
		// own.
		ShadowToast.reset();
		text.setText("Relaxing at the spa");
		screen.findViewById(R.id.post).performClick();
		AppRunner.idle();
		assertTrue(Facebook.requests.isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// signed in, the edited text goes to the user's feed
		Facebook.userCompletesSignIn = true;
		// Same screen, second click: the text typed before the cancelled sign-in is still in the
		// field and is what gets posted.
		screen.findViewById(R.id.post).performClick();
		AppRunner.idle();
		// Exactly one request: the cancelled attempt left nothing queued that is sent now.
		assertEquals(1, Facebook.requests.size());
		Facebook.Request post = Facebook.requests.get(0);
		assertEquals("me/feed", post.graphPath);
		assertEquals("POST", post.httpMethod);
		assertEquals("Relaxing at the spa", post.params.getString("message"));
		assertEquals("The content is shared on your facebook wall.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
