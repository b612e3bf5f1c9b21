// Stand-in for BugSense's crash reporter (not served by any registry here): it only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSense";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "initAndStartSession " + apiKey);
    }

    public static void startSession(Context context) {
        Log.d(TAG, "startSession");
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "closeSession");
    }
}
