/*
 * Memoizes Android string resources by id in one static map shared by all callers; get fills it
 * from the given Context on a miss, and set overwrites an entry so later gets return that value
 * instead of the resource.
 */
package com.talreria.core.resources;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StringResourceCache {
    private static Map<Integer, String> cache = new HashMap<Integer, String>();

    public static String get(Context ctx, int stringId) {
        String val = cache.get(stringId);
        if (val == null) {
            val = ctx.getString(stringId);
            cache.put(stringId, val);
        }
        return val;
    }

    public static synchronized void set(int stringId, String value) {
        cache.put(stringId, value);
    }
}
