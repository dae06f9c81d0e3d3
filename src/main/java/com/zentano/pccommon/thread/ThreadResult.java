/*
 * Wraps an integer code, a message and an optional typed payload. Only a code of 0 counts as
 * success, so codes such as -1 or 1006 are failures.
 */
package com.zentano.pccommon.thread;

public class ThreadResult<T> {
    private int mRetCode;
    private String mRetMsg;
    private T mResult;

    public ThreadResult(int retCode, String retMsg, T result) {
        this.mRetCode = retCode;
        this.mRetMsg = retMsg;
        this.mResult = result;
    }

    public boolean isRetSuccess() {
        return mRetCode == 0;
    }

    public int getRetCode() {
        return mRetCode;
    }

    public String getRetMsg() {
        return mRetMsg;
    }

    public T getResult() {
        return mResult;
    }
}
