/*
 * Keeps download and upload task records in memory and updates them as task states change.
 * Downloads live in three lists that start empty: all records, those in the init state and those
 * in the failed state. An undone list stays null until saveUnDoneDownloads supplies it.
 * saveDownload matches records by download id, while insert and delete match by remote name.
 * Uploads use one queue, null until saveUnDoneUploads or the first insertNewUpload, and both
 * getUploadList and getUnDoneUploads return it; getters hand back the live lists, so callers see
 * later changes.
 */
package com.zentano.ossloaderbase.data.mem;

import android.support.annotation.NonNull;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pclogger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 内存存储
 */

public class MemManager implements IMemManager {
    private static final String TAG = MemManager.class.getSimpleName();

    /**
     * All download records, newest insert first; saveDownloadList(List) replaces it wholesale.
     */
    private List<DownloadEntity> downloadList = new ArrayList<>();

    /**
     * 状态初始化的下载队列
     */
    private List<DownloadEntity> initDownloadList = new ArrayList<>();

    /**
     * 下载失败的下载队列
     */
    private List<DownloadEntity> failedDownloadList = new ArrayList<>();

    /**
     * 未完成的下载队列
     */
    private List<DownloadEntity> undoneDownloadList;

    /**
     * Shared upload queue, null until saveUnDoneUploads or insertNewUpload sets it, so every
     * upload method checks for null first except the two getters, which may return null.
     */
    private List<UploadEntity> uploadList;


    public MemManager() {

    }


    @Override
    synchronized public void saveDownload(DownloadEntity model) {
        // Only the first entry with the same download id takes the new state; the model object
        // itself is not stored in this list.
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadEntity m = downloadList.get(i);
            if (m.getDownloadId() == model.getDownloadId()) {
                m.setState(model.getState());
                break;
            }
        }

        //将状态为初始化状态的加入到现在的下载任务队列中
        if (model.getState() != DownloadEntity.INIT_STATE) {
            // Leaving the init state drops the first entry with this id from the init list.
            for (int i = 0; i < initDownloadList.size(); i++) {
                DownloadEntity m = initDownloadList.get(i);
                if (m.getDownloadId() == model.getDownloadId()) {
                    initDownloadList.remove(m);
                    break;
                }
            }
        } else {
            // Entering state 0 prepends the model unless an entry with the same download id is
            // already there.
            boolean containInfo = false;
            for (DownloadEntity m : initDownloadList) {
                if (m.getDownloadId() == model.getDownloadId()) {
                    containInfo = true;
                    break;
                }
            }
            if (!containInfo) {
                // The model itself is queued here, not the matching entry from downloadList.
                initDownloadList.add(0, model);
            }
        }

        //将下载失败的加入到已经失败的下载队列中
        if (model.getState() != DownloadEntity.FAILED_STATE) {
            // Any state other than failed removes the first entry with this id from the failed
            // list; the failed state prepends the model.
            for (int i = 0; i < failedDownloadList.size(); i++) {
                DownloadEntity m = failedDownloadList.get(i);
                if (m.getDownloadId() == (model.getDownloadId())) {
                    failedDownloadList.remove(m);
                    break;
                }
            }
        } else {
            failedDownloadList.add(0, model);
        }

        // Skipped until saveUnDoneDownloads supplies a list; a success state removes the matching
        // entry, and any other state is copied onto it so the entry stays queued.
        if (null != undoneDownloadList) {
            //更新未完成下载任务队列
            for (int i = 0; i < undoneDownloadList.size(); i++) {
                DownloadEntity m = undoneDownloadList.get(i);
                if (m.getDownloadId() == model.getDownloadId()) {
                    if (model.getState() == DownloadEntity.SUCCESS_STATE) {
                        undoneDownloadList.remove(m);
                    } else {
                        m.setState(model.getState());
                    }
                    break;
                }
            }
        }
    }

    @Override
    synchronized public List<DownloadEntity> getDownloadList() {
        // Returns the live list, not a copy, so changes made by callers alter this store directly.
        return downloadList;
    }

    @Override
    public void saveDownloadList(List<DownloadEntity> downloadList) {
        // Replaces the list reference, so later inserts and deletes act on the caller's list
        // itself.
        this.downloadList = downloadList;
    }

    @Override
    synchronized public List<DownloadEntity> getDownloadList(int state) {
        // Reads the argument as a state code: the failed and init states return their live lists,
        // and any other value returns null.
        switch (state) {
            case DownloadEntity.FAILED_STATE:
                return failedDownloadList;
            case DownloadEntity.INIT_STATE:
                return initDownloadList;
            default:
                break;
        }
        return null;
    }

    /**
     * state == 0 : 下载初始化状态的队列任务，
     * state == 200 : 下载失败的下载任务队列
     */
    @Override
    public void saveDownloadList(List<DownloadEntity> downloadList, int state) {
        // Unknown states are logged and ignored, leaving both lists as they were.
        switch (state) {
            case DownloadEntity.FAILED_STATE:
                failedDownloadList = downloadList;
                break;
            case DownloadEntity.INIT_STATE:
                initDownloadList = downloadList;
                break;
            default:
                Logger.i(TAG + "::非法类型，不保存该类型的下载任务队列");
                break;
        }
    }

    @Override
    synchronized public void insertNewDownload(DownloadEntity model) {
        // Matches by remote name, not by download id as saveDownload does; each list is checked
        // separately, so a name already present in a list is not added to it again.
        boolean containInfo = false;
        for (DownloadEntity m : downloadList) {
            if (m.getRemoteName().equals(model.getRemoteName())) {
                containInfo = true;
                break;
            }
        }
        if (!containInfo) {
            downloadList.add(0, model);
        }

        // Only the init and failed states also queue the model in their own state list; other
        // states go only into downloadList.
        if (model.getState() == DownloadEntity.INIT_STATE) {
            boolean containInfoInInitList = false;
            for (DownloadEntity m : initDownloadList) {
                if (m.getRemoteName().equals(model.getRemoteName())) {
                    containInfoInInitList = true;
                    break;
                }
            }
            if (!containInfoInInitList) {
                initDownloadList.add(0, model);
            }
        }

        if (model.getState() == DownloadEntity.FAILED_STATE) {
            boolean containInfoInFailList = false;
            for (DownloadEntity m : failedDownloadList) {
                if (m.getRemoteName().equals(model.getRemoteName())) {
                    containInfoInFailList = true;
                    break;
                }
            }
            if (!containInfoInFailList) {
                failedDownloadList.add(0, model);
            }
        }
    }

    @Override
    synchronized public void deleteDownload(DownloadEntity model) {
        // Removes the first entry with the same remote name from each of the three lists; the
        // undone list is left untouched.
        deleteDownload(downloadList, model);
        deleteDownload(initDownloadList, model);
        deleteDownload(failedDownloadList, model);
    }

    @Override
    synchronized public void deleteDownload(@NonNull String remoteName) {
        remoteDownload(downloadList, remoteName);
        remoteDownload(initDownloadList, remoteName);
        remoteDownload(failedDownloadList, remoteName);
    }

    /**
     * Tolerates a null or empty list and stops after the first name match, so later duplicates
     * remain.
     */
    private void remoteDownload(List<DownloadEntity> downloadList, @NonNull String remoteName) {
        if (null != downloadList && downloadList.size() > 0) {
            for (int i = 0; i < downloadList.size(); i++) {
                DownloadEntity m = downloadList.get(i);
                if (m.getRemoteName().equals(remoteName)) {
                    downloadList.remove(m);
                    break;
                }
            }
        }
    }

    /**
     * Dereferences the list without a null check; removal stops at the first remote-name match.
     */
    synchronized private void deleteDownload(List<DownloadEntity> downloadList, DownloadEntity model) {
        for (int i = 0; i < downloadList.size(); i++) {
            DownloadEntity m = downloadList.get(i);
            if (m.getRemoteName().equals(model.getRemoteName())) {
                downloadList.remove(m);
                break;
            }
        }
    }

    @Override
    synchronized public void deleteAllDownloads() {
        // Clears in place, so lists passed in through saveDownloadList are emptied too; the undone
        // list is kept.
        this.downloadList.clear();
        this.initDownloadList.clear();
        this.failedDownloadList.clear();
    }

    @Override
    public List<DownloadEntity> getUnDoneDownloads() {
        // Null until saveUnDoneDownloads has been called.
        return undoneDownloadList;
    }

    @Override
    public void saveUnDoneDownloads(List<DownloadEntity> downloadList) {
        this.undoneDownloadList = downloadList;
    }

    @Override
    public List<UploadEntity> getUploadList() {
        return uploadList;
    }

    @Override
    synchronized public void saveUpload(UploadEntity model) {
        // A null or empty queue, or a null model, makes this a no-op; an unknown remote name
        // changes nothing either.
        if (null == uploadList || uploadList.size() <= 0 || null == model) {
            return;
        }
        Iterator<UploadEntity> iterator = uploadList.iterator();
        while (iterator.hasNext()) {
            UploadEntity entity = iterator.next();
            if (entity.getRemoteName().equals(model.getRemoteName())) {
                entity.setState(model.getState());
                entity.setType(model.getType());
                // State 100 removes the entry through the iterator, which allows deleting during
                // iteration without a ConcurrentModificationException.
                if (model.getState() == 100) {
                    iterator.remove();
                }
                break;
            }
        }
    }

    @Override
    synchronized public void insertNewUpload(UploadEntity model) {
        boolean containInfo = false;
        // Created lazily on first insert, which is why the other upload methods tolerate null.
        if (null == uploadList) {
            uploadList = new ArrayList<>();
        }
        if (uploadList.size() == 0) {
            uploadList.add(0, model);
        } else {
            for (UploadEntity m : uploadList) {
                // A name already queued keeps the stored entry; the incoming model is never added,
                // and only append-type entries take anything from it.
                if (m.getRemoteName().equals(model.getRemoteName())) {
                    containInfo = true;
                    //续传任务保留较大的断点
                    if (m.isAppendType()) {
                        // Example: stored 4096 and incoming 1024 keep 4096.
                        m.setCurrentSize(Math.max(m.getCurrentSize(), model.getCurrentSize()));
                        //只要有一次续传结束标识返回为true，就为true
                        boolean isAppendFinished = model.isAppendFinished() || m.isAppendFinished();
                        m.setAppendFinished(isAppendFinished);
                    }
                    break;
                }
            }

            if (!containInfo) {
                // New names go to the front, so the queue runs newest first.
                uploadList.add(0, model);
            }
        }
    }

    @Override
    synchronized public void deleteUpload(UploadEntity model) {
        // A null queue or a null model makes this a no-op.
        if (null == uploadList || uploadList.size() <= 0 || null == model) {
            return;
        }
        for (int i = 0; i < uploadList.size(); i++) {
            UploadEntity m = uploadList.get(i);
            // Matches by exact remote name.
            if (m.getRemoteName().equals(model.getRemoteName())) {
                uploadList.remove(m);
                break;
            }
        }
    }

    @Override
    synchronized public void deleteUpload(@NonNull String remoteName) {
        if (null == uploadList || uploadList.size() <= 0) {
            return;
        }
        for (int i = 0; i < uploadList.size(); i++) {
            UploadEntity m = uploadList.get(i);
            // Same exact-name rule as above.
            if (m.getRemoteName().equals(remoteName)) {
                uploadList.remove(m);
                break;
            }
        }
    }

    @Override
    public void deleteAllUploads() {
        // Clears in place, so the list handed to saveUnDoneUploads is emptied as well.
        if (null != uploadList) {
            uploadList.clear();
        }
    }

    @Override
    public List<UploadEntity> getUnDoneUploads() {
        // Returns the same list as getUploadList, with records in any state.
        return uploadList;
    }

    @Override
    public void saveUnDoneUploads(List<UploadEntity> uploadList) {
        // Replaces the single upload queue that every upload method works on.
        this.uploadList = uploadList;
    }
}
