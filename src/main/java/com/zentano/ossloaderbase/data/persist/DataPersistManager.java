/*
 * Persists download and upload task records and reads back the unfinished ones. Download records
 * go to a database looked up by DbConfig.DOWNLOAD_DB_NAME through the common database service.
 * When that service is absent, each download method returns without doing anything, or returns
 * null. init passes the app context, database name, version and table class to that service.
 * Upload records bypass the database: UploadUtils stores each one as a set of strings keyed by
 * remote name, and getUnDoneUploads both filters and prunes them on read.
 */
package com.zentano.ossloaderbase.data.persist;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;

import com.zentano.ossloaderbase.OssManager;
import com.zentano.ossloaderbase.data.DbConfig;
import com.zentano.ossloaderbase.data.IDataInterface;
import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.ossloaderbase.data.util.UploadUtils;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pcdatabase.IDbTransactionCallback;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcdatabase.param.QueryParam;
import com.zentano.pclogger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 持久化存储
 */

public class DataPersistManager implements IDataInterface {
    private static final String TAG = DataPersistManager.class.getSimpleName();

    @Override
    public void init() {
        // 初始化对应数据库管理器

        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            Logger.e(TAG + "::dbService为空，初始化失败");
            return;
        }

        dbService.init(OssManager.getInstance().getAppContext(), DbConfig.DOWNLOAD_DB_NAME, DbConfig.DOWNLOAD_DB_VERSION, DbConfig.getDownloadDbClass());
    }

    @Override
    public synchronized void saveDownload(DownloadEntity model) {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return;
        }

        // Only the state column is updated, in rows whose download_id equals the model's id; the
        // id is written unquoted, so id 7 gives download_id=7.
        String downloadId = "download_id=" + model.getDownloadId();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DownloadEntity.COLUMN_STATE, model.getState());
        dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).update(contentValues, downloadId, DownloadEntity.class);
    }

    @Override
    public synchronized List<DownloadEntity> getDownloadList() {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return null;
        }
        // No selection is set, so the query is not filtered by state or by name.
        QueryParam queryParam = new QueryParam();

        return dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).query(queryParam, DownloadEntity.class);
    }

    @Override
    public synchronized List<DownloadEntity> getDownloadList(int state) {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return null;
        }
        QueryParam queryParam = new QueryParam();
        // Example: state 200 queries state=200, with the highest download_id first.
        queryParam.setSelection("state=" + state);
        queryParam.setOrderBy("download_id desc");
        return dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).query(queryParam, DownloadEntity.class);
    }

    @Override
    public synchronized void insertNewDownload(DownloadEntity model) {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return;
        }

        // The method is synchronized and both steps run inside doTransaction; a remote name
        // already present makes the callback return without inserting.
        dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).doTransaction(new IDbTransactionCallback() {
            @Override
            public boolean onTransaction(IPcDatabase db) {
                QueryParam queryParam = new QueryParam();
                // sqlEscapeString quotes the name and doubles embedded quotes, so a name like a'b
                // becomes 'a''b' in the selection.
                String selection = "remote_name=" + DatabaseUtils.sqlEscapeString(model.getRemoteName());
                queryParam.setSelection(selection);
                List<DownloadEntity> list = db.query(queryParam, DownloadEntity.class);
                if (null != list && list.size() > 0) {
                    Logger.i(TAG + "::insertNewDownload 存在该条信息在数据库，不重复插入");
                    return true;
                }

                List<DownloadEntity> downloadList = new ArrayList<DownloadEntity>();
                downloadList.add(model);
                // Ignore-on-conflict also drops a row the table rejects for a constraint instead
                // of failing the insert.
                db.insert(downloadList, IPcDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT);
                return true;
            }
        });
    }

    @Override
    public synchronized void deleteDownload(DownloadEntity entity) {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return;
        }
        // Matches by escaped remote name, as insertNewDownload does.
        String selection = "remote_name=" + DatabaseUtils.sqlEscapeString(entity.getRemoteName());
        dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).delete(selection, DownloadEntity.class);
    }

    @Override
    public void deleteDownload(@NonNull String remoteName) {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return;
        }
        String selection = "remote_name=" + DatabaseUtils.sqlEscapeString(remoteName);
        dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).delete(selection, DownloadEntity.class);
    }

    @Override
    public synchronized void deleteAllDownloads() {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return;
        }
        // A null selection targets the whole table; the returned row count is only logged.
        int rows = dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).delete(null, DownloadEntity.class);
        Logger.i(TAG + "::deleteAllDownloads count = " + rows);
    }

    @Override
    public synchronized List<DownloadEntity> getUnDoneDownloads() {
        IDatabaseService dbService = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (dbService == null) {
            return null;
        }
        // Builds a query that selects from the download table the rows whose state differs from
        // the success state and whose restart flag is 1, ordered by state descending.
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ");
        sql.append(DownloadEntity.TABLE_NAME);
        sql.append(" where (");
        sql.append(DownloadEntity.COLUMN_STATE);
        sql.append(" != ");
        sql.append(DownloadEntity.SUCCESS_STATE);
        sql.append(" and ");
        sql.append(DownloadEntity.COLUMN_RESTART_TASK);
        sql.append(" = 1");
        sql.append(") order by ");
        sql.append(DownloadEntity.COLUMN_STATE);
        sql.append(" desc");
        Logger.i(TAG + "::getUnDoneDownloads sql = " + sql.toString());
        List<DownloadEntity> downloadList = dbService.getDatabase(DbConfig.DOWNLOAD_DB_NAME).rawQuery(sql.toString(), DownloadEntity.class);
        // Logs the count and the first record; a null result logs 0 and null and is returned as
        // is.
        Logger.i(TAG + "::downloadList.size =  " + (null == downloadList ? 0 : downloadList.size()) + " "
                + (null == downloadList || downloadList.isEmpty() ? null : downloadList.get(0)));
        return downloadList;
    }

    @Override
    public synchronized List<UploadEntity> getUnDoneUploads() {
        // Each stored set is parsed back into an UploadEntity.
        List<Set<String>> valueList = UploadUtils.getAll();
        if (null != valueList && valueList.size() > 0) {
            List<UploadEntity> uploadList = new ArrayList<>();
            for (Set<String> set : valueList) {
                UploadEntity entity = UploadEntity.fromString(set);
                // Keeps records that are not in state 100 and are marked for recovery; every other
                // record is deleted from storage during this read, so the call has side effects.
                if (entity.getState() != 100 && entity.isRecover()) {
                    uploadList.add(entity);
                } else {
                    //已完成或不需要恢复的上传任务，直接删除掉该条上传任务信息
                    UploadUtils.delete(entity.getRemoteName());
                }
            }
            // Sorted by UploadEntity's natural order; if every record was pruned this returns an
            // empty list, and null comes back only when storage held nothing.
            Collections.sort(uploadList);
            return uploadList;
        }
        return null;
    }

    @Override
    public synchronized void updateUpload(UploadEntity entity) {
        // Writes the entity's set form under its remote name.
        UploadUtils.saveSetString(entity.getRemoteName(), entity.toSetString());
    }

    @Override
    public synchronized void insertNewUpload(@NonNull UploadEntity entity) {
        // Append-type tasks are written even when a record exists; other tasks only when nothing
        // is stored under the name, so an existing non-append record is kept.
        if (entity.isAppendType() || null == UploadUtils.getSetString(entity.getRemoteName())) {
            //不存在该条记录或者是断点续传任务那么就增加一条新记录
            UploadUtils.addSetString(entity.getRemoteName(), entity.toSetString());
        }
    }

    @Override
    public void deleteUpload(UploadEntity entity) {
        // A null entity is ignored.
        if (null == entity) {
            return;
        }
        UploadUtils.delete(entity.getRemoteName());
    }

    @Override
    public void deleteUpload(@NonNull String remoteName) {
        UploadUtils.delete(remoteName);
    }
}
