package com.talreria.core.tools;

/**
 * The app's logging facade over android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, String.valueOf(msg), tr);
	}

	/**
	 * A message with a detail appended, such as the type that SafeCast met.
	 */
	public static void d(String tag, String msg, String detail) {
		android.util.Log.d(tag, msg + " " + detail);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, String.valueOf(msg), tr);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, String.valueOf(msg), tr);
	}
}
