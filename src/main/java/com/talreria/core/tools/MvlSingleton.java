/*
 * Holds one Volley RequestQueue for the whole process, created lazily on the first getInstance
 * call.
 */
package com.talreria.core.tools;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, bound to the application context.
 */
public class MvlSingleton {

	private static MvlSingleton instance;

	private final RequestQueue requestQueue;

	private MvlSingleton(Context context) {
		// Uses the application context, so the queue never holds on to an activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Synchronized so that concurrent first calls create a single queue; the context given on
	 * later calls is ignored.
	 */
	public static synchronized MvlSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new MvlSingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
