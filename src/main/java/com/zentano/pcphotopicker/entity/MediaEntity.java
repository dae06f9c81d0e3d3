package com.zentano.pcphotopicker.entity;

import android.os.Parcel;

/**
 * Entity with a play length, the base of VideoEntity. Duration is in milliseconds.
 */
public abstract class MediaEntity extends Entity {

    private long duration;

    public MediaEntity() {
    }

    protected MediaEntity(Parcel in) {
        super(in);
        this.duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.duration);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
