package com.zentano.pccommon.thread;

/**
 * Order per run: beforeExecute, then onExecute on a worker thread, then onFinish with its result.
 */
public interface ThreadTask<T> {

    /**
     * 提交线程任务前回调
     */
    void beforeExecute();

    /**
     * 线程任务执行, 最终结果将异步回调onFinish()
     *
     * @return 执行结果
     */
    ThreadResult<T> onExecute();

    /**
     * 任务执行完毕，需要回调任务结果,
     * 子线程结束回调在提交该ThreadTask时指定callbackOnMain(true->在主线程回调）
     * 主线程结束回调在onExecute()中如果非耗时操作可直接在主线程执行，onFinish()中由于运行在主线程不能执行耗时操作
     *
     * @param result 执行结果
     */
    void onFinish(ThreadResult<T> result);
}
