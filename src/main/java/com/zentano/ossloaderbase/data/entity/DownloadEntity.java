/*
 * Download record that is both a database row and a Parcelable. The annotations map it to table
 * "download", with download_id as a unique column. The two short constructors take their id from
 * nextId, which keeps one shared last-issued value so that ids handed out in this process rise
 * strictly. writeToParcel and the Parcel constructor must keep the same field order. Its state
 * scale of 0, 100, 200, 300 differs from the 0, 1, 2 task states in Constants.
 */
package com.zentano.ossloaderbase.data.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;

@DbEntity(tableName = DownloadEntity.TABLE_NAME)
public class DownloadEntity implements Parcelable {
    private static final String TAG = "DownloadEntity";

    public static final String TABLE_NAME = "download";

    public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_BUCKET_NAME = "bucket_name";
    public static final String COLUMN_REMOTE_NAME = "remote_name";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_RESTART_TASK = "restart_task";
    /** 0 is init but not begin to download, 100 is success, 200 is failed, 300 is in process **/
    public static final int INIT_STATE = 0;
    public static final int SUCCESS_STATE = 100;
    public static final int FAILED_STATE = 200;
    public static final int PROCESS_STATE = 300;

    private static final String SPACE_SYMBLE = " , ";
    private static final String EQUAL_SYMBLE = " = ";

    /**
     * Last id issued by nextId, shared by both clock-based constructors; it starts at 0 in each
     * process.
     */
    private static final AtomicLong sLastId = new AtomicLong();

    @DbFiled(dbColumnName = COLUMN_DOWNLOAD_ID, isUnique = true)
    @NonNull
    private long downloadId = 0L;

    @DbFiled(dbColumnName = COLUMN_BUCKET_NAME)
    @NonNull
    private String bucketName = "";

    @DbFiled(dbColumnName = COLUMN_REMOTE_NAME)
    @NonNull
    private String remoteName = "";

    @DbFiled(dbColumnName = COLUMN_FILE_NAME)
    private  String fileName = "";

    @DbFiled(dbColumnName = COLUMN_STATE)
    @NonNull
    private int state = INIT_STATE;

    @DbFiled(dbColumnName = COLUMN_RESTART_TASK)
    @NonNull
    private boolean restartTask = true;

    public DownloadEntity() {

    }
    /**
     * Full constructor used by the short ones; it stores values as given without checking the
     * state against the constants.
     */
    public DownloadEntity(@NonNull long downloadId, @NonNull String bucketName, @NonNull String remoteName, String fileName, @NonNull int state, boolean restartTask) {
        this.downloadId = downloadId;
        this.bucketName = bucketName;
        this.remoteName = remoteName;
        this.fileName = fileName;
        this.state = state;
        this.restartTask = restartTask;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; restartTask comes back from a
     * byte, with any nonzero value meaning true.
     */
    protected DownloadEntity(Parcel in) {
        downloadId = in.readLong();
        bucketName = in.readString();
        remoteName = in.readString();
        fileName = in.readString();
        state = in.readInt();
        restartTask = in.readByte() != 0;
    }

    /**
     * The id is SystemClock.elapsedRealtime(), milliseconds since boot, raised above the last id
     * issued here so that ids stay distinct within the process. This counter starts again
     * after a reboot.
     */
    public DownloadEntity(@NonNull String bucketName, @NonNull String remoteName, String fileName) {
        this(nextId(SystemClock.elapsedRealtime()), bucketName, remoteName, fileName, INIT_STATE, true);
    }

    /**
     * Lock-free: the next id is the larger of now and last + 1, published with compareAndSet and
     * retried if another thread changed the value in between. Example: last 1000 and now 1000 give
     * 1001; last 1000 and now 5000 give 5000. Wall-clock milliseconds are normally far larger than
     * milliseconds since boot, so once the wall-clock constructor has issued an id, later
     * boot-clock ids come out as last + 1.
     */
    private static long nextId(long now) {
        long last;
        long next;
        do {
            last = sLastId.get();
            next = Math.max(now, last + 1);
        } while (!sLastId.compareAndSet(last, next));
        return next;
    }

    /**
     * The id here is System.currentTimeMillis(), wall-clock time, raised above the last id issued
     * here in the same way, so this constructor and the one above draw ids from different clocks.
     */
    public DownloadEntity(@NonNull String bucketNames, @NonNull String remoteName, String fileName, boolean restartTask) {
        this(nextId(System.currentTimeMillis()), bucketNames, remoteName, fileName, INIT_STATE, restartTask);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays on the receiving
     * side.
     */
    public static final Creator<DownloadEntity> CREATOR = new Creator<DownloadEntity>() {
        @Override
        public DownloadEntity createFromParcel(Parcel in) {
            return new DownloadEntity(in);
        }

        @Override
        public DownloadEntity[] newArray(int size) {
            return new DownloadEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format; any change must be mirrored in the Parcel
        // constructor.
        dest.writeLong(downloadId);
        dest.writeString(bucketName);
        dest.writeString(remoteName);
        dest.writeString(fileName);
        dest.writeInt(state);
        dest.writeByte((byte) (restartTask ? 1 : 0));
    }

    public @NonNull long getDownloadId() {
        return downloadId;
    }

    public @NonNull String getBucketName() {
        return bucketName;
    }

    public @NonNull String getRemoteName() {
        return remoteName;
    }

    public @NonNull String getFileName() {
        return fileName;
    }

    public @NonNull int getState() {
        return state;
    }

    public @NonNull boolean isRestartTask() {
        return restartTask;
    }

    public void setRestartTask(@NonNull boolean restartTask) {
        this.restartTask = restartTask;
    }

    public void setState(@NonNull int state) {
        this.state = state;
    }

    public void setBucketName(@NonNull String bucketName) {
        this.bucketName = bucketName;
    }

    public void setRemoteName(@NonNull String remoteName) {
        this.remoteName = remoteName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // Example output: Download {download_id = 7 , bucket_name = b , remote_name = r ,
        // file_name = f , state = 0 , restart_task = true}.
        StringBuilder builder = new StringBuilder();
        builder.append("Download {");
        builder.append(COLUMN_DOWNLOAD_ID + EQUAL_SYMBLE + this.downloadId);
        builder.append(SPACE_SYMBLE + COLUMN_BUCKET_NAME + EQUAL_SYMBLE + this.bucketName);
        builder.append(SPACE_SYMBLE + COLUMN_REMOTE_NAME + EQUAL_SYMBLE + this.remoteName);
        builder.append(SPACE_SYMBLE + COLUMN_FILE_NAME + EQUAL_SYMBLE + this.fileName);
        builder.append(SPACE_SYMBLE + COLUMN_STATE + EQUAL_SYMBLE + this.state);
        builder.append(SPACE_SYMBLE + COLUMN_RESTART_TASK + EQUAL_SYMBLE + this.restartTask + "}");
        return builder.toString();
    }

}
