/*
 * Uploads local files to an Aliyun OSS bucket through PcOssLoaderManager and reports each batch as
 * a list of public URLs. Each file gets a generated object key, stored with an empty value in an
 * insertion-ordered map. The manager's success and failure callbacks fill in the URL or leave it
 * empty and bump counters. When successes plus failures reach the expected count, the listener
 * gets all map values in start order, through onUploadFailed if any file failed, and all state
 * resets.
 */
package com.zentano.sutang.editdata;

import android.support.annotation.NonNull;

import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.sutang.util.Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用上传之前，最好都调用registerObserver(true), 方便更新UI, 当已经没用的时候,调用registerObserver(false)释放资源
 */

public class UploadMedia
    implements UploadCallback {
    private String mAliyunBucketName = "sutang";
    private String mAliyunEndpoint = Constants.ALIYUN_ENDPOINT;
    /**
     * Number of callbacks expected for the current batch; zero means no batch is running.
     */
    private int mAllPhotoCount;
    private int mSuccessCount;
    private int mFailCount;
    /**
     * Keys are object names and values the resulting URL or an empty string. The LinkedHashMap
     * keeps the reported list in the order the uploads were started.
     */
    private Map<String, String> mPhotoMap = new LinkedHashMap<>();
    private UploadListListener mUploadMediaListener;

    public void uploadFile(List<String> paths) {
        // Sets the batch size before starting, so the single-path overload leaves it alone. An
        // empty list starts nothing, and no listener call follows.
        mAllPhotoCount = paths.size();
        for (String path : paths) {
            uploadFile(path);
        }

    }

    public void uploadFile(String path) {
        // A lone call outside a batch counts as a batch of one; inside a batch the list size set
        // earlier stands.
        if (mAllPhotoCount == 0) {
            mAllPhotoCount = 1;
        }
        String objectKey = createRemoteName(path);
        if (mPhotoMap == null) {
            mPhotoMap = new LinkedHashMap<>();
        }
        mPhotoMap.put(objectKey, "");
        PcOssLoaderManager.getInstance().upload(mAliyunBucketName, objectKey, path, false, false);

    }


    /**
     * Unlike the public single-path overload, this leaves mAllPhotoCount untouched, so completion
     * depends on a count set elsewhere.
     */
    protected void uploadFile(String remoteName, String fullPath) {
        if (mPhotoMap == null) {
            mPhotoMap = new LinkedHashMap<>();
        }
        mPhotoMap.put(remoteName, "");
        PcOssLoaderManager.getInstance().upload(mAliyunBucketName, remoteName, fullPath, false, false);

    }

    public String createRemoteName(String path) {
        String extensionName = FileUtils.getExtensionName(path);
        StringBuilder sb = new StringBuilder();
        // The key is the current time in milliseconds, then the string from
        // KitUtil.getRandomString(18, false), then a dot and the extension FileUtils reports for
        // the path.
        sb.append(System.currentTimeMillis())
            .append(KitUtil.getRandomString(18, false))
            .append(".").append(extensionName);
        return sb.toString();
    }

    private String getUrlFromRemoteName(String remoteName) {
        return "https://" + mAliyunBucketName + "." + mAliyunEndpoint + "/" + remoteName;
    }

    public void setUploadMediaListener(UploadListListener uploadMediaListener) {
        mUploadMediaListener = uploadMediaListener;
    }

    @Override
    public void updateUploadProgress(String objectKey, long currentSize) {
    }

    @Override
    public void uploadSuccess(String objectKey) {
        mSuccessCount++;
        String url = getUrlFromRemoteName(objectKey);
        Logger.d("uploadSuccess " + url);
        mPhotoMap.put(objectKey, url);
        checkUploadComplete();
    }

    @Override
    public void uploadFailed(String objectKey, int code, String msg) {
        Logger.d("uploadFailed code: " + code + "msg: " + msg + "objectKey: " + objectKey);
        mFailCount++;
        getUrlFromRemoteName(objectKey);
        // A failed file keeps an empty string, so the reported list still has one entry per file.
        mPhotoMap.put(objectKey, "");
        checkUploadComplete();
    }

    protected void checkUploadComplete() {
        // With three files, the first two callbacks return here. If the third callback brings the
        // total to two successes and one failure, onUploadFailed receives three entries, with an
        // empty string in the failed file's place.
        if (mSuccessCount + mFailCount < mAllPhotoCount) {
            return;
        }
        List<String> photoList = new ArrayList<>(mPhotoMap.values());
        if (mFailCount > 0) {
            if (null != mUploadMediaListener) {
                mUploadMediaListener.onUploadFailed(photoList);
            }
        } else {
            if (null != mUploadMediaListener) {
                mUploadMediaListener.onAllUploadSuccess(photoList);
            }
        }

        // Reset after notifying, so the same instance can run the next batch.
        mSuccessCount = 0;
        mFailCount = 0;
        mAllPhotoCount = 0;
        mPhotoMap.clear();
    }

    public void registerObserver(boolean isRegister) {
        if (isRegister) {
            PcOssLoaderManager.getInstance().registerUploadCallback(this);
        } else {
            // Drops pending results and counts. The upload methods recreate the map on their next call.
            mPhotoMap.clear();
            mPhotoMap = null;
            mSuccessCount = 0;
            mFailCount = 0;
            mAllPhotoCount = 0;
            PcOssLoaderManager.getInstance().unregisterUploadCallback(this);
        }

    }

    public interface UploadListListener {
        void onAllUploadSuccess(@NonNull List<String> fileUrl);

        void onUploadFailed(@NonNull List<String> fileUrl);
    }

}
