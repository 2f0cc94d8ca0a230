package com.talreria.core.model;

import java.util.HashMap;

/**
 * Builds a T from a dictionary parsed from a plist document.
 */
public interface TransferrableObjectFactory<T> {

    /**
     * Takes a dictionary such as XmlDataLoader.parse returns, keyed by the plist key names.
     */
    T createObject(HashMap<String, ?> data);
}
