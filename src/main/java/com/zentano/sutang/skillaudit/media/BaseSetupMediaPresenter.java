/*
 * Uploads local files to object storage and collects the resulting URLs. Each upload adds a remote
 * name to mPhotoMap with an empty value. The upload manager's callbacks count successes and
 * failures and store the public URL or an empty string. Once the counts reach the map size, the
 * map's values go to onAllUploadSuccess or onUploadFailed, and the counters and the map reset. The
 * presenter registers for callbacks on attach and unregisters on detach, which also drops the map.
 */
package com.zentano.sutang.skillaudit.media;

import android.support.annotation.NonNull;

import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.sutang.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseSetupMediaPresenter<V extends IBaseSetupMediaView> extends BasePresenter<V> implements UploadCallback {

    private static final String TAG = "BaseSetupMediaPresenter";

    /**
     * Counts of finished uploads in the current batch; both reset in checkUploadComplete.
     */
    protected int mSuccessCount;
    protected int mFailCount;
    protected String mAliyunBucketName = "example-bucket";
    /**
     * Keyed by remote name in insertion order; a value is the URL after success, or an empty
     * string while pending or after failure.
     */
    protected Map<String, String> mPhotoMap = new LinkedHashMap<>();

    protected String mAliyunEndpoint = Constants.ALIYUN_ENDPOINT;

    protected void uploadFile(List<String> photos) {
        for (String photo : photos) {
            uploadFile(photo);
        }
    }

    protected void uploadFile(String photo) {
        String pickUrl = createRemoteName(photo);
        // Recreated here because onDetachView sets the map to null.
        if (mPhotoMap == null) {
            mPhotoMap = new LinkedHashMap<>();
        }
        // The entry is added before the upload starts, so the map size already counts this file
        // when its callback arrives.
        mPhotoMap.put(pickUrl, "");
        PcOssLoaderManager.getInstance().upload(mAliyunBucketName, pickUrl, photo, false, false);
    }

    protected void uploadFile(String pickUrl, String photo) {
        if (mPhotoMap == null) {
            mPhotoMap = new LinkedHashMap<>();
        }
        mPhotoMap.put(pickUrl, "");
        PcOssLoaderManager.getInstance().upload(mAliyunBucketName, pickUrl, photo, false, false);
    }

    protected String createRemoteName(String res) {
        String extensionName = FileUtils.getExtensionName(res);
        // Example: for "a.jpg" the name is the current milliseconds, then 18 random characters,
        // then ".jpg".
        return System.currentTimeMillis() + KitUtil.getRandomString(18, false) + "." + extensionName;
    }

    protected abstract void onAllUploadSuccess(@NonNull List<String> localPaths);

    @Override
    public void onAttachView(V view) {
        super.onAttachView(view);
        PcOssLoaderManager.getInstance().registerUploadCallback(this);
    }

    @Override
    public void onDetachView() {
        mPhotoMap.clear();
        mPhotoMap = null;
        PcOssLoaderManager.getInstance().unregisterUploadCallback(this);
        super.onDetachView();
    }


    @Override
    public void updateUploadProgress(String resourcePath, long percent) {
    }

    @Override
    public void uploadSuccess(String resourcePath) {
        mSuccessCount++;
        final String url;
        // URL form: prefix, bucket, a dot, endpoint, a slash, then the remote name.
        url = Constants.HTTPS_PERFIX + mAliyunBucketName + "." + mAliyunEndpoint + "/" + resourcePath;
        Logger.d("uploadSuccess " + url);
        mPhotoMap.put(resourcePath, url);
        checkUploadComplete();
    }

    @Override
    public void uploadFailed(String resourcePath, int errorCode, String message) {
        mFailCount++;
        mPhotoMap.put(resourcePath, "");
        checkUploadComplete();
    }

    protected void checkUploadComplete() {
        // Example: with three files queued and two callbacks received, 2 < 3, so it waits; the
        // third callback proceeds and passes on the map values in insertion order.
        if (mSuccessCount + mFailCount < mPhotoMap.size()) {
            return;
        }

        Collection<String> values = mPhotoMap.values();
        List<String> localPaths = new ArrayList<>(values);

        if (mFailCount > 0) {
            onUploadFailed(localPaths);
        } else {
            onAllUploadSuccess(localPaths);
        }
        // Reset after dispatch so the next batch starts counting from zero.
        mSuccessCount = 0;
        mFailCount = 0;
        mPhotoMap.clear();

    }

    /**
     * Default failure path reports false to the view; the null check covers a detached view.
     */
    protected void onUploadFailed(@NonNull List<String> localPaths) {
        if (view != null) {
            view.onUploadCallback(false);
        }
    }
}
