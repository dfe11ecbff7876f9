// Stand-in for Crashlytics (not served on Maven Central): reports go to logcat only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only logs; nothing is recorded or sent, unlike Crashlytics.
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
