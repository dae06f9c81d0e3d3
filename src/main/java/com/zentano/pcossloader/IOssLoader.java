/*
 * Declares the download, upload and record-deletion operations that PcOssLoaderManager implements
 * and exposes to callers.
 */
package com.zentano.pcossloader;

import android.support.annotation.NonNull;

public interface IOssLoader {
    void download(@NonNull String objectKey, @NonNull String localPath, String serverPath, boolean isPrivate);

    void deleteDownload(String objectKey);

    void upload(@NonNull String localPath, String objectKey, @NonNull String serverPath, boolean isPrivate, boolean isRecover);

    void deleteUpload(@NonNull String serverPath);
}
