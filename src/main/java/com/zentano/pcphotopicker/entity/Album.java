/*
 * Holds one image album (a bucket) built from a media-store cursor row; the id and name come from
 * the row, while count, album URI and type id are filled in afterwards through setters.
 */
package com.zentano.pcphotopicker.entity;

import android.database.Cursor;
import android.net.Uri;

public final class Album {

    private int typeId;
    private long id;
    private String name;

    private Uri mAlbumUri;
    private int mCount;

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    public Album(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Uri getAlbumUri() {
        return mAlbumUri;
    }

    public void setAlbumUri(Uri mAlbumUri) {
        this.mAlbumUri = mAlbumUri;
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

    /**
     * Reads only bucket_id and bucket_display_name, the two columns AlbumLoader projects;
     * getColumnIndexOrThrow throws IllegalArgumentException if either is absent, and count, URI
     * and type id stay at their defaults (0 or null).
     */
    public static Album from(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("bucket_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("bucket_display_name"));
        return new Album(id, name);
    }

    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", mAlbumUri=" + mAlbumUri +
                ", mCount=" + mCount +
                ", mTypeId=" + typeId +
                '}';
    }
}
