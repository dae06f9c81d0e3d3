/*
 * Holds one pending call report, a channel name and a duration, and converts it to and from two
 * forms: an Android Parcel for intent extras, and a set of "key=value" strings. fromSetStringList
 * applies fromString to each set in a list. Only channelName and duration travel in either form,
 * so deplete is 0 on any entity rebuilt from them.
 */
package com.zentano.pcrtc.report;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReportEntity implements Parcelable {

    public static final Creator<ReportEntity> CREATOR = new Creator<ReportEntity>() {
        @Override
        public ReportEntity createFromParcel(Parcel source) {
            return new ReportEntity(source);
        }

        @Override
        public ReportEntity[] newArray(int size) {
            return new ReportEntity[size];
        }
    };

    private static final String COLUMN_CHANNEL_NAME = "channelName";
    private static final String COLUMN_DURATION = "duration";

    public String channelName;
    public int duration = 0;
    public int deplete = 0;

    public ReportEntity () {

    }

    /**
     * Reads the fields in the order writeToParcel writes them, string first and then int; changing
     * one order without the other misreads the parcel.
     */
    protected ReportEntity(Parcel in) {
        this.channelName = in.readString();
        this.duration = in.readInt();
    }

    public ReportEntity(String channelName, int duration) {
        this.channelName = channelName;
        this.duration = duration;
    }

    /**
     * Returns null for a null or empty set, and otherwise always an entity, even when no entry
     * matched, leaving channelName null and duration 0. Empty entries, entries without '=' and
     * unknown keys are skipped.
     */
    public static ReportEntity fromString(Set<String> set) {
        if (set == null || set.size() <= 0) {
            return null;
        }

        Iterator<String> it = set.iterator();
        ReportEntity entity = new ReportEntity();
        while (it.hasNext()) {
            String str = it.next();
            if (TextUtils.isEmpty(str)) {
                continue;
            }

            // Only the text between the first and second '=' becomes the value, e.g.
            // "channelName=a=b" gives "a".
            String[] array = str.split("=");
            if (array.length < 2) {
                continue;
            }

            switch (array[0]) {
                case COLUMN_CHANNEL_NAME:
                    entity.channelName = array[1];
                    break;
                case COLUMN_DURATION:
                    // A non-numeric duration throws NumberFormatException out of fromString, and
                    // with duplicate keys the entry the iterator reaches last wins.
                    entity.duration = Integer.valueOf(array[1]);
                    break;
            }
        }

        return entity;
    }

    /**
     * Produces what fromString reads back, e.g. channel room1 with duration 30 gives
     * {"channelName=room1", "duration=30"}; a null name is written as "channelName=null" and reads
     * back as the text "null".
     */
    public Set<String> toSetString() {
        Set<String> set = new HashSet<>();
        set.add("channelName=" + this.channelName);
        set.add("duration=" + this.duration);
        return set;
    }

    /**
     * Returns null rather than an empty list for null or empty input, and drops sets that
     * fromString turns into null, so the result can be shorter than the input.
     */
    public static List<ReportEntity> fromSetStringList(List<Set<String>> list) {
        if (list == null || list.size() <= 0) {
            return null;
        }

        List<ReportEntity> entityList = new ArrayList<>();
        for (Set<String> set: list) {
            ReportEntity entity = fromString(set);
            if (entity != null) {
                entityList.add(entity);
            }
        }
        return entityList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.channelName);
        dest.writeInt(this.duration);
    }
}
