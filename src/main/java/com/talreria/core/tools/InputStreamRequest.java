/*
 * A Volley request that delivers the response body to a listener as an InputStream, with cache
 * headers taken from the response.
 */
package com.talreria.core.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A Volley request whose answer is the response body as a stream. Callers subclass it to add
 * headers.
 */
public class InputStreamRequest extends Request<InputStream> {

	private final Response.Listener<InputStream> listener;

	public InputStreamRequest(int method, String url, Response.Listener<InputStream> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected Response<InputStream> parseNetworkResponse(NetworkResponse response) {
		// The body is already fully in memory, so reading the stream does no network I/O.
		InputStream body = new ByteArrayInputStream(response.data);
		// Volley's cache entry follows the response's cache headers.
		return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(InputStream response) {
		// Volley's default delivery runs this on the main thread.
		listener.onResponse(response);
	}
}
