/*
 * Writes every message at debug level under the caller's tag.
 */
package com.netease.mpay.oversea.tools;

import android.util.Log;

public class Logging {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
