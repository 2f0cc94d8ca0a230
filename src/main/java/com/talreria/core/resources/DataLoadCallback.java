package com.talreria.core.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Receives the data of a url from CachingResourceManager.loadData: onLoad for every copy delivered
 * (cached first, then fresh from the network), inaccessible when neither could be had, and finish
 * once at the end.
 */
public interface DataLoadCallback {

	/**
	 * newlyLoaded tells a fresh copy from a cached one. The method may throw any exception.
	 */
	void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded, boolean isFromPreBundle) throws Exception;

	void inaccessible();

	/**
	 * Called once, after every onLoad or inaccessible call.
	 */
	void finish();
}
