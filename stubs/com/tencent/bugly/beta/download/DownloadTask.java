// Stand-in for Bugly's DownloadTask (com.tencent.bugly.beta.download): fetches the upgrade's apk
// into a file on a worker thread and tells its listeners on the main thread.
package com.tencent.bugly.beta.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTask {
    public static final int INIT = 0;
    public static final int COMPLETE = 1;
    public static final int DOWNLOADING = 2;
    public static final int FAILED = 3;

    private final String mUrl;
    private final File mSaveFile;
    private final List<DownloadListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile int mStatus = INIT;
    private volatile long mSavedLength;
    private volatile long mTotalLength;

    public DownloadTask(String url, File saveFile, long totalLength) {
        mUrl = url;
        mSaveFile = saveFile;
        mTotalLength = totalLength;
        if (saveFile.exists() && saveFile.length() > 0 && saveFile.length() == totalLength) {
            mStatus = COMPLETE;
            mSavedLength = totalLength;
        }
    }

    public int getStatus() {
        return mStatus;
    }

    public File getSaveFile() {
        return mSaveFile;
    }

    public long getSavedLength() {
        return mSavedLength;
    }

    public long getTotalLength() {
        return mTotalLength;
    }

    public void addListener(DownloadListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        mListeners.remove(listener);
    }

    /** Starts the download unless it is running or done. */
    public synchronized void download() {
        if (mStatus == DOWNLOADING || mStatus == COMPLETE) {
            return;
        }
        mStatus = DOWNLOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch();
                    mStatus = COMPLETE;
                    post(0, null);
                } catch (Exception e) {
                    mStatus = FAILED;
                    post(-1, e.toString());
                }
            }
        }, "upgrade-download").start();
    }

    private void fetch() throws Exception {
        File parent = mSaveFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("cannot make " + parent);
        }
        URLConnection connection = new URL(mUrl).openConnection();
        if (connection.getContentLengthLong() > 0) {
            mTotalLength = connection.getContentLengthLong();
        }
        mSavedLength = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(mSaveFile);
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                mSavedLength += n;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DownloadListener listener : mListeners) {
                            listener.onReceive(DownloadTask.this);
                        }
                    }
                });
            }
        } finally {
            out.close();
            in.close();
        }
        mTotalLength = mSavedLength;
    }

    private void post(final int errorCode, final String errorMsg) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : mListeners) {
                    if (errorMsg == null) {
                        listener.onCompleted(DownloadTask.this);
                    } else {
                        listener.onFailed(DownloadTask.this, errorCode, errorMsg);
                    }
                }
            }
        });
    }
}
