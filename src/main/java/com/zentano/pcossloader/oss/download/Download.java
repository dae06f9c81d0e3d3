/*
 * Downloads one object from an OSS bucket to a file under the manager's root directory. It first
 * gets a client from PcOssClient, then sends a HEAD request to read the remote size, and only if
 * that size is within the download limit does it GET the object and stream it to disk. Every
 * outcome reaches the caller through the ITaskListener: progress on a 0 to 10000 scale, success
 * once the file is written, or an error code and message. Each step runs inside the previous
 * step's callback, so download itself only starts the chain.
 */
package com.zentano.pcossloader.oss.download;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.oss.PcOssClient;
import com.zentano.pcossloader.oss.RequestCallback;
import com.zentano.pcossloader.service.ITaskListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Download {

    private Download() {
    }

    private static Download instance;

    private static final String TAG = "Download";

    /**
     * Lazily creates the single shared instance. The second null check inside the lock stops two
     * threads that both saw null from each making one.
     */
    public static Download getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (Download.class) {
            if (instance != null) {
                return instance;
            }
            instance = new Download();
        }
        return instance;
    }

    private long expirationDate;

    /**
     * Starts the client, head and get chain. Every failure along the way is passed to the listener
     * unchanged, and a success leads to the listener's success only after the whole file is on
     * disk.
     */
    public void download(@NonNull Context context,
                         @NonNull final String bucketName,
                         @NonNull final String objectKey,
                         String localPath,
                         boolean isPublicPath,
                         final ITaskListener listener) {
        // A null or empty localPath falls back to the object key as the relative file path. For
        // example, key "img/a.png" with no local path is saved as "<root>/img/a.png".
        final String path = TextUtils.isEmpty(localPath) ? objectKey : localPath;
        PcOssClient.getInstance().getOssClient(context, new PcOssClient.Callback() {
            @Override
            public void success(OSSClient client) {
                // Passing true makes checkHeader compare against the download limit rather than
                // the upload limit. The size it returns is not used beyond the check.
                checkHeader(client, bucketName, objectKey, true, new RequestCallback<Long>() {

                    @Override
                    public void success(Long size) {
                        downloadFile(client, bucketName, objectKey, listener, path);
                    }

                    @Override
                    public void failed(int errCode, String errMsg) {
                        listener.failed(errCode, errMsg);
                    }
                });
            }

            @Override
            public void failed(int errCode, String errMsg) {
                listener.failed(errCode, errMsg);
            }
        });
    }

    private void downloadFile(@NonNull OSSClient client,
                              @NonNull String bucketName,
                              @NonNull String objectKey,
                              final ITaskListener listener,
                              final String path) {
        Logger.i("Download::downloadFile");
        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);

        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                Logger.i("Download::onProgress currentSize = " + currentSize + " totalSize = " + totalSize);
                if (totalSize > 0) {
                    // Progress is scaled to hundredths of a percent. For example, 512 of 2048
                    // bytes gives 512 * 10000 / 2048 = 2500. The multiplication is done in long
                    // before the cast, and updates with an unknown total of zero or less are
                    // dropped.
                    listener.update((int) (currentSize * 10000 / totalSize));
                }
            }
        });

        client.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {

            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Logger.i("Download::onSuccess");
                // 请求成功
                result.getMetadata();
                InputStream inputStream = result.getObjectContent();
                if (null != inputStream) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        // The target is always the manager root plus "/" plus the relative path.
                        // createNewFile builds any missing parent directories, and
                        // FileOutputStream truncates a file that already exists, so a repeated
                        // download overwrites it.
                        fileOutputStream = new FileOutputStream(createNewFile(PcOssLoaderManager.getInstance().getRootPath() + "/" + path));
                        Logger.i("Download filePath = " + PcOssLoaderManager.getInstance().getRootPath() + "/" + path);
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        while ((len = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        // The streams are closed before success is reported, so the file is
                        // complete when the listener hears about it.
                        fileOutputStream.close();
                        inputStream.close();
                        listener.success();
                    } catch (IOException e) {
                        Logger.w("Download e = " + e.toString());
                        e.printStackTrace();
                        // Both kinds of error are reported with code -2. I/O errors use the fixed
                        // text "IOException", and anything else uses the exception's own text.
                        listener.failed(-2, "IOException");
                    } catch (Exception e) {
                        Logger.w("Download e = " + e.toString());
                        e.printStackTrace();
                        listener.failed(-2, e.toString());
                    } finally {
                        closeQuietly(fileOutputStream);
                        closeQuietly(inputStream);
                    }
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Logger.i("Download::onFailure");
                // The defaults -2 and "ErrorTaskExecute" are used when only a client-side
                // exception exists. A service error code is used only if it parses as an integer.
                // A non-numeric code such as "NoSuchKey" keeps -2, and the message becomes the
                // NumberFormatException text instead of the service's raw message.
                int errCode = -2;
                String errMsg = "ErrorTaskExecute";
                if (null != serviceException) {
                    try {
                        errCode = Integer.parseInt(serviceException.getErrorCode());
                        errMsg = serviceException.getRawMessage();
                    } catch (NumberFormatException e) {
                        Logger.w("Download::download e = " + e.toString());
                        e.printStackTrace();
                        errMsg = e.toString();
                    }
                }
                listener.failed(errCode, errMsg);
            }
        });
    }

    private void checkHeader(@NonNull OSSClient client,
                             @NonNull String bucketName,
                             @NonNull String objectKey,
                             boolean isDownload,
                             @NonNull final RequestCallback<Long> callback) {
        Logger.i("Download::checkHeader");
        // 检查远端文件大小是否超过允许的最大文件大小。
        client.asyncHeadObject(new HeadObjectRequest(bucketName, objectKey), new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
            @Override
            public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
                Logger.i("Download::success");
                // The flag chooses which limit from PcOssLoaderManager applies.
                int maxFileSize = isDownload ? PcOssLoaderManager.getInstance().getMaxDownloadFileSize() : PcOssLoaderManager.getInstance().getMaxUploadFileSize();
                Logger.i("Download headSize = " + result.getMetadata().getContentLength());
                // checkSize is true only when the remote size is strictly larger than the limit.
                // With a limit of 100, a 100-byte object passes and a 101-byte object fails with
                // "Exceeding size limit".
                if (!(checkSize(result.getMetadata().getContentLength(), maxFileSize))) {
                    callback.success(result.getMetadata().getContentLength());
                } else {
                    callback.failed(-2, "Exceeding size limit");
                }
            }

            @Override
            public void onFailure(HeadObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Logger.i("Download::onFailure");
                int errCode = -2;
                String errMsg = "ErrorTaskExecute";
                if (null != serviceException) {
                    try {
                        errCode = Integer.parseInt(serviceException.getErrorCode());
                        errMsg = serviceException.getRawMessage();
                    } catch (NumberFormatException e) {
                        Logger.w("Download::download e = " + e.toString());
                        e.printStackTrace();
                        errMsg = e.toString();
                    }
                }
                callback.failed(errCode, errMsg);
            }
        });
    }

    /**
     * Makes sure the file and its parent directories exist before writing. The results of mkdirs
     * and createNewFile are ignored, because an existing file is fine and any real problem shows
     * up when the stream is opened.
     */
    private File createNewFile(String path) {
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Logger.w("Download::createNewFile failed!");
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns true when the size is over the limit. The parameter name says upload, but it is also
     * called with the download limit.
     */
    private boolean checkSize(long headSize, long maxUploadFileSize) {
        return headSize > maxUploadFileSize;
    }

    /**
     * Used in finally blocks: it ignores null, and it logs an IOException from close without
     * throwing it, so a failed close cannot hide the original outcome.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logger.w("Download::closeQuietly e = " + e.toString());
        }
    }
}
