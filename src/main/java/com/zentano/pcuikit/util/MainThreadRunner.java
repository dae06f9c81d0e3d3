/*
 * Runs Runnables on the main thread through one shared Handler bound to the main looper. The
 * delayed form waits delayMillis before running. cancel removes pending posts of the same Runnable
 * instance.
 */
package com.zentano.pcuikit.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());


    public static void run(Runnable runnable) {
        mHandler.post(runnable);
    }

    public static void run(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }
}
