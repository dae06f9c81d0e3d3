/*
 * Carries one song's id, URL, duration and position, and lets Android pass it between components
 * as a Parcelable.
 */
package com.zentano.pcmusicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioInfo implements Parcelable {

    public String songId;
    public String songUrl;
    public long duration;
    public long position;

    /**
     * A new item has an empty id and URL, and -1 for duration and position.
     */
    public AudioInfo() {
        songId = "";
        songUrl = "";
        duration = -1;
        position = -1;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: two strings, then two
     * longs.
     */
    protected AudioInfo(Parcel in) {
        songId = in.readString();
        songUrl = in.readString();
        duration = in.readLong();
        position = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songId);
        dest.writeString(songUrl);
        dest.writeLong(duration);
        dest.writeLong(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel and Bundle code use this to rebuild single items and arrays of them.
     */
    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            return new AudioInfo(in);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };}
