package com.zentano.pccommon.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * <p>
 * This block together is for running Runnable on Main thread.
 */
public class MainThreadRunner {
    /**
     * Bound to the main Looper, so posted Runnables run on the main thread in the order posted.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void run(Runnable runnable) {
        mHandler.post(runnable);
    }

    public static void run(Runnable runnable, long delayInMillis) {
        mHandler.postDelayed(runnable, delayInMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance.
     */
    public static void cancel(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }
}
