// Stand-in for Google Analytics v2's Tracker (not served by any registry here): it only logs.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private static final String TAG = "Tracker";

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String screenName) {
        Log.d(TAG, "view " + screenName);
    }

    public void sendTransaction(Transaction transaction) {
        Log.d(TAG, "transaction " + transaction);
    }
}
