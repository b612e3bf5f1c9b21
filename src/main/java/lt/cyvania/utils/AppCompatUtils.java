/*
 * Answers whether the running platform's API level is at least Honeycomb, or at least Honeycomb
 * MR1.
 */
package lt.cyvania.utils;

import android.os.Build;

/**
 * Platform version checks.
 */
public class AppCompatUtils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
