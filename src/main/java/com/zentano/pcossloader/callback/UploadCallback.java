/*
 * Receives progress, success and failure events for upload tasks, keyed by object key.
 */
package com.zentano.pcossloader.callback;

public interface UploadCallback {
    void updateUploadProgress(String objectKey, long progress);
    void uploadSuccess(String objectKey);
    void uploadFailed(String objectKey, int code, String failedMsg);

}
