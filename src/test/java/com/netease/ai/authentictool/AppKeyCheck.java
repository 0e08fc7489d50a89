/*
 * Test helper that waits for the login task and reads Robolectric's captured log. awaitTask must
 * run after each initConfig call and before any log is read, or the engine lines may not exist
 * yet.
 */
package com.netease.ai.authentictool;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLog;

/**
 * Plays the app's side for the app key example and tests: waits for the login task, and reads
 * what the stand-in engine and the task logged.
 */
final class AppKeyCheck {

    private AppKeyCheck() {
    }

    /** Waits for the login task's background work, then runs its result on the main thread. */
    static void awaitTask() {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this no-op, and with it the
        // countdown, runs only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The main looper then runs whatever the finished work posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What was logged under tag, oldest first: "AREngine" for the stand-in engine's calls. */
    static List<String> log(String tag) {
        List<String> lines = new ArrayList<String>();
        // Unlike ArDevice.engineLog, this leaves the captured log in place; callers clear it
        // themselves.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
