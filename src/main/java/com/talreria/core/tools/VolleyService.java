package com.talreria.core.tools;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * The name some callers use for the app's Volley queue; it hands on to MvlSingleton.
 */
public class VolleyService {

	public static MvlSingleton getInstance(Context context) {
		return MvlSingleton.getInstance(context);
	}

	/**
	 * A plain GET whose answer is not used, e.g. a ping.
	 */
	public static class SimpleGetRequest extends Request<NetworkResponse> {

		public SimpleGetRequest(String url) {
			// No error listener is given, so failures are not reported to any caller.
			super(Method.GET, url, null);
		}

		@Override
		protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
			// A null cache entry keeps the response out of Volley's cache.
			return Response.success(response, null);
		}

		@Override
		protected void deliverResponse(NetworkResponse response) {
		}
	}
}
