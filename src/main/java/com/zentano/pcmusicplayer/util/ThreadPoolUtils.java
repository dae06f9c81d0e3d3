package com.zentano.pcmusicplayer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Type 0 is a fixed pool of size threads; any other type a cached pool.
 */
public class ThreadPoolUtils {
    private final ExecutorService mExecutor;

    public ThreadPoolUtils(int type, int size) {
        mExecutor = type == 0 ? Executors.newFixedThreadPool(size) : Executors.newCachedThreadPool();
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
