/*
 * Keeps one static Handler on the main looper; each call to prepare replaces it, so the last
 * activity passed in wins.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.os.Handler;

/**
 * A handler on the thread of the activity that a login runs for.
 */
public class ActivityHandler {

    private static Handler handler;

    public static void prepare(Activity activity) {
        handler = new Handler(activity.getMainLooper());
    }
}
