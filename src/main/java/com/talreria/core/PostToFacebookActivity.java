/*
 * Lets the user edit text and share it to Facebook, optionally with an image. The post button
 * starts Facebook authorization with the listed permissions. On success PostListener reads the
 * edited text, attaches the bytes of the image at the intent's "path" extra if there is one, and
 * posts to the photos or feed endpoint with the access token. The app id comes from a string
 * resource unless the application configuration supplies one.
 */
package com.talreria.core;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.tools.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PostToFacebookActivity extends SherlockBaseAppActivity {

	/**
	 * Intent extra key for the initial text placed in the edit field.
	 */
	public static final String BODY = "body";
	private static final String TAG = "PostToFacebookActivity";

	public Facebook facebook;
	String facebook_app_id;
	/**
	 * Permissions requested on every authorize call made by post().
	 */
	private String[] mPermissions = {"publish_stream", "read_stream", "offline_access"};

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

		setContentView(R.layout.facebook_view);

		findViewById(R.id.post).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// The resource value is the fallback; the configuration's id replaces it when a
		// configuration is already available.
		facebook_app_id = getString(R.string.facebook_app_id);

		// if we are already set up -- just populate the content views
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			facebook_app_id = applicationConfiguration.getFacebookAppId();
			initUI(applicationConfiguration);
		}
		// Created only after the id is settled, so it uses the configuration's id when there is
		// one.
		facebook = new Facebook(facebook_app_id);
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		// Any failure while styling or filling the screen is logged and leaves it partly set up
		// rather than ending the activity.
		try {
			findViewById(R.id.headerContainer).setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.post).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
			findViewById(R.id.cancel).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));

			EditText fText = (EditText) findViewById(R.id.FacebookText);
			fText.setText(getIntent().getStringExtra(BODY));
			Log.e("facebook text", getResources().getString(R.id.FacebookText));
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.post){
			post();
		}
		else if(v.getId() == R.id.cancel){
			finish();
		}
	}


	public void post(){
		// Authorization runs each time post is pressed; the upload itself happens in
		// PostListener.onComplete.
		facebook.authorize(PostToFacebookActivity.this, mPermissions, new PostListener());
	}

	public class PostListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			try {
				EditText fText = (EditText) findViewById(R.id.FacebookText);
				String bodyContent = fText.getText().toString();
				// If the intent carries no extras this call throws and the catch below swallows
				// it, so nothing is posted and the screen stays open.
				Uri path = (Uri)getIntent().getExtras().get("path");
				Bundle bundle = new Bundle();
				// only FullScreen sends a photo's path; the entry screens share their text alone
				if (path != null) {
					InputStream iStream = getContentResolver().openInputStream(path);

					byte[] imageInBytes = getBytes(iStream);
					bundle.putByteArray("picture", imageInBytes);
				}
				bundle.putString("message", bodyContent);
				bundle.putString("access_token", facebook.getAccessToken());

				// The endpoint follows the image: with a path the request goes to me/photos
				// carrying the picture bytes, otherwise to me/feed with the message alone.
				String response = facebook.request(path != null ? "me/photos" : "me/feed", bundle, "POST");

				if (response == null || response.equals("") ||
						response.equals("false")) {
					Log.v("Error", "Blank response");
				}

				Toast.makeText(PostToFacebookActivity.this, "The content is shared on your facebook wall.", Toast.LENGTH_LONG).show();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			e.printStackTrace();
		}

		/**
		 * Cancelling the dialog leaves the activity open with the text as it was.
		 */
		public void onCancel() {
			//nothing
		}
		/**
		 * Copies the whole stream into memory in 1024-byte chunks until read returns -1; a 300 KB
		 * image (307200 bytes) takes 300 full reads.
		 */
		public byte[] getBytes(InputStream is) throws IOException {

			int len;
			int size = 1024;
			byte[] buf;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			buf = new byte[size];
			while ((len = is.read(buf, 0, size)) != -1)
				bos.write(buf, 0, len);
			buf = bos.toByteArray();

			return buf;
		}
	}
}
