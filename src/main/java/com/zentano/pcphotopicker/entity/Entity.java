/*
 * Holds the columns that images and videos share: id, display name, file path, size, bucket id and
 * name, date, MIME type and content Uri. It writes them to a Parcel in a fixed order that the
 * Parcel constructor reads back in the same order.
 */
package com.zentano.pcphotopicker.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Parcelable base of the picked media: the MediaStore row fields shared by images and videos.
 * Two entities are equal when their file paths are, so a row rebuilt from the cursor matches the
 * one already selected.
 */
public abstract class Entity implements Parcelable {

    private long id;
    private String name;
    private String path;
    private long size;
    private String bucketId;
    private String bucketName;
    private long date;
    private String mimeType;
    private Uri uri;

    public Entity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added, removed or moved in one must
     * change the same way in the other, or every later value is read from the wrong slot.
     */
    protected Entity(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.path = in.readString();
        this.size = in.readLong();
        this.bucketId = in.readString();
        this.bucketName = in.readString();
        this.date = in.readLong();
        this.mimeType = in.readString();
        // Uri's class loader lets the Parcel rebuild the Uri; a null Uri written by
        // writeParcelable reads back as null.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        dest.writeString(this.bucketId);
        dest.writeString(this.bucketName);
        dest.writeLong(this.date);
        dest.writeString(this.mimeType);
        // flags pass through so the Uri is written under the same parcel rules as its caller.
        dest.writeParcelable(this.uri, flags);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means two different subclasses never
        // match, even when they share a path.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // TextUtils.equals treats two null paths as equal, so entities without a path all match
        // one another.
        return TextUtils.equals(path, ((Entity) o).path);
    }

    @Override
    public int hashCode() {
        // Hashes only the path to agree with equals; changing the path of an entity held in a
        // HashSet or used as a HashMap key makes later lookups miss it.
        return path == null ? 0 : path.hashCode();
    }
}
