/*
 * Holds the video list under review together with its state number. It converts from
 * PcTypes.ApplyVideosItem, delegating the list conversion to UserVideoEntity, and travels as a
 * Parcelable nested in ApplyEntity.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

import java.util.List;

public class ApplyVideosItemEntity implements Parcelable {
    /**
     * 视频列表
     */
    public List<UserVideoEntity> content;
    /**
     * 审核状态
     */
    public int state = 0;

    public ApplyVideosItemEntity() {

    }

    protected ApplyVideosItemEntity(Parcel in) {
        // createTypedArrayList rebuilds the list with UserVideoEntity's CREATOR. It must come
        // before the state int to match writeToParcel. A list written as null reads back as null.
        content = in.createTypedArrayList(UserVideoEntity.CREATOR);
        state = in.readInt();
    }

    public static final Creator<ApplyVideosItemEntity> CREATOR = new Creator<ApplyVideosItemEntity>() {
        @Override
        public ApplyVideosItemEntity createFromParcel(Parcel in) {
            return new ApplyVideosItemEntity(in);
        }

        @Override
        public ApplyVideosItemEntity[] newArray(int size) {
            return new ApplyVideosItemEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the element count and then each video's own parcel data, without
        // class names.
        dest.writeTypedList(content);
        dest.writeInt(state);
    }

    /**
     * The state is the raw enum number. The proto argument must not be null.
     */
    public static ApplyVideosItemEntity createFromProto(PcTypes.ApplyVideosItem applyVideosItemProto) {
        ApplyVideosItemEntity applyVideosItemEntity = new ApplyVideosItemEntity();
        applyVideosItemEntity.content = UserVideoEntity.fromProtoList(applyVideosItemProto.getContentList());
        applyVideosItemEntity.state = applyVideosItemProto.getStateValue();
        return applyVideosItemEntity;
    }
}
