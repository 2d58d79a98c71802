/*
 * Sends debug messages to the Crashlytics log, tagged with the class's simple name; the
 * three-argument form reports only the throwable, and logv does nothing.
 */
package at.dorvitec.resourceconverter.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class LogUtils {
    public static void logv(Class clazz, String msg) {
    }

    public static void log(Class clazz, String msg) {
        Crashlytics.log(Log.DEBUG, clazz.getSimpleName(), msg);
    }

    public static void log(Class clazz, String msg, Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
