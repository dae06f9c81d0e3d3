/*
 * Storage contract for transfer records. Downloads are inserted, saved, listed in full or by
 * state, and deleted by entity, by key or all at once. Uploads are inserted, updated and deleted.
 * Both kinds list their unfinished records, and init prepares storage.
 */
package com.zentano.ossloaderbase.data;

import android.support.annotation.NonNull;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;

import java.util.List;

public interface IDataInterface {
    void insertNewDownload(DownloadEntity entity);
    List<DownloadEntity> getDownloadList();
    List<DownloadEntity> getDownloadList(int state);
    void saveDownload(DownloadEntity entity);
    void deleteAllDownloads();
    void deleteDownload(DownloadEntity entity);
    void deleteDownload(@NonNull String key);

    List<DownloadEntity> getUnDoneDownloads();
    List<UploadEntity> getUnDoneUploads();

    void init();

    void updateUpload(UploadEntity uploadEntity);

    void insertNewUpload(UploadEntity uploadEntity);

    void deleteUpload(UploadEntity uploadEntity);

    void deleteUpload(@NonNull String key);
}
