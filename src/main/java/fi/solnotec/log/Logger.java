/*
 * Wraps android.util.Log in static helpers. logF builds its tag and message from the caller's
 * stack frame, and the other methods pass their tag and message straight through.
 */
package fi.solnotec.log;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log.
 */
public final class Logger {

    protected static final String TAG = Logger.class.getSimpleName();

    private Logger() {
    }

    /**
     * Logs the calling class and method at debug level.
     */
    public static void logF() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] logF, [2] the caller.
        if (trace.length > 2) {
            // Index 2 holds only when logF is called directly, because a call through another
            // helper would log that helper.
            StackTraceElement caller = trace[2];
            String className = caller.getClassName();
            // For example, fi.solnotec.app.ui.SplashFragmentTimer calling onCreate logs tag
            // "SplashFragmentTimer" with message "onCreate()".
            Log.d(className.substring(className.lastIndexOf('.') + 1), caller.getMethodName() + "()");
        }
    }

    public static void logV(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
