/*
 * Builds an object of type T from a string-keyed data map.
 */
package com.talreria.core.model;

import java.util.Map;

public interface TransferableObjectFactory<T> {

    T createObject(Map<String, Object> data);
}
