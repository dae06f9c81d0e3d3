/*
 * Reports a failure as a numeric error code plus message.
 */
package com.zentano.pcossloader.oss;

public interface FailedCallback {
    void failed(int errorCode,String errorMsg);
}
