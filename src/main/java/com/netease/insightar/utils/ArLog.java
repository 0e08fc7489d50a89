/*
 * Thin static wrappers that send a message to Logcat under the given tag at error, warning or
 * debug level, with no filtering of their own.
 */
package com.netease.insightar.utils;

import android.util.Log;

/**
 * Logcat output of the AR engine's Java side.
 */
public class ArLog {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
