/*
 * Runs ThreadTask objects on a fixed pool of five threads. Each job calls beforeExecute, then
 * onExecute, then onFinish, and the two callbacks can be posted to the main thread instead. When
 * more than five tasks are busy, the rest wait in the pool's queue. executeIfNotRunning records
 * each submitted Future under a key, so one key has at most one unfinished task, and later
 * submissions for that key are dropped while it runs.
 */
package com.zentano.pccommon.service.impl;

import android.text.TextUtils;

import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcErrorcode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadServiceImpl implements IThreadService {

    private static final String TAG = "ThreadServiceImpl";

    private ExecutorService mThreadPool;
    /**
     * The map is created on first use. Entries are never removed: a finished Future stays until a
     * new submission under the same key replaces it.
     */
    private Map<String, Future> mTaskMap;

    private ThreadServiceImpl() {
        mThreadPool = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns true only when the key has a Future that has not completed. A Future counts as done
     * after normal completion, an exception or cancellation, so any of these frees the key.
     */
    private synchronized boolean checkTaskRunning(String taskKey) {
        if (mTaskMap == null) {
            return false;
        }

        Future future = mTaskMap.get(taskKey);
        if (future == null) {
            return false;
        }

        return !future.isDone();
    }

    private synchronized void putTaskMap(String taskKey, Future future) {
        if (TextUtils.isEmpty(taskKey) || future == null) {
            return;
        }

        if (mTaskMap == null) {
            mTaskMap = new HashMap<>();
        }
        mTaskMap.put(taskKey, future);
    }


    /**
     * When callbackOnMain is set, beforeExecute is only posted, so it may run after onExecute has
     * already started on the pool thread.
     */
    private void callbackBefore(final ThreadTask task, boolean callbackOnMain) {
        if (callbackOnMain) {
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    task.beforeExecute();
                }
            });
        } else {
            task.beforeExecute();
        }
    }

    private void callbackFinish(final ThreadTask task, final ThreadResult result, boolean callbackOnMain) {
        if (callbackOnMain) {
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    task.onFinish(result);
                }
            });
        } else {
            task.onFinish(result);
        }
    }

    @Override
    public void execute(final ThreadTask task) {
        // This overload defaults to main-thread callbacks, while the single-key
        // executeIfNotRunning defaults to pool-thread callbacks.
        execute(task, true);
    }

    @Override
    public void execute(final ThreadTask task, final boolean callbackOnMain) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                callbackBefore(task, callbackOnMain);
                ThreadResult result;
                try {
                    result = task.onExecute();
                } catch (RuntimeException e) {
                    Logger.e(TAG, e);
                    result = new ThreadResult(PcErrorcode.ErrorCode.ErrorTaskExecute_VALUE, e.toString(), null);
                }
                callbackFinish(task, result, callbackOnMain);
            }
        });
    }

    @Override
    public void executeIfNotRunning(ThreadTask task, String taskKey) {
        executeIfNotRunning(task, taskKey, false);
    }

    @Override
    public synchronized void executeIfNotRunning(final ThreadTask task, String taskKey, final boolean callbackOnMain) {
        // A null or empty key drops the task silently without running it.
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }

        if (checkTaskRunning(taskKey)) {
            return;
        }

        putTaskMap(taskKey, mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                callbackBefore(task, callbackOnMain);
                ThreadResult result = task.onExecute();
                callbackFinish(task, result, callbackOnMain);
            }
        }));
    }



}
