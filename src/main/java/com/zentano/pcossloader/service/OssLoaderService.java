/*
 * Runs OSS downloads and uploads as two independent serial queues inside a started service. Each
 * start request carries a task type and either one new entity or, in recover mode, a list of
 * entities. onStartCommand queues them, stores new ones through DataService, and starts the head
 * of that queue if its busy flag was idle. Transfer callbacks store the final state, broadcast
 * progress and results locally under Constants.RECEIVER_ACTION, drop the entity from its list and
 * call downloadNext or uploadNext, so each queue drains one task at a time until empty. On API 26
 * and above the service enters the foreground as soon as it is created.
 */
package com.zentano.pcossloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zentano.ossloaderbase.Constants;
import com.zentano.ossloaderbase.data.DataService;
import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.oss.download.Download;
import com.zentano.pcossloader.oss.upload.Upload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 任务队列，串行执行下载和上传任务
 */
public class OssLoaderService extends Service {
    private static final String TAG = "OssLoaderService";

    // 通知渠道，创建服务需要使用
    public static final String CHANNEL_NAME = "上传消息";
    /**
     * CHANNEL_ID is also passed to Notification.Builder in onCreate, so the channel created there
     * and the foreground notification share this id.
     */
    public static final String CHANNEL_ID = "loader";
    // 下载任务列表
    private List<DownloadEntity> downloadList;
    // 上传任务列表
    private List<UploadEntity> uploadList;
    //是否正在下载，保持串行下载
    private AtomicBoolean downloading;
    //是否正在上传，保持串行上传
    private AtomicBoolean uploading;
    // 是否是任务恢复
    public static final String ARG_RECOVER = "recover";
    // 任务恢复的下载列表
    public static final String ARG_RECOVER_DOWNLOADS = "recoverDownloads";
    // 任务恢复的上传列表
    public static final String ARG_RECOVER_UPLOADS = "recoverUploads";

    // 任务类型
    public static final String ARG_TASK_TYPE = "taskType";
    // 下载任务类型
    public static final int TYPE_DOWNLOAD = 0;
    // 上传任务类型
    public static final int TYPE_UPLOAD = 1;
    // 非法类型
    public static final int TYPE_ILLEGAL = -1;
    // 下载任务
    public static final String ARG_DOWNLOAD_OBJECT = "downloadObject";
    // 上传任务
    public static final String ARG_UPLOAD_OBJECT = "uploadObject";

    /**
     * On API 26+ creates the channel and calls startForeground with id 1 right away, then resets
     * both busy flags and allocates empty download and upload queues.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 如果SDK >= 26， 需要服务启动后立刻前台运行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // A failure here is only logged, so the notification is still built and
            // startForeground below still runs.
            try {
                manager.createNotificationChannel(channel);
            } catch (Exception e) {
                Logger.w(TAG + "::createNotificationChannel e = " + e.toString());
            }
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID).build();
            startForeground(1, notification);
        }
        // Both flags begin false, so the first task of each type that arrives is started
        // immediately.
        downloading = new AtomicBoolean(false);
        uploading = new AtomicBoolean(false);
        if (downloadList == null) {
            downloadList = new ArrayList<>();
        }
        uploadList = new ArrayList<>();
    }

    /**
     * Synchronized so that queue insertion and the idle check happen together for overlapping
     * start requests; a null intent is ignored and every path returns the superclass result.
     */
    @Override
    public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // 获取任务类型
        int taskType = intent.getIntExtra(ARG_TASK_TYPE, TYPE_ILLEGAL);
        // 是否是恢复任务
        boolean recover = intent.getBooleanExtra(ARG_RECOVER, false);
        // Example: with A downloading and the list [A], a new B gives [B, A]; when A ends it is
        // removed, leaving [B], and downloadNext starts B. So the newest submitted task runs next,
        // ahead of older queued ones.
        if (taskType == TYPE_DOWNLOAD) {
            if (!recover) {
                // 获取下载任务信息
                DownloadEntity downloadEntity = intent.getParcelableExtra(ARG_DOWNLOAD_OBJECT);
                // Duplicates are detected by remote name only; a repeated request for a queued or
                // running key is ignored and not stored again.
                if (downloadEntity != null && !checkContain(downloadEntity)) {
                    downloadList.add(0, downloadEntity);
                    DataService.getInstance().insertNewDownload(downloadEntity);
                }
            } else {
                // Recovered entities are appended at the end, without the duplicate check or a
                // DataService insert.
                List<DownloadEntity> downloads = intent.getParcelableArrayListExtra(ARG_RECOVER_DOWNLOADS);
                if (downloads != null && downloads.size() > 0) {
                    downloadList.addAll(downloads);
                }
            }
            if (downloadList == null || downloadList.size() <= 0) {
                Logger.i(TAG + "::下载任务列表为空，没有任务可进行");
            } else {
                // 串行下载，原子性保证仅正处于非下载状态时开始下载新文件
                if (downloading.compareAndSet(false, true)) {
                    // Only the call that flips the flag from false to true starts a download;
                    // while one is running, the new entry waits in the list until downloadNext
                    // reaches it.
                    DownloadEntity downloadEntity = downloadList.get(0);
                    if (downloadEntity != null) {
                        download(getApplicationContext(), downloadEntity);
                    }
                }
            }
        } else if (taskType == TYPE_UPLOAD) {
            if (!recover) {
                // 获取上传任务信息
                UploadEntity uploadEntity = intent.getParcelableExtra(ARG_UPLOAD_OBJECT);
                if (uploadEntity != null && !checkUploadContain(uploadEntity)) {
                    uploadList.add(0, uploadEntity);
                    DataService.getInstance().insertNewUpload(uploadEntity);
                }
            } else {
                List<UploadEntity> uploads = intent.getParcelableArrayListExtra(ARG_RECOVER_UPLOADS);
                if (uploads != null && uploads.size() > 0) {
                    uploadList.addAll(uploads);
                }
            }
            Logger.i(TAG + "::上传任务列表长度为：" + uploadList.size());
            if (uploadList == null || uploadList.size() <= 0) {
                Logger.i(TAG + "::上传任务列表为空，没有任务可进行");
            } else {
                // Same handover as for downloads: the compare-and-set admits one upload at a time,
                // and a busy queue only logs here.
                if (uploading.compareAndSet(false, true)) {
                    UploadEntity uploadEntity = uploadList.get(0);
                    if (uploadEntity != null) {
                        upload(getApplicationContext(), uploadEntity);
                    }
                } else {
                    Logger.i(TAG + "::is uploading, can't upload two tasks");
                }
            }
        } else {
            // Any other type, including the TYPE_ILLEGAL default for a missing extra, is logged
            // and dropped.
            Logger.w("OssLoaderService illegal type! type = " + taskType);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 判断该任务是否已在列表里
     *
     * @param downloadEntity 下载任务
     */
    private boolean checkContain(@NonNull DownloadEntity downloadEntity) {
        // Linear scan; two entities match when their remote names are equal, whatever their bucket
        // or local file name.
        for (DownloadEntity download : downloadList) {
            if (download.getRemoteName().equals(downloadEntity.getRemoteName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same remote-name match as checkContain, except append-type uploads are never treated as
     * duplicates, so several appends to one key can be queued together.
     */
    private boolean checkUploadContain(@NonNull UploadEntity uploadEntity) {
        // 追加类型的任务总是可以加入列表
        if (uploadEntity.isAppendType()) {
            return false;
        }
        for (UploadEntity upload : uploadList) {
            if (upload.getRemoteName().equals(uploadEntity.getRemoteName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 下载file文件
     *
     * @param context context
     */
    private void download(Context context, final DownloadEntity downloadEntity) {
        // The entity is marked in progress and saved before the transfer begins, so the stored
        // record shows it running while the transfer is under way.
        downloadEntity.setState(DownloadEntity.PROCESS_STATE);
        DataService.getInstance().saveDownload(downloadEntity);
        Logger.i(TAG + "::下载任务长度为：" + downloadList.size());
        // The callbacks capture downloadEntity, so each one removes and updates the task it was
        // started for, even if newer tasks were inserted ahead of it.
        Download.getInstance().download(context, downloadEntity.getBucketName(),
                downloadEntity.getRemoteName(), downloadEntity.getFileName(), true, new ITaskListener() {
                    @Override
                    public void update(int percent) {
                        Logger.i(TAG + "::update progress = " + percent);
                        Intent intent = new Intent();
                        intent.putExtra(ARG_TASK_TYPE, TYPE_DOWNLOAD);
                        // Percent is widened to long so receivers read progress from the same long
                        // extra that uploads use.
                        intent.putExtra(Constants.ARG_TASK_PROGRESS, (long) percent);
                        intent.putExtra(Constants.ARG_OBJECT_KEY, downloadEntity.getRemoteName());
                        intent.setAction(Constants.RECEIVER_ACTION);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }

                    @Override
                    public void success() {
                        Logger.i(TAG + "::downloadSuccess");
                        Intent intent = new Intent();
                        intent.putExtra(ARG_TASK_TYPE, TYPE_DOWNLOAD);
                        intent.putExtra(Constants.ARG_TASK_STATE, Constants.SUCCESS_STATE);
                        intent.putExtra(Constants.ARG_OBJECT_KEY, downloadEntity.getRemoteName());
                        intent.setAction(Constants.RECEIVER_ACTION);
                        // Removal happens before downloadNext reads index 0, so the finished task
                        // is not picked again.
                        downloadList.remove(downloadEntity);
                        downloadEntity.setState(DownloadEntity.SUCCESS_STATE);
                        DataService.getInstance().saveDownload(downloadEntity);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        downloadNext();// 准备下一个任务
                    }

                    @Override
                    public void failed(int errorCode, String errorMsg) {
                        Logger.i(TAG + "::failed code = " + errorCode);
                        Intent intent = new Intent();
                        intent.putExtra(ARG_TASK_TYPE, TYPE_DOWNLOAD);
                        intent.putExtra(Constants.ARG_TASK_STATE, Constants.FAILED_STATE);
                        intent.putExtra(Constants.ARG_CODE, errorCode);
                        intent.putExtra(Constants.ARG_FAILED_MSG, errorMsg);
                        intent.putExtra(Constants.ARG_OBJECT_KEY, downloadEntity.getRemoteName());
                        intent.setAction(Constants.RECEIVER_ACTION);
                        // Failure is handled like success apart from the stored state and the
                        // error extras: the task leaves the queue and the next one starts, with no
                        // retry here.
                        downloadList.remove(downloadEntity);
                        downloadEntity.setState(DownloadEntity.FAILED_STATE);
                        DataService.getInstance().saveDownload(downloadEntity);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        downloadNext();// 准备下一个任务
                    }
                });
    }

    /**
     * Clears the busy flag, then, if tasks remain, sets it again and starts the head; on an empty
     * list the flag stays false, so the next onStartCommand can start a download.
     */
    private void downloadNext() {
        downloading.compareAndSet(true, false);
        if (downloadList != null && downloadList.size() > 0) {
            downloading.compareAndSet(false, true);
            download(getApplicationContext(), downloadList.get(0));
        }
    }

    /**
     * 上传文件
     *
     * @param context  context
     * @param uploadEntity 文件信息
     */
    private void upload(Context context, final UploadEntity uploadEntity) {
        // State 300 is stored through updateUpload before the transfer; success later stores 100
        // and failure 200.
        Logger.i(TAG + "::upload remoteName = " + uploadEntity.getRemoteName() + " path = " + uploadEntity.getPath());
        uploadEntity.setState(300);
        DataService.getInstance().updateUpload(uploadEntity);
        // Upload.UploadListener reports progress as a long, which is forwarded unchanged under
        // ARG_TASK_PROGRESS.
        Upload.getInstance().upload(context, uploadEntity, new Upload.UploadListener() {
            @Override
            public void success(String objectKey) {
                Logger.i(TAG + "::uploadSuccess remotePath = " + objectKey);
                // On this path the task leaves the queue but its stored state is left as written
                // at start, and no result broadcast is sent.
                if (uploadEntity.isAppendType() && TextUtils.isEmpty(objectKey)) {
                    // 追加上传没有返回路径时不发送广播，直接进行下一个上传
                    uploadList.remove(uploadEntity);
                    uploadNext();// 准备下一个任务
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(ARG_TASK_TYPE, TYPE_UPLOAD);
                intent.putExtra(Constants.ARG_TASK_STATE, Constants.SUCCESS_STATE);
                intent.putExtra(Constants.ARG_OBJECT_KEY, uploadEntity.getRemoteName());
                intent.setAction(Constants.RECEIVER_ACTION);
                uploadList.remove(uploadEntity);
                uploadEntity.setState(100);
                DataService.getInstance().updateUpload(uploadEntity);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                uploadNext();// 准备下一个任务
            }

            @Override
            public void update(long progress) {
                Intent intent = new Intent();
                intent.putExtra(ARG_TASK_TYPE, TYPE_UPLOAD);
                intent.putExtra(Constants.ARG_TASK_PROGRESS, progress);
                intent.putExtra(Constants.ARG_OBJECT_KEY, uploadEntity.getRemoteName());
                intent.setAction(Constants.RECEIVER_ACTION);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                Logger.i(TAG + "::failed code = " + errorCode);
                Intent intent = new Intent();
                intent.putExtra(ARG_TASK_TYPE, TYPE_UPLOAD);
                intent.putExtra(Constants.ARG_TASK_STATE, Constants.FAILED_STATE);
                intent.putExtra(Constants.ARG_CODE, errorCode);
                intent.putExtra(Constants.ARG_FAILED_MSG, errorMsg);
                intent.putExtra(Constants.ARG_OBJECT_KEY, uploadEntity.getRemoteName());
                intent.setAction(Constants.RECEIVER_ACTION);
                uploadList.remove(uploadEntity);
                uploadEntity.setState(200);
                DataService.getInstance().updateUpload(uploadEntity);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                uploadNext();// 准备下一个任务
            }
        });
    }

    /**
     * Mirrors downloadNext for the upload flag and list.
     */
    private void uploadNext() {
        Logger.i(TAG + "::uploadNext uploadList.size = " + uploadList.size());
        uploading.compareAndSet(true, false);
        if (uploadList != null && uploadList.size() > 0) {
            uploading.compareAndSet(false, true);
            upload(getApplicationContext(), uploadList.get(0));
        }
    }

    /**
     * Only started use is supported; binding yields no binder.
     */
    @NonNull
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
