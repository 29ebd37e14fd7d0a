package net.caldetra.mea.util;

import net.caldetra.mea.settings.AppSettings;

/**
 * Logger wrapper; debug, warning and benchmark output only when AppSettings.debug is set.
 */
public class Log {

    public static void d(String _tag, String _msg) {
        if (AppSettings.debug) {
            android.util.Log.d(_tag, String.valueOf(_msg));
        }
    }

    public static void e(String _tag, String _msg) {
        android.util.Log.e(_tag, String.valueOf(_msg));
    }

    public static void w(String _tag, String _msg) {
        if (AppSettings.debug) {
            android.util.Log.w(_tag, String.valueOf(_msg));
        }
    }

    /**
     * Benchmark output (elapsed times).
     */
    public static void b(String _tag, String _msg) {
        if (AppSettings.debug) {
            android.util.Log.i(_tag, String.valueOf(_msg));
        }
    }
}
