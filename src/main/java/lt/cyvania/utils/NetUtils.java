package lt.cyvania.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class NetUtils {

	/**
	 * "package/version (Linux; Android release)", e.g. "lt.cyvania.visitvilnius/1.0 (Linux;
	 * Android 4.4)". The version is "0" when the package info cannot be read.
	 */
	public static String getUserAgent(Context context) {
		String packageName = context.getPackageName();
		String version = "0";
		try {
			version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.e(e);
		}
		return packageName + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + ")";
	}
}
