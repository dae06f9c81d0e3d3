/*
 * Receives progress, success and failure events for download tasks, keyed by object key.
 */
package com.zentano.pcossloader.callback;

public interface DownloadCallback {
    void updateDownloadProgress(String objectKey, long progress);
    void downloadSuccess(String objectKey);
    void downloadFailed(String objectKey, int code, String failedMsg);
}
