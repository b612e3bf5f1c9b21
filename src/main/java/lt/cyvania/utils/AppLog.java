package lt.cyvania.utils;

import android.util.Log;

/**
 * The app's log, over android.util.Log under one tag.
 */
public class AppLog {

	private static final String TAG = "AppLog";

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	/**
	 * Logs the throwable's message with its stack trace.
	 */
	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
