// Stand-in for the Crashlytics crash-report service, which is not served: it writes to android.util.Log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Exception", throwable);
    }
}
