/*
 * Converts an Object of unknown type to a String, number, boolean or Date. Whenever the value
 * doesn't match, it returns a caller-chosen default and logs the actual type or text. Each
 * one-argument overload forwards with a zero, false or epoch default, and strings are parsed for
 * the numeric types and for booleans.
 */
package com.talreria.core.tools;

import java.util.Date;

public class SafeCast {
	private static final String TAG = SafeCast.class.getSimpleName();
	
	public static <T> T to(Object o) {
		// An unchecked cast: a wrong type shows up as a ClassCastException where the caller uses
		// the result as T, not here.
		return (T) o;
	}
	
	public static String toString(Object o) {
		return toString(o, "");
	}
	
	public static String toString(Object o, String def) {
		return ((o instanceof String)
				? (String) o
				: ((o instanceof Number)
						? o.toString()
						: logError(def, "Expected String, but object is type", o==null ? "NULL" : o.getClass().getSimpleName())));
	}
		
	public static int toInt(Object o) {
		return toInt(o, 0);
	}
	
	public static int toInt(Object o, int def) {
		if (o instanceof String) {
			try {
				// Parsing is strict, so "3.5" or " 7" fails and yields def, while a Number such as
				// 3.7 goes through intValue below and becomes 3.
				return Integer.parseInt((String) o);
			} catch (NumberFormatException e) {
				return logError(def, "Expected Number (Integer), but object is String with value:", o.toString());
			}
		}
		return ((o instanceof Number)
				? ((Number) o).intValue()
				: logError(def, "Expected Number (Integer), but object is type", o==null ? "NULL" : o.getClass().getSimpleName()));
	}
	
	public static long toLong(Object o) {
		return toLong(o, 0);
	}
	
	public static long toLong(Object o, long def) {
		if (o instanceof String) {
			try {
				return Long.parseLong((String) o);
			} catch (NumberFormatException e) {
				return logError(def, "Expected Number (Long), but object is String with value:", o.toString());
			}
		}
		return ((o instanceof Number)
				? ((Number) o).longValue()
				: logError(def, "Expected Number (Long), but object is type", o==null ? "NULL" : o.getClass().getSimpleName()));
	}
	
	public static float toFloat(Object o) {
		return toFloat(o, 0);
	}
	
	public static float toFloat(Object o, float def) {
		if (o instanceof String) {
			try {
				return Float.parseFloat((String) o);
			} catch (NumberFormatException e) {
				return logError(def, "Expected Number (Float), but object is String with value:", o.toString());
			}
		}
		return ((o instanceof Number)
				? ((Number) o).floatValue()
				: logError(def, "Expected Number (Float), but object is type", o==null ? "NULL" : o.getClass().getSimpleName()));
	}
	
	public static double toDouble(Object o) {
		return toDouble(o, 0);
	}
	
	public static double toDouble(Object o, double def) {
		if (o instanceof String) {
			try {
				return Double.parseDouble((String) o);
			} catch (NumberFormatException e) {
				return logError(def, "Expected Number (Double), but object is String with value:", o.toString());
			}
		}
		return ((o instanceof Number)
				? ((Number) o).doubleValue()
				: logError(def, "Expected Number (Double), but object is type", o==null ? "NULL" : o.getClass().getSimpleName()));
	}
	
	public static boolean toBool(Object o) {
		return toBool(o, false);
	}
	
	public static boolean toBool(Object o, boolean def) {
		// Any String is parsed, so "yes" or "1" gives false rather than def; only "true", in any
		// letter case, gives true.
		return ((o instanceof Boolean)
				? (Boolean) o
				: ((o instanceof String)
					? Boolean.parseBoolean((String) o)
					: logError(def, "Expected Boolean, but object is type", o==null ? "NULL" : o.getClass().getSimpleName())));
	}
	
	public static Date toDate(Object o) {
		return toDate(o, 0);
	}
	
	public static Date toDate(Object o, long defaultValue) {
		// toDate(o) passes 0, so its fallback is a Date at 0 milliseconds since the epoch.
		return (o instanceof Date ) ? (Date) o : logError(new Date(defaultValue), "Expected Date, but object is type", o == null ? "NULL":o.getClass().getSimpleName());
	}
	
	/**
	 * Generic so that every converter can return its default in a single expression, after logging
	 * the message and the offending type or text at debug level.
	 */
	private static <T> T logError(T defaultValue, String msg, String type) {
		Log.d(TAG, msg, type);
		return defaultValue;
	}
}
