/*
 * Holds one text field under review, with its content and a raw state number. It converts from
 * PcTypes.ApplyItem and travels as a Parcelable inside ApplyEntity.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

public class ApplyItemEntity implements Parcelable {
    /**
     * 内容
     */
    public String content;
    /**
     * 审核状态
     */
    public int state = 0;

    public ApplyItemEntity() {

    }


    /**
     * The string and then the int are read in the same order writeToParcel writes them.
     */
    protected ApplyItemEntity(Parcel in) {
        content = in.readString();
        state = in.readInt();
    }

    public static final Creator<ApplyItemEntity> CREATOR = new Creator<ApplyItemEntity>() {
        @Override
        public ApplyItemEntity createFromParcel(Parcel in) {
            return new ApplyItemEntity(in);
        }

        @Override
        public ApplyItemEntity[] newArray(int size) {
            return new ApplyItemEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeInt(state);
    }

    /**
     * getStateValue copies the enum's raw number, so a state this app does not know still keeps
     * its number. The proto argument must not be null.
     */
    public static ApplyItemEntity createFromProto(PcTypes.ApplyItem applyItemProto) {
        ApplyItemEntity applyItemEntity = new ApplyItemEntity();
        applyItemEntity.content = applyItemProto.getContent();
        applyItemEntity.state = applyItemProto.getStateValue();
        return applyItemEntity;
    }
}
