/*
 * Every level writes to android.util.Log under the one TAG. The many method names all reduce to
 * debug, info, warn and error. String overloads pass the message through String.valueOf, so a null
 * message logs the text null.
 */
package util;

import android.util.Log;

/**
 * The app's log helper: one tag, plain android.util.Log underneath. Each level takes a message or
 * a throwable.
 */
public final class Logger {

    private static final String TAG = "SeoulBus";

    private Logger() {}

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warn(Throwable t) {
        // This prints the stack trace with no message text.
        Log.w(TAG, t);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable t) {
        // The throwable's toString serves as the message, and the stack trace follows it.
        Log.e(TAG, String.valueOf(t), t);
    }

    /**
     * JsonUtil reports its parse and write failures through this method, at error level.
     */
    public static void logException(Throwable t) {
        error(t);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void e(Throwable t) {
        error(t);
    }

    public static void log(String message) {
        debug(message);
    }

    public static void logDebug(String message) {
        debug(message);
    }

    public static void logWarning(String message) {
        warn(message);
    }

    public static void logWarning(Throwable t) {
        warn(t);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logError(Throwable t) {
        error(t);
    }
}
