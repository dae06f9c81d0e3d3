/*
 * Declares one asynchronous security-token request whose result is delivered through an operation
 * callback.
 */
package com.zentano.ossloaderbase.oss;

import android.support.annotation.NonNull;

import com.zentano.pccommon.param.OnOperationCallback;

public interface IOssInterface {

    void asyncGetSecurityToken(@NonNull OnOperationCallback callback);
}
