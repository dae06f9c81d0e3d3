/*
 * Declares the in-memory store for download and upload task records, with save, insert and delete
 * operations keyed by an entity or by a remote name. MemManager implements it with per-state
 * download lists and a single upload queue.
 */
package com.zentano.ossloaderbase.data.mem;

import android.support.annotation.NonNull;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;

import java.util.List;

public interface IMemManager {
    void saveDownload(DownloadEntity model);

    List<DownloadEntity> getDownloadList();

    void saveDownloadList(List<DownloadEntity> downloadList);

    /**
     * MemManager reads the argument as a state code rather than a position, returning the failed
     * or init list, or null for other values.
     */
    List<DownloadEntity> getDownloadList(int index);

    void saveDownloadList(List<DownloadEntity> downloadList, int state);

    void insertNewDownload(DownloadEntity model);

    void deleteDownload(DownloadEntity model);

    void deleteDownload(@NonNull String remoteName);

    void deleteAllDownloads();

    List<DownloadEntity> getUnDoneDownloads();

    void saveUnDoneDownloads(List<DownloadEntity> downloadList);

    List<UploadEntity> getUploadList();

    void saveUpload(UploadEntity model);

    void insertNewUpload(UploadEntity model);

    void deleteUpload(UploadEntity model);

    void deleteUpload(@NonNull String remoteName);

    void deleteAllUploads();

    List<UploadEntity> getUnDoneUploads();

    void saveUnDoneUploads(List<UploadEntity> uploadList);
}
