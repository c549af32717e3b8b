/*
 * Static wrappers that pass tag and message unchanged to the matching android.util.Log level; the
 * private constructor keeps the class from being instantiated.
 */
package app.permission;

import android.util.Log;

/**
 * The module's log calls, passed on to android.util.Log.
 */
public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
