// Stand-in for Bugly's DownloadListener (com.tencent.bugly.beta.download).
package com.tencent.bugly.beta.download;

public interface DownloadListener {
    void onReceive(DownloadTask task);

    void onCompleted(DownloadTask task);

    void onFailed(DownloadTask task, int errorCode, String errorMsg);
}
