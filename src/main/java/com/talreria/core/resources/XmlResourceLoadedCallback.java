package com.talreria.core.resources;

/**
 * Receives a resource built from a loaded xml document; resource is null when it could not be
 * loaded.
 */
public interface XmlResourceLoadedCallback<T> {

	/**
	 * Implementations must accept null, which means the document could not be loaded.
	 */
	void xmlResourceLoaded(T resource);
}
