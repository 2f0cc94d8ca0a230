/*
 * Lets the user edit text and post it to Twitter, optionally with an image file, using OAuth with
 * the access token kept in app preferences. When no token is stored, onCreate fetches a request
 * token and opens the authorization URL in a browser. When an intent's data URI begins with the
 * callback URL, onCreate exchanges its verifier for an access token and saves it. onResume then
 * builds the Twitter client from the consumer keys and the saved token. The request token, client,
 * text and image path are static so they survive the new activity instance that the callback
 * arrives in.
 */
package com.talreria.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.Log;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class PostToTwitterActivity extends SherlockBaseAppActivity implements DialogInterface.OnDismissListener {

	public static final String BODY = "body";
    private static final String TAG = "PostToTwitterActivity";

	/**
	 * Query parameter name that carries the verifier on the callback URI.
	 */
	static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	private String twitter_consumer_key;
	private String twitter_consumer_secret;
    /**
     * Completed in onCreate by appending the package name; callback URIs are matched against the
     * result as a prefix.
     */
    private String twitter_callback_url = "oauth://";
	/**
	 * Static so the token obtained in askOAuth is still there when the callback reaches a fresh
	 * instance.
	 */
	private static RequestToken requestToken;

	private static String twitterText = "";

	// The photo of a photo share ("isImage" and "file"), kept like the text for the sign-in round
	// trip.
	private static String imageFile = null;

	/**
	 * Shared client: set by askOAuth before sign-in and replaced in onResume once a token exists.
	 */
	private static Twitter twitter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (App.getDeviceFeatures().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
		setContentView(R.layout.twitter_view);

		findViewById(R.id.post).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		twitter_consumer_key = getString(R.string.twitter_consumer_key);
		twitter_consumer_secret = getString(R.string.twitter_consumer_secret);
        twitter_callback_url = twitter_callback_url + getPackageName();

		// if we are already set up -- just populate the content views
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			twitter_consumer_key = applicationConfiguration.getTwitterConsumerKey();
			twitter_consumer_secret = applicationConfiguration.getTwitterConsumerSecret();
			initUI(applicationConfiguration);
		}

        Uri uri = getIntent().getData();
        // Only intents whose data starts with the callback URL are treated as a return from
        // sign-in.
        if (uri != null && uri.toString().startsWith(twitter_callback_url)) {
            String verifier = uri.getQueryParameter(IEXTRA_OAUTH_VERIFIER);
            // Uses the static twitter and requestToken left by the earlier askOAuth; on any
            // failure nothing is saved, so the isConnected check below starts sign-in again.
            try {
                // Get the access token
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                // Shared Preferences
                AppSharedPreferences.Macroview.setTwitterOAuthToken(accessToken.getToken());
                AppSharedPreferences.Macroview.setTwitterOAuthTokenSecret(accessToken.getTokenSecret());
            } catch (Exception e) {
            }
        }

		// Runs after any callback exchange, so a token just saved prevents a second sign-in.
		if (!isConnected()) {
			// Ask for OAuth
			askOAuth();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ApplicationConfiguration.facebookAppId != null)
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		// Rebuilds the client on each resume from the stored token, so posts use the access token
		// rather than the request-token client from askOAuth.
		if (this.isConnected()) {
			String oauthAccessToken = AppSharedPreferences.Macroview.getTwitterOAuthToken();
			String oAuthAccessTokenSecret = AppSharedPreferences.Macroview.getTwitterOAuthTokenSecret();
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			Configuration conf = confbuilder.setOAuthConsumerKey(twitter_consumer_key)
					.setOAuthConsumerSecret(twitter_consumer_secret)
					.setOAuthAccessToken(oauthAccessToken)
					.setOAuthAccessTokenSecret(oAuthAccessTokenSecret)
					.build();
			twitter = new TwitterFactory(conf).getInstance();
		}
	}

	private boolean isConnected() {
		// Connected means the stored token is non-empty; the secret is not checked.
		return !AppSharedPreferences.Macroview.getTwitterOAuthToken().isEmpty();
	}

	private void askOAuth() {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(twitter_consumer_key);
		configurationBuilder.setOAuthConsumerSecret(twitter_consumer_secret);
		Configuration conf = configurationBuilder.build();
		twitter = new TwitterFactory(conf).getInstance();
		try {
			// On a TwitterException only the stack trace is printed and no browser is opened.
			requestToken = twitter.getOAuthRequestToken(twitter_callback_url);
			Toast.makeText(this, "Please authorize this app!", Toast.LENGTH_LONG).show();
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			findViewById(R.id.headerContainer).setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.post).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
			findViewById(R.id.cancel).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
			// Only an intent carrying a body replaces the static text and image path; otherwise,
			// as on the return from sign-in, the values kept from before are shown.
			if(getIntent().getStringExtra(BODY)!=null){
				twitterText = getIntent().getStringExtra(BODY);
				// The file path is taken only when isImage is true, so a text-only share clears
				// any earlier image.
				imageFile = getIntent().getBooleanExtra("isImage", false) ? getIntent().getStringExtra("file") : null;
			}

			EditText twitterTextView = (EditText) findViewById(R.id.TwitterText);
			twitterTextView.setText(twitterText);
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.post) {
			try {
				updateMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	/**
	 * When a dialog reporting to this listener is dismissed and a token exists, the message is
	 * posted straight away.
	 */
	public void onDismiss(DialogInterface arg0) {
		if (this.isConnected()) {
			try {
				updateMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts twitterText with the file attached as media; callers set twitterText first, as
	 * updateMessage does.
	 */
	public void uploadPic(File file) throws Exception {
		StatusUpdate status = new StatusUpdate(twitterText);
		status.setMedia(file);// set the image to be uploaded here.

		twitter.updateStatus(status);

		Toast.makeText(PostToTwitterActivity.this, "Message successfully posted on Twitter.", Toast.LENGTH_LONG).show();

		finish();
	}

	public void updateMessage() throws Exception {		
		// Reads the edit field at send time so edits are posted, then takes the media path when
		// initUI recorded an image.
		twitterText = ((EditText) findViewById(R.id.TwitterText)).getText().toString();
		if (imageFile != null) {
			uploadPic(new File(imageFile));
			return;
		}
		StatusUpdate status = new StatusUpdate(twitterText);
		// Exceptions propagate to the caller, so the success toast and finish happen only after
		// updateStatus returns.
		twitter.updateStatus(status);

		Toast.makeText(PostToTwitterActivity.this, "Message successfully posted on Twitter.", Toast.LENGTH_LONG).show();

		finish();
	}
}
