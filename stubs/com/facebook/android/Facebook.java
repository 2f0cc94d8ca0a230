// Stand-in for com.facebook.android.Facebook (Facebook SDK 3.x legacy API; sign-in and Graph API
// service). No dialog and no network:
// - authorize answers its DialogListener at once as a sign-in the user completed (onComplete with
//   a Bundle holding access_token = "<app id>|<permissions joined by ','>") or cancelled
//   (onCancel), as the static userCompletesSignIn says (a test sets it; default completed).
// - request(graphPath, params, httpMethod) records the call in the static list requests and
//   answers {"id":"<graphPath>_<n>"} for a POST (n = number of calls so far) and
//   {"id":"<graphPath>"} otherwise.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Facebook {

	public static volatile boolean userCompletesSignIn = true;

	public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (!userCompletesSignIn) {
			listener.onCancel();
			return;
		}
		accessToken = appId + "|" + TextUtils.join(",", permissions);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		int n;
		synchronized (requests) {
			requests.add(new Request(graphPath, new Bundle(params), httpMethod));
			// n counts every recorded call, not only POSTs: a POST made after two other calls
			// answers "<graphPath>_3".
			n = requests.size();
		}
		String id = "POST".equals(httpMethod) ? graphPath + "_" + n : graphPath;
		return "{\"id\":" + JSONObject.quote(id) + "}";
	}

	// One call of request(): what was asked for and with which parameters.
	public static class Request {
		public final String graphPath;
		public final Bundle params;
		public final String httpMethod;

		Request(String graphPath, Bundle params, String httpMethod) {
			this.graphPath = graphPath;
			this.params = params;
			this.httpMethod = httpMethod;
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
