/*
 * Single entry point through which the app starts OSS downloads and uploads and learns how they
 * end. After init stores the application context and registers a local broadcast receiver,
 * download and upload wrap their arguments in a DownloadEntity or UploadEntity and start
 * OssLoaderService with it as an intent extra. The service's status broadcasts come back through
 * OssLoaderReceiver to updateTask, successTask and failedTask. These pass each event to every
 * registered DownloadCallback or UploadCallback, chosen by task type. Record deletion goes
 * straight to DataService, and the root path is kept by DirSizeManager.
 */
package com.zentano.pcossloader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.zentano.ossloaderbase.Constants;
import com.zentano.ossloaderbase.OssManager;
import com.zentano.ossloaderbase.data.DataService;
import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.broadcast.OssLoaderReceiver;
import com.zentano.pcossloader.callback.DownloadCallback;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcossloader.service.OssLoaderService;
import com.zentano.pcossloader.test.Main2Activity;
import com.zentano.pcossloader.util.DirSizeManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 外接接口管理器
 */
public class PcOssLoaderManager implements IOssLoader {
    private static final String TAG = "PcOssLoaderManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile PcOssLoaderManager instance = null;
    /**
     * Copy-on-write lets the dispatch loops walk a snapshot while callbacks are added or removed
     * on other threads, with no ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DownloadCallback> downloadObservers = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<UploadCallback> uploadObservers = new CopyOnWriteArrayList<>();
    // 接收加载任务状态的本地广播
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and registered in init, and unregistered in clear.
     */
    private OssLoaderReceiver loaderReceiver;
    /**
     * Application context set by init; while it is null, download, upload and test return without
     * doing anything.
     */
    private Context context;
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes; used only as the starting value of
     * maxDownloadFileSize.
     */
    private static final int MAX_DOWNLOAD_FILE_SIZE = 500 * 1024 * 1024;// oss存储同步到本地存储不能超过的大小
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; used only as the starting value of maxUploadFileSize.
     */
    private static final int MAX_UPLOAD_FILE_SIZE = 50 * 1024 * 1024;
    /**
     * Current limits, changed through the setters at the end; being int, they cannot exceed
     * 2,147,483,647 bytes.
     */
    private int maxDownloadFileSize = MAX_DOWNLOAD_FILE_SIZE;
    private int maxUploadFileSize = MAX_UPLOAD_FILE_SIZE;
    /**
     * 当前oss存储路径的大小
     */
    private long rootPathSize;

    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two threads that both saw null from each building an instance.
     */
    public static PcOssLoaderManager getInstance() {
        if (instance != null) return instance;

        synchronized (PcOssLoaderManager.class) {
            if (instance != null) return instance;

            instance = new PcOssLoaderManager();
            return instance;
        }
    }

    private PcOssLoaderManager() {
    }

    /**
     * Must run before download, upload or clear. OssManager gets the context as passed, while this
     * class keeps the application context, which outlives any activity passed in.
     */
    public void init(@NonNull Context context) {
        OssManager.getInstance().setAppContext(context);
        this.context = context.getApplicationContext();

        broadcastManager = LocalBroadcastManager.getInstance(this.context);
        loaderReceiver = new OssLoaderReceiver();

        // Each listener method logs, then forwards to the private dispatch method for that
        // outcome.
        loaderReceiver.setListener(new OssLoaderReceiver.OssLoaderListener() {
            @Override
            public void update(int taskType, String objectKey, long progress) {
                Logger.i(TAG + "::update taskType = " + taskType + " progress = " + progress);
                updateTask(taskType, objectKey, progress);
            }

            @Override
            public void success(int taskType, String objectKey) {
                Logger.i(TAG + "::success taskType = " + taskType + " objectKey = " + objectKey);
                successTask(taskType, objectKey);
            }

            @Override
            public void failed(int taskType, int code, String failedMsg, String objectKey) {
                Logger.i(TAG + "::failed taskType = " + taskType + " code = " + code + " objectKey = " + objectKey);
                failedTask(taskType, code, failedMsg, objectKey);
            }
        });

        // Only intents with Constants.RECEIVER_ACTION sent through LocalBroadcastManager reach the
        // receiver, so these events stay inside the app process.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.RECEIVER_ACTION);
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
    }

    /**
     * Call only after init, since broadcastManager and loaderReceiver are set there; afterwards no
     * task events reach the registered callbacks.
     */
    public void clear() {
        broadcastManager.unregisterReceiver(loaderReceiver);
    }

    /**
     * Overload that always passes isPrivate = true.
     */
    public void download(@NonNull String objectKey, @NonNull String localPath, String downloadPath) {
        download(objectKey, localPath, downloadPath, true);
    }

    /**
     * Builds the task entity and hands it to OssLoaderService; the transfer itself and its result
     * arrive later as broadcasts.
     */
    @Override
    public void download(@NonNull String objectKey, @NonNull String localPath, String downloadPath, boolean isPrivate) {
        if (context == null) return;
        DownloadEntity downloadEntity = new DownloadEntity(objectKey, localPath, downloadPath, isPrivate);
        startService(context, new Intent(context, OssLoaderService.class)
                .putExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_DOWNLOAD)
                .putExtra(OssLoaderService.ARG_DOWNLOAD_OBJECT, downloadEntity));
    }

    /**
     * From Android O, startForegroundService is used, and the platform then expects the started
     * service to call startForeground soon after it starts.
     */
    private void startService(@NonNull Context context, @NonNull Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Removes the stored download record through DataService; does not depend on init.
     */
    @Override
    public void deleteDownload(String objectKey) {
        DataService.getInstance().deleteDownload(objectKey);
    }

    /**
     * Logs and returns if init has not run. isPrivate switches the entity to the resumable type,
     * otherwise the builder's default type stays; isRecover is passed through unchanged.
     */
    @Override
    public void upload(@NonNull String localPath, String uploadPath, @NonNull String ossPath, boolean isPrivate, boolean isRecover) {
        if (context == null) {
            Logger.w(TAG + "::context is null");
            return;
        }

        Logger.w(TAG + "::upload start loader service");

        UploadEntity.Builder builder = new UploadEntity.Builder(localPath, uploadPath, ossPath);
        if (isPrivate) {
            // 私有文件类型
            builder.setType(UploadEntity.TYPE_RESUMEABLE);
        }
        builder.setRecover(isRecover);
        UploadEntity uploadEntity = builder.build();

        Intent intent = new Intent(context, OssLoaderService.class)
                .putExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_UPLOAD)
                .putExtra(OssLoaderService.ARG_UPLOAD_OBJECT, uploadEntity);
        startService(context, intent);
    }

    /**
     * Removes the stored upload record through DataService; does not depend on init.
     */
    @Override
    public void deleteUpload(@NonNull String objectKey) {
        DataService.getInstance().deleteUpload(objectKey);
    }

    /**
     * The root path lives in the DirSizeManager singleton, so every user of that singleton sees
     * the same value.
     */
    public void setRootPath(String rootPath) {
        DirSizeManager.getInstance().setRootPath(rootPath);
    }

    public String getRootPath() {
        return DirSizeManager.getInstance().getRootPath();
    }

    /**
     * Opens Main2Activity; FLAG_ACTIVITY_NEW_TASK is needed because the stored context is the
     * application context, not an activity.
     */
    public void test() {
        if (context == null) return;
        Intent intent = new Intent(context, Main2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Being synchronized makes the contains-then-add check atomic, so a callback added here is
     * never stored twice; a repeat call only logs.
     */
    public synchronized void registerDownloadCallback(DownloadCallback downloadCallback) {
        if (!downloadObservers.contains(downloadCallback)) {
            downloadObservers.add(downloadCallback);
        } else {
            Logger.i("PcOssLoaderManager 已注册下载观察者，无需重复注册！");
        }
    }

    /**
     * Removing a callback that was never registered has no effect.
     */
    public synchronized void unregisterDownloadCallback(DownloadCallback downloadCallback) {
        downloadObservers.remove(downloadCallback);
    }

    public synchronized void registerUploadCallback(UploadCallback uploadCallback) {
        if (!uploadObservers.contains(uploadCallback)) {
            uploadObservers.add(uploadCallback);
        } else {
            Logger.i("PcOssLoaderManager 已注册上传观察者，无需重复注册！");
        }
    }

    /**
     * Null is ignored; an unknown callback is simply not found.
     */
    public synchronized void unregisterUploadCallback(UploadCallback uploadCallback) {
        if (uploadCallback == null) return;
        uploadObservers.remove(uploadCallback);
    }

    /**
     * Called from the receiver's onReceive; a task type other than download or upload matches no
     * case and the event is dropped.
     */
    private void updateTask(int taskType, String objectKey, long progress) {
        Logger.i(TAG + "::updateTask taskType = " + taskType + " objectKey = " + objectKey + " progress = " + progress);
        switch (taskType) {
            case OssLoaderService.TYPE_DOWNLOAD:
                // 下载进度接口
                for (DownloadCallback downloadCallback : downloadObservers) {
                    downloadCallback.updateDownloadProgress(objectKey, progress);
                }
                break;
            case OssLoaderService.TYPE_UPLOAD:
                // 上传进度接口
                for (UploadCallback uploadCallback : uploadObservers) {
                    uploadCallback.updateUploadProgress(objectKey, progress);
                }
                break;
        }
    }

    /**
     * Skips null entries, which the register methods do not reject.
     */
    private synchronized void successTask(int taskType, String objectKey) {
        Logger.i(TAG + "::successTask taskType = " + taskType + " objectKey = " + objectKey + "    downloadObservers size = " + downloadObservers.size() + "      uploadObservers size = " + uploadObservers.size());
        switch (taskType) {
            case OssLoaderService.TYPE_DOWNLOAD:
                // 下载成功接口
                for (DownloadCallback downloadCallback : downloadObservers) {
                    if (downloadCallback == null) continue;
                    downloadCallback.downloadSuccess(objectKey);
                }
                break;
            case OssLoaderService.TYPE_UPLOAD:
                // 上传成功接口
                for (UploadCallback uploadCallback : uploadObservers) {
                    if (uploadCallback == null) continue;
                    uploadCallback.uploadSuccess(objectKey);
                }
                break;
        }
    }

    /**
     * Passes the code and message on unchanged; the receiver supplies -1 as the code when the
     * broadcast carried none.
     */
    private void failedTask(int taskType, int code, String failedMsg, String objectKey) {
        Logger.d(TAG + "::failedTask taskType = " + taskType + " code = " + code + " objectKey = " + objectKey);
        switch (taskType) {
            case OssLoaderService.TYPE_DOWNLOAD:
                // 下载失败接口
                for (DownloadCallback downloadCallback : downloadObservers) {
                    downloadCallback.downloadFailed(objectKey, code, failedMsg);
                }
                break;
            case OssLoaderService.TYPE_UPLOAD:
                // 上传失败接口
                for (UploadCallback uploadCallback : uploadObservers) {
                    uploadCallback.uploadFailed(objectKey, code, failedMsg);
                }
                break;
        }
    }

    /**
     * Only read and written through these accessors in this class.
     */
    public int getMaxDownloadFileSize() {
        return maxDownloadFileSize;
    }

    public void setMaxDownloadFileSize(int maxDownloadFileSize) {
        this.maxDownloadFileSize = maxDownloadFileSize;
    }

    public int getMaxUploadFileSize() {
        return maxUploadFileSize;
    }

    public void setMaxUploadFileSize(int maxUploadFileSize) {
        this.maxUploadFileSize = maxUploadFileSize;
    }
}
