/*
 * Wraps android.util.Log so that every call writes to logcat and then passes the same tag and
 * message to the app's file logger. The file copy gets the message only: throwables go to logcat
 * alone.
 */
package com.talreria.core.tools;

import android.content.Context;

import com.talreria.core.App;

/**
 * The app's logging facade over android.util.Log; each line also goes to the app's file log
 * (LoggerManager), which SendDebugInfoHelper mails.
 */
public class Log {

	/**
	 * File logging is skipped while the app context is null; logcat still gets the line.
	 */
	private static void file(String tag, String msg) {
		Context context = App.getAppContext();
		if (context != null) {
			LoggerManager.getInstance(context).log(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into "null" for both logcat and the file.
		android.util.Log.d(tag, String.valueOf(msg));
		file(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, String.valueOf(msg), tr);
		// The throwable's stack trace reaches logcat only.
		file(tag, String.valueOf(msg));
	}

	/**
	 * A message with a detail appended, such as the type that SafeCast met.
	 */
	public static void d(String tag, String msg, String detail) {
		// String concatenation already renders a null msg or detail as "null".
		android.util.Log.d(tag, msg + " " + detail);
		file(tag, msg + " " + detail);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
		file(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
		file(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
		file(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
		file(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, String.valueOf(msg), tr);
		file(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
		file(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, String.valueOf(msg), tr);
		file(tag, String.valueOf(msg));
	}
}
