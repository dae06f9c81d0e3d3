package com.zentano.pccommon.service;

import com.zentano.pccommon.thread.ThreadTask;

/**
 * Runs ThreadTasks off the calling thread. The IfNotRunning variants drop a task while an earlier
 * one with the same key is unfinished.
 */
public interface IThreadService {

    /**
     * 通用提交异步线程任务接口
     *
     * @param threadTask 线程任务
     */
    void execute(ThreadTask threadTask);

    /**
     * 通用提交异步线程任务接口, 区分回调方式
     * *
     * @param threadTask     线程任务
     * @param callbackOnMain true-> 回调在主线程, false->回调在子线程
     */
    void execute(final ThreadTask threadTask, boolean callbackOnMain);

    /**
     * 提交异步线程任务接口, 默认回调在子线程, 确保只有一个线程任务在执行中
     *
     * @param threadTask 线程任务
     * @param taskKey    唯一ID
     */
    void executeIfNotRunning(ThreadTask threadTask, String taskKey);

    /**
     * 提交异步线程任务接口, 指定回调运行线程, 确保只有一个线程任务在执行中
     *
     * @param threadTask 线程任务
     * @param taskKey    唯一ID
     */
    void executeIfNotRunning(ThreadTask threadTask, String taskKey, boolean callbackOnMain);

}
