/*
 * Holds the photo list under review together with its state number. It converts from
 * PcTypes.ApplyPhotosItem, delegating the list conversion to UserPhotoEntity, and travels as a
 * Parcelable nested in ApplyEntity.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

import java.util.List;

public class ApplyPhotosItemEntity implements Parcelable {
    /**
     * 图片列表
     */
    public List<UserPhotoEntity> content;
    /**
     * 审核状态
     */
    public int state = 0;

    public ApplyPhotosItemEntity() {

    }

    /**
     * createTypedArrayList rebuilds the list with UserPhotoEntity's CREATOR. It must come before
     * the state int to match writeToParcel. A list written as null reads back as null.
     */
    protected ApplyPhotosItemEntity(Parcel in) {
        content = in.createTypedArrayList(UserPhotoEntity.CREATOR);
        state = in.readInt();
    }

    public static final Creator<ApplyPhotosItemEntity> CREATOR = new Creator<ApplyPhotosItemEntity>() {
        @Override
        public ApplyPhotosItemEntity createFromParcel(Parcel in) {
            return new ApplyPhotosItemEntity(in);
        }

        @Override
        public ApplyPhotosItemEntity[] newArray(int size) {
            return new ApplyPhotosItemEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the element count and then each photo's own parcel data, without
        // class names.
        dest.writeTypedList(content);
        dest.writeInt(state);
    }

    /**
     * The state is the raw enum number. The proto argument must not be null.
     */
    public static ApplyPhotosItemEntity createFromProto(PcTypes.ApplyPhotosItem applyPhotosItemProto) {
        ApplyPhotosItemEntity applyPhotosItemEntity = new ApplyPhotosItemEntity();
        applyPhotosItemEntity.content = UserPhotoEntity.fromProtoList(applyPhotosItemProto.getContentList());
        applyPhotosItemEntity.state = applyPhotosItemProto.getStateValue();
        return applyPhotosItemEntity;
    }
}
