/*
 * Extends Entity with pixel width, height and orientation for one media-store image; fromCursor
 * fills it from a row shaped by ImageLoader's projection, and the Parcelable methods let it be
 * passed between components.
 */
package com.zentano.pcphotopicker.entity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ImageEntity extends Entity {

    private int width;
    private int height;

    private int mOrientation;

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the Parcel constructor calls super(in) and then reads width, height and
        // orientation in this same sequence, so a new field must be written and read at the same
        // position in both.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.mOrientation);
    }

    public ImageEntity() {
    }

    protected ImageEntity(Parcel in) {
        super(in);
        this.width = in.readInt();
        this.height = in.readInt();
        this.mOrientation = in.readInt();
    }

    public static final Parcelable.Creator<ImageEntity> CREATOR = new Parcelable.Creator<ImageEntity>() {
        @Override
        public ImageEntity createFromParcel(Parcel source) {
            return new ImageEntity(source);
        }

        @Override
        public ImageEntity[] newArray(int size) {
            return new ImageEntity[size];
        }
    };

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Each column is looked up by name, so the projection's column order does not matter, but
     * getColumnIndexOrThrow throws IllegalArgumentException for any of these columns the cursor
     * lacks.
     */
    public static ImageEntity fromCursor(Cursor cursor) {
        ImageEntity image = new ImageEntity();
        image.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        image.setName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        image.setPath(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
        image.setSize(cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
        image.setBucketId(cursor.getString(cursor.getColumnIndexOrThrow("bucket_id")));
        image.setBucketName(cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name")));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        image.setDate(date);
        image.setOrientation(cursor.getInt(cursor.getColumnIndexOrThrow("orientation")));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        image.setMimeType(mimeType);
        // The URI is a file URI built from the _data path, not a content URI derived from _id.
        image.setUri(Uri.fromFile(new File(image.getPath())));
        int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
        int height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
        image.setWidth(width);
        image.setHeight(height);
        return image;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parceled data holds no file descriptors.
        return 0;
    }
}
