package com.talreria.core.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.Tweet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Reads tweets for the app: the feed of a "TwitterFeed" content group, and the timeline of a
 * Twitter profile linked from content.
 */
public class TwitterHelper {

    private static final String TAG = "TwitterHelper";

    /**
     * Loads the tweets of a Twitter profile in the background and shows them in a dialog on the
     * activity. The app's Twitter consumer key and secret are read from the context's resources;
     * the timeline is read with application-only authentication, so no user sign-in is needed.
     *
     * @param profile the screen name, as it follows "mobile.twitter.com/" in a link
     */
    public static void showTweets(final Activity activity, final Context context, final String profile) {
        // Network work runs on this thread, and the dialog is posted back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                ArrayList<Tweet> tweets = null;
                try {
                    ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
                    configurationBuilder.setApplicationOnlyAuthEnabled(true);
                    configurationBuilder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
                    configurationBuilder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
                    Twitter twitter = new TwitterFactory(configurationBuilder.build()).getInstance();
                    // The application-only bearer token is obtained before the timeline can be
                    // read.
                    twitter.getOAuth2Token();

                    tweets = new ArrayList<Tweet>();
                    for (Status status : twitter.getUserTimeline(profile)) {
                        Tweet tweet = new Tweet();
                        tweet.username = status.getUser().getScreenName();
                        tweet.message = status.getText();
                        tweets.add(tweet);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showTweets " + profile, e);
                }

                final ArrayList<Tweet> result = tweets;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Null means an exception was thrown. An empty list shows tweets_none
                        // instead.
                        if (result == null) {
                            Toast.makeText(activity, R.string.tweets_error, Toast.LENGTH_LONG).show();
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("@" + profile);
                        if (result.isEmpty()) {
                            builder.setMessage(R.string.tweets_none);
                        } else {
                            String[] messages = new String[result.size()];
                            for (int i = 0; i < messages.length; i++) {
                                messages[i] = result.get(i).message;
                            }
                            builder.setItems(messages, null);
                        }
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.create().show();
                    }
                });
            }
        }.start();
    }

    /**
     * Fetches an RSS (or Atom) feed on the calling thread and returns one tweet for each item, in
     * feed order. The message is the item's title; the username is the feed's own title.
     */
    public static ArrayList<Tweet> getTweets(String feedUrl) throws Exception {
        // Callers run this on the UI thread, as the other network calls of the app.
        Utils.disableThreadPolicy();

        ArrayList<Tweet> tweets = new ArrayList<Tweet>();

        HttpGet request = new HttpGet(feedUrl);
        request.setHeader("User-Agent", App.getUserAgent());
        request.setHeader("Accept-Language", Locale.getDefault().getLanguage());
        HttpResponse response = new DefaultHttpClient().execute(request);

        InputStream in = response.getEntity().getContent();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);

            String feedTitle = null;
            Tweet item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // "item" is the RSS element and "entry" the Atom one.
                    if ("item".equals(name) || "entry".equals(name)) {
                        item = new Tweet();
                    } else if ("title".equals(name)) {
                        // nextText leaves the parser on the closing title tag, so the loop goes on
                        // after it.
                        String text = parser.nextText().trim();
                        if (item != null) {
                            // Only an item's first title is its text.
                            if (item.message == null) {
                                item.message = text;
                            }
                        } else if (feedTitle == null) {
                            feedTitle = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && item != null
                        && ("item".equals(parser.getName()) || "entry".equals(parser.getName()))) {
                    // Items without a title are dropped.
                    if (item.message != null) {
                        // Without a feed title the username is "", never null.
                        item.username = feedTitle == null ? "" : feedTitle;
                        tweets.add(item);
                    }
                    item = null;
                }
            }
        } finally {
            // The stream is closed even when parsing throws. The exception still reaches the
            // caller.
            Utils.safeClose(in);
        }
        return tweets;
    }
}
