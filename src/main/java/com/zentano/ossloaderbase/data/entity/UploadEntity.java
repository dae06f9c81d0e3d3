/*
 * Upload record that can be flattened to a set of "key=value" strings and rebuilt from one, sent
 * through a Parcel, and sorted. Builder gathers the values with defaults, and build copies them
 * into a new entity. toSetString and fromString share the COLUMN_ keys, but the set form carries
 * no uploadId, so an entity rebuilt from a set has uploadId 0. The Parcel form carries every
 * field. compareTo orders by state, then by remoteName.
 */
package com.zentano.ossloaderbase.data.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UploadEntity implements Parcelable, Comparable<UploadEntity> {

    private static final String TAG = "UploadEntity";

    /**
     * These keys are the field names in the stored set form; renaming one means fromString no
     * longer recognizes values written under the old name.
     */
    private static final String COLUMN_BUCKET_NAME = "bucketName";
    public static final String COLUMN_REMOTE_NAME = "remoteName";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_CURRENT_SIZE = "currentSize";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_RECOVER = "recover";
    private static final String COLUMN_APPEND_FINISHED = "appendFinished";
    private static final String COLUMN_TYPE = "type";

    /**
     * Upload kinds tested by isNormalType, isAppendType and isResumeType; setType and fromString
     * accept any int, which then matches none of them.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_APPEND = 1;
    public static final int TYPE_RESUMEABLE = 2;

    private String bucketName = "";
    private String remoteName = "";
    private int state = 0;
    private long currentSize = 0L;
    private String path = "";
    private boolean recover = true;
    /**
     * Set only by the Builder or a Parcel; it has no accessor and is left out of toSetString.
     */
    private long uploadId = 0L;
    private int type = TYPE_NORMAL;
    private boolean appendFinished = false;

    @Override
    public int compareTo(@NonNull UploadEntity uploadEntity) {
        if (getState() > uploadEntity.getState()) {
            return 1;
        }
        if (getState() < uploadEntity.getState()) {
            return -1;
        }
        return getRemoteName().compareTo(uploadEntity.getRemoteName());
    }

    public static final class Builder {
        private String bucketName = "";
        private String remoteName = "";
        private String path = "";
        /**
         * Evaluated when the Builder is created, so uploadId defaults to the wall-clock time in
         * milliseconds at that moment unless setUploadId overrides it.
         */
        private long uploadId = System.currentTimeMillis();
        private int type = TYPE_NORMAL;
        private int state = 0;
        private boolean recover = true;
        private long currentSize = 0L;
        private boolean appendFinished = false;

        /**
         * Only the bucket, remote name and file path are required; the remaining fields keep the
         * defaults above unless set through the chained setters.
         */
        public Builder(@NonNull String bucket, @NonNull String remoteName, @NonNull String uploadfilePath) {
            this.bucketName = bucket;
            this.remoteName = remoteName;
            this.path = uploadfilePath;
        }

        public Builder setUploadId(long id) {
            this.uploadId = id;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setRecover(boolean recover) {
            this.recover = recover;
            return this;
        }

        public Builder setCurrentSize(long currentSize) {
            this.currentSize = currentSize;
            return this;
        }

        public Builder setIsAppendFinished(boolean isAppendFinished) {
            this.appendFinished = isAppendFinished;
            return this;
        }

        public UploadEntity build() {
            return new UploadEntity(this);
        }
    }

    public UploadEntity() {


    }

    /**
     * Must read in the order writeToParcel writes, starting with type and then uploadId; booleans
     * come back from bytes, with nonzero meaning true.
     */
    protected UploadEntity(Parcel in) {
        type = in.readInt();
        uploadId = in.readLong();
        bucketName = in.readString();
        remoteName = in.readString();
        state = in.readInt();
        path = in.readString();
        recover = in.readByte() != 0;
        currentSize = in.readLong();
        appendFinished = in.readByte() != 0;
    }

    /**
     * Copies every Builder field, then logs the bucket, remote name and path at info level.
     */
    public UploadEntity(Builder builer) {
        this.bucketName = builer.bucketName;
        this.remoteName = builer.remoteName;
        this.path = builer.path;
        this.uploadId = builer.uploadId;
        this.type = builer.type;
        this.state = builer.state;
        this.recover = builer.recover;
        this.currentSize = builer.currentSize;
        this.appendFinished = builer.appendFinished;
        Logger.i(TAG + "::bucketName = " + bucketName + " remoteName = " + remoteName + " path = " + path);
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRecover() {
        return recover;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public boolean isAppendFinished() {
        return appendFinished;
    }

    public void setAppendFinished(boolean appendFinished) {
        this.appendFinished = appendFinished;
    }

    /**
     * Rebuilds an entity from toSetString output. A null or empty set gives null. Empty entries,
     * entries without a value, and unknown keys are skipped and keep their defaults. split cuts at
     * the first '=' only, so "path=/a=b" sets path to "/a=b". "path=" has an empty value and is skipped. A
     * non-numeric state, currentSize or type throws NumberFormatException. Boolean.valueOf reads
     * anything but "true", in any case, as false.
     */
    public static UploadEntity fromString(Set<String> set) {
        if (null == set || set.size() <= 0) {
            return null;
        }
        Iterator<String> iterator = set.iterator();
        UploadEntity entity = new UploadEntity();
        while (iterator.hasNext()) {
            String preX = iterator.next();
            if (TextUtils.isEmpty(preX)) {
                continue;
            }
            String[] values = preX.split("=", 2);
            if (values.length < 2 || values[1].isEmpty()) {
                continue;
            }
            String key = values[0];
            // Keys match only exactly, including case, against the COLUMN_ names, so "Path=/x" is
            // skipped.
            switch (key) {
                case COLUMN_BUCKET_NAME:
                    entity.setBucketName(values[1]);
                    break;
                case COLUMN_REMOTE_NAME:
                    entity.setRemoteName(values[1]);
                    break;
                case COLUMN_STATE:
                    // Integer.valueOf accepts a leading sign, so "state=-1" sets state to -1.
                    entity.setState(Integer.valueOf(values[1]));
                    break;
                case COLUMN_CURRENT_SIZE:
                    entity.setCurrentSize(Long.valueOf(values[1]));
                    break;
                case COLUMN_PATH:
                    entity.setPath(values[1]);
                    break;
                case COLUMN_RECOVER:
                    entity.setRecover(Boolean.valueOf(values[1]));
                    break;
                case COLUMN_APPEND_FINISHED:
                    entity.setAppendFinished(Boolean.valueOf(values[1]));
                    break;
                case COLUMN_TYPE:
                    entity.setType(Integer.valueOf(values[1]));
                    break;
            }
        }
        return entity;
    }

    /**
     * Writes eight entries, one per field except uploadId, into a HashSet with no fixed order.
     * Example: remoteName "a=b" becomes "remoteName=a=b", which fromString splits back at the
     * first '='. An empty bucketName becomes "bucketName=", which fromString skips, keeping its ""
     * default. A null path becomes "path=null" and reads back as the text "null".
     */
    public Set<String> toSetString() {
        Set<String> set = new HashSet<String>();
        set.add(COLUMN_BUCKET_NAME + "=" + bucketName);
        set.add(COLUMN_REMOTE_NAME + "=" + remoteName);
        set.add(COLUMN_TYPE + "=" + this.type);
        set.add(COLUMN_STATE + "=" + this.state);
        set.add(COLUMN_CURRENT_SIZE + "=" + this.currentSize);
        set.add(COLUMN_PATH + "=" + this.path);
        set.add(COLUMN_RECOVER + "=" + this.recover);
        set.add(COLUMN_APPEND_FINISHED + "=" + this.appendFinished);
        return set;
    }

    /**
     * A null or empty list gives null, not an empty list. Otherwise there is one entry per set, in
     * order, with null where a set is null or empty.
     */
    public static List<UploadEntity> fromSetStringList(List<Set<String>> listSet) {
        if (null == listSet || listSet.size() <= 0) {
            return null;
        }
        List<UploadEntity> result = new ArrayList<>();
        for (Set<String> preX : listSet) {
            result.add(fromString(preX));
        }
        return result;
    }

    /**
     * True only for type 0; the three type checks are mutually exclusive.
     */
    public boolean isNormalType() {
        return this.type == TYPE_NORMAL;
    }

    public boolean isResumeType() {
        return this.type == TYPE_RESUMEABLE;
    }

    public boolean isAppendType() {
        return this.type == TYPE_APPEND;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format read back by the Parcel constructor; keep both in
        // step.
        dest.writeInt(type);
        dest.writeLong(uploadId);
        dest.writeString(bucketName);
        dest.writeString(remoteName);
        dest.writeInt(state);
        dest.writeString(path);
        dest.writeByte((byte) (recover ? 1 : 0));
        dest.writeLong(currentSize);
        dest.writeByte((byte) (appendFinished ? 1 : 0));
    }

    public static final Creator<UploadEntity> CREATOR = new Creator<UploadEntity>() {
        @Override
        public UploadEntity createFromParcel(Parcel in) {
            return new UploadEntity(in);
        }

        @Override
        public UploadEntity[] newArray(int size) {
            return new UploadEntity[size];
        }
    };

}
