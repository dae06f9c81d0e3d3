/*
 * Uploads a local file to an OSS bucket in one of three modes, chosen by the UploadEntity's type:
 * a single put, a resumable upload with a local checkpoint directory, or an append. Before any
 * mode runs, the local file must exist and be smaller than the upload limit. Each mode gets a
 * client from PcOssClient and reports through an UploadListener. Append mode first sends a HEAD
 * request to learn the remote length and uses it as the write offset; a missing object counts as
 * length zero. All three modes turn service errors into codes and messages through returnFailed.
 */
package com.zentano.pcossloader.oss.upload;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.oss.FailedCallback;
import com.zentano.pcossloader.oss.PcOssClient;

import java.io.File;

public class Upload {

    private Upload() {
    }

    private static Upload instance;

    private static final String TAG = "Upload";

    /**
     * Lazily creates the single shared instance, checking again under the class lock so concurrent
     * first calls make only one.
     */
    public static Upload getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (Upload.class) {
            if (instance != null) {
                return instance;
            }
            instance = new Upload();
        }
        return instance;
    }

    /**
     * Progress arrives on the same 0 to 10000 scale that the put and resumable modes compute.
     * success carries a name whose meaning depends on the mode.
     */
    public interface UploadListener extends FailedCallback {
        void success(String objectKey);

        void update(long progress);
    }

    /**
     * The lock is held only while this method runs. The SDK callbacks registered by the chosen
     * mode can run after it returns.
     */
    public synchronized void upload(@NonNull final Context context, @NonNull final UploadEntity entity, final UploadListener listener) {
        // A path that is missing or is not a regular file also fails here, with the same size
        // message and code -2.
        if (checkUploadFileExceedMaxSize(entity.getPath())) {
            listener.failed(-2, "Exceeded the maximum upload file size");
            return;
        }
        // The type checks are tried in order: normal, then resume, then append. The first one that
        // is true decides the mode.
        if (entity.isNormalType()) {
            normalUpload(context, entity, listener);
        } else if (entity.isResumeType()) {
            resumeUpload(context, entity, listener);
        } else if (entity.isAppendType()) {
            appendUpload(context, entity, listener);
        } else {
            Logger.w("Upload::upload 非法的上传任务类型！");
        }
    }

    /**
     * Uploads the whole file in one PutObjectRequest, from the entity's local path to its remote
     * name in its bucket.
     */
    private void normalUpload(@NonNull Context context, @NonNull final UploadEntity entity, final UploadListener listener) {
        PcOssClient.getInstance().getOssClient(context, new PcOssClient.Callback() {
            @Override
            public void success(OSSClient client) {
                Logger.i("Upload::PutObjectRequest init");
                Logger.i("Upload::remoteName = " + entity.getRemoteName());
                PutObjectRequest put = new PutObjectRequest(entity.getBucketName(), entity.getRemoteName(), entity.getPath());
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        // Scaled to hundredths of a percent. For example, 300 of 1200 bytes gives
                        // 2500.
                        listener.update((int) (currentSize * 10000 / totalSize));
                    }
                });

                client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Logger.i("Upload::onSuccess");
                        // Success reports the remote object name, not the local path.
                        listener.success(entity.getRemoteName());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        Logger.i("Upload::onFailure clientException = " + (clientException == null ? "null" : clientException.getMessage()));
                        returnFailed(serviceException, listener);
                    }
                });

            }

            @Override
            public void failed(int errCode, String errMsg) {
                listener.failed(errCode, errMsg);
            }
        });
    }

    /**
     * The default -2 and "ErrorTaskExecute" apply when there is no service exception. A numeric
     * service code is used with the raw message. A non-numeric code keeps -2 and reports the
     * NumberFormatException text.
     */
    private void returnFailed(ServiceException serviceException, FailedCallback listener) {
        int errCode = -2;
        String errMsg = "ErrorTaskExecute";
        if (null != serviceException) {
            try {
                errCode = Integer.parseInt(serviceException.getErrorCode());
                errMsg = serviceException.getRawMessage();
            } catch (NumberFormatException e) {
                Logger.w("Upload::upload e = " + e.toString());
                e.printStackTrace();
                errMsg = e.toString();
            }
        }
        listener.failed(errCode, errMsg);
    }

    /**
     * Uploads through the SDK's resumable request. It keeps a checkpoint directory derived from
     * the local path so that a later attempt on the same file can continue.
     */
    private void resumeUpload(@NonNull Context context, @NonNull final UploadEntity entity, final UploadListener listener) {
        PcOssClient.getInstance().getOssClient(context, new PcOssClient.Callback() {
            @Override
            public void success(OSSClient client) {
                Logger.i("Upload::ResumableUploadRequest init");

                // The record directory is the local path with its last extension removed:
                // "/data/v/clip.mp4" keeps its checkpoint in "/data/v/clip". Each source file with
                // an extension therefore has its own directory for the SDK's resume record; a path
                // without one keeps its record in its parent directory.
                int dot = entity.getPath().lastIndexOf(".");
                // The dot is searched over the whole path, not only the file name. For example,
                // "/data/v.1/clip" gives a record directory of "/data/v".
                File recordDir = dot < 0 ? new File(entity.getPath()).getAbsoluteFile().getParentFile() : new File(entity.getPath().substring(0, dot));
                // The directory is created before the request is built. The result of mkdirs is
                // ignored.
                if (!recordDir.exists()) {
                    recordDir.mkdirs();
                }
                ResumableUploadRequest request = new ResumableUploadRequest(entity.getBucketName(), entity.getRemoteName(), entity.getPath(), recordDir.getPath());
                request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                    @Override
                    public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                        Logger.i("Upload::ResumableUpload onProgress ");
                        listener.update((int) (currentSize * 10000 / totalSize));
                    }
                });

                client.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        Logger.i("Upload::ResumableUpload onSuccess");
                        listener.success(entity.getRemoteName());
                    }

                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                        Logger.i("Upload::ResumableUpload onFailure");
                        returnFailed(serviceException, listener);
                    }
                });
            }

            @Override
            public void failed(int errCode, String errMsg) {
                listener.failed(errCode, errMsg);
            }
        });
    }

    /**
     * This method is synchronized on the same object as upload, which already holds that lock when
     * it calls here, so the lock is simply re-entered.
     */
    private synchronized void appendUpload(@NonNull Context context, @NonNull final UploadEntity entity, final UploadListener listener) {
        PcOssClient.getInstance().getOssClient(context, new PcOssClient.Callback() {
            @Override
            public void success(OSSClient client) {
                Logger.i("Upload::AppendObjectRequest init");
                checkHeader(client, entity, new GetHeadListener() {
                    @Override
                    public void updateHead(long headSize) {
                        // If the remote object is already longer than the entity's current size,
                        // nothing is appended.
                        if (entity.getCurrentSize() < headSize) {
                            Logger.i("Upload::appendUpload 当前文件大小大于上传任务的文件大小，不进行上传");
                            return;
                        }

                        AppendObjectRequest append = new AppendObjectRequest(entity.getBucketName(), entity.getRemoteName(), entity.getPath());
                        // OSS accepts an append only at the object's current length, so the length
                        // read by HEAD becomes the start position.
                        append.setPosition(headSize);
                        // Append mode forwards no progress to the listener.
                        append.setProgressCallback(new OSSProgressCallback<AppendObjectRequest>() {
                            @Override
                            public void onProgress(AppendObjectRequest request, long currentSize, long totalSize) {

                            }
                        });

                        client.asyncAppendObject(append, new OSSCompletedCallback<AppendObjectRequest, AppendObjectResult>() {
                            @Override
                            public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
                                // Only the final append, once the remote length equals the
                                // entity's current size, reports the local file path. For example,
                                // with a finished entity of 300 bytes, a next position of 300
                                // reports the path, while 250 reports "". Any unfinished entity
                                // always reports "".
                                if (entity.isAppendFinished()) {
                                    if (entity.getCurrentSize() == result.getNextPosition()) {
                                        listener.success(request.getUploadFilePath());
                                    } else {
                                        listener.success("");
                                    }
                                } else {
                                    listener.success("");
                                }
                            }

                            @Override
                            public void onFailure(AppendObjectRequest request, ClientException clientException, ServiceException serviceException) {
                                Logger.i("Upload::onFailure");
                                returnFailed(serviceException, listener);
                            }
                        });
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

    /**
     * Returns true, which blocks the upload, for a missing path, a non-file path, or a file at or
     * over the limit. With a limit of 1000, a 1000-byte file is rejected and a 999-byte file is
     * allowed.
     */
    private boolean checkUploadFileExceedMaxSize(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return true;
        }

        long fileLength = file.length();
        return fileLength >= PcOssLoaderManager.getInstance().getMaxUploadFileSize();
    }

    /**
     * Receives the remote object's current length, or a failure through FailedCallback.
     */
    interface GetHeadListener extends FailedCallback {
        void updateHead(long headSize);
    }

    /**
     * Sends a HEAD request for the entity's bucket and remote name and passes on the content
     * length from the response metadata.
     */
    private void checkHeader(@NonNull OSSClient client, @NonNull UploadEntity entity, @NonNull final GetHeadListener listener) {
        // 获取远端文件当前的大小。
        client.asyncHeadObject(new HeadObjectRequest(entity.getBucketName(), entity.getRemoteName()), new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
            @Override
            public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
                listener.updateHead(result.getMetadata().getContentLength());
            }

            @Override
            public void onFailure(HeadObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // A 404 means the object does not exist yet, so it is treated as length 0 and the
                // first append starts at position 0. All other failures go through returnFailed.
                if (serviceException != null && serviceException.getStatusCode() == 404) {
                    listener.updateHead(0);
                    return;
                }
                returnFailed(serviceException, listener);
            }
        });
    }
}
