/*
 * Lets a caller observe an operation's start, its success data and its final code.
 */
package com.zentano.pccommon.param;

import java.util.Map;

public interface OnOperationCallback {
    void beforeOperation();
    void onSuccessResult(Map<String, Object> dataMap);
    void onOperationFinish(int retCode, String retMsg);
}
