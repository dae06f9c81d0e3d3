/*
 * Singleton data layer for download and upload records that pairs an in-memory cache (MemManager)
 * with a persistent store (DataPersistManager). Each write goes to the cache first and then to the
 * store. Each read asks the cache first. A null from the cache means nothing is cached, so the
 * read falls back to the store and copies the result into the cache. init, called from
 * OssManager.setAppContext, prepares the store. The download insert, save and list methods and
 * init are synchronized on the instance; deletes and the upload and unfinished-list methods are
 * not.
 */
package com.zentano.ossloaderbase.data;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.ossloaderbase.data.mem.IMemManager;
import com.zentano.ossloaderbase.data.mem.MemManager;
import com.zentano.ossloaderbase.data.persist.DataPersistManager;
import com.zentano.pclogger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataService implements IDataInterface {

    private static final String TAG = "DataService";

    private static DataService instance;
    private IMemManager memManager = new MemManager();

    private DataPersistManager persistManager = new DataPersistManager();

    private DataService() {

    }

    public static DataService getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (DataService.class) {
            if (null != instance) {
                return instance;
            }
            instance = new DataService();
        }
        return instance;
    }

    @Override
    public synchronized void init() {
        persistManager.init();
    }

    @Override
    public synchronized void saveDownload(@NonNull DownloadEntity entity) {
        memManager.saveDownload(entity);
        persistManager.saveDownload(entity);
    }

    @Override
    public synchronized List<DownloadEntity> getDownloadList() {
        // Only null counts as a cache miss; an empty cached list is returned as is without
        // touching the store.
        List<DownloadEntity> downloadEntities = memManager.getDownloadList();
        if (null != downloadEntities) {
            return downloadEntities;
        }
        List<DownloadEntity> result = persistManager.getDownloadList();
        if (null == result) {
            // The store may return null; an empty list is cached and returned instead, so callers
            // never get null.
            result = new ArrayList<>();
        }
        memManager.saveDownloadList(result);
        return result;
    }

    @Override
    public synchronized List<DownloadEntity> getDownloadList(int state) {
        List<DownloadEntity> downloadEntities = memManager.getDownloadList(state);
        if (null != downloadEntities) {
            return downloadEntities;
        }
        List<DownloadEntity> result = persistManager.getDownloadList(state);
        if (null == result) {
            result = new ArrayList<>();
        }
        memManager.saveDownloadList(result, state);
        return result;
    }

    @Override
    public synchronized void insertNewDownload(DownloadEntity entity) {
        // A null entity is ignored rather than passed to the cache or the store.
        if (null == entity) {
            return;
        }
        memManager.insertNewDownload(entity);
        persistManager.insertNewDownload(entity);
    }

    @Override
    public void deleteDownload(DownloadEntity entity) {
        memManager.deleteDownload(entity);
        persistManager.deleteDownload(entity);
    }

    @Override
    public void deleteDownload(@NonNull String key) {
        // Deletion by key is applied to both layers in the same cache-then-store order as deletion
        // by entity.
        memManager.deleteDownload(key);
        persistManager.deleteDownload(key);
    }

    @Override
    public void deleteAllDownloads() {
        memManager.deleteAllDownloads();
        persistManager.deleteAllDownloads();
    }

    @Override
    public List<DownloadEntity> getUnDoneDownloads() {
        List<DownloadEntity> downloadEntities = memManager.getUnDoneDownloads();
        if (null != downloadEntities) {
            return downloadEntities;
        }
        List<DownloadEntity> persistList = persistManager.getUnDoneDownloads();
        // Unlike getDownloadList, the store's result goes to the cache even when null, while the
        // caller gets an empty list in its place.
        memManager.saveUnDoneDownloads(persistList);
        return null != persistList ? persistList : new ArrayList<DownloadEntity>();
    }

    @Override
    public List<UploadEntity> getUnDoneUploads() {
        List<UploadEntity> uploadEntities = memManager.getUnDoneUploads();
        if (null != uploadEntities) {
            return uploadEntities;
        }
        List<UploadEntity> persistList = persistManager.getUnDoneUploads();
        memManager.saveUnDoneUploads(persistList);
        return null != persistList ? persistList : new ArrayList<UploadEntity>();
    }

    @Override
    public void updateUpload(UploadEntity entity) {
        // An update is a save in the cache but an update in the store.
        memManager.saveUpload(entity);
        persistManager.updateUpload(entity);
    }

    @Override
    public void insertNewUpload(UploadEntity entity) {
        memManager.insertNewUpload(entity);
        persistManager.insertNewUpload(entity);
    }

    @Override
    public void deleteUpload(UploadEntity entity) {
        memManager.deleteUpload(entity);
        persistManager.deleteUpload(entity);
    }

    /**
     * Ignores a null or empty path. deleteOnExit does not delete now; it registers the file for
     * deletion when the virtual machine exits, and any exception is only logged.
     */
    private void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        try {
            file.deleteOnExit();
        } catch (SecurityException e) {
            Logger.w(TAG + "::deleteFile e = " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.w(TAG + "::deleteFile e = " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void deleteUpload(@NonNull String key) {
        memManager.deleteUpload(key);
        persistManager.deleteUpload(key);
    }
}
