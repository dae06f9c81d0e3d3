/*
 * Holds the review state of each pending profile change: four text items plus a photo list and a
 * video list. It is converted from the PcTypes.Apply proto and passed between Android components
 * as a Parcelable. createFromProto builds each part through that item class's own createFromProto.
 * The Parcel constructor reads the six parts back in exactly the order writeToParcel writes them.
 * Because each part is itself a Parcelable, the whole tree round-trips through one Parcel.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

/**
 * 修改信息审核状态
 */
public class ApplyEntity implements Parcelable {
    /**
     * 昵称审核状态
     */
    public ApplyItemEntity nickname;
    /**
     * 头像审核状态
     */
    public ApplyItemEntity avatar;
    /**
     * 个性签名审核状态
     */
    public ApplyItemEntity signature;
    /**
     * 欢迎语审核状态
     */
    public ApplyItemEntity greetings;
    /**
     * 图片审核状态
     */
    public ApplyPhotosItemEntity photos;
    /**
     * 视频审核状态
     */
    public ApplyVideosItemEntity videos;

    public ApplyEntity() {

    }

    /**
     * The read order must mirror writeToParcel exactly, or fields would swap. Each readParcelable
     * gets the class loader of the part's concrete type so the nested class can be found. A part
     * written as null comes back as null.
     */
    protected ApplyEntity(Parcel in) {
        nickname = in.readParcelable(ApplyItemEntity.class.getClassLoader());
        avatar = in.readParcelable(ApplyItemEntity.class.getClassLoader());
        signature = in.readParcelable(ApplyItemEntity.class.getClassLoader());
        greetings = in.readParcelable(ApplyItemEntity.class.getClassLoader());
        photos = in.readParcelable(ApplyPhotosItemEntity.class.getClassLoader());
        videos = in.readParcelable(ApplyVideosItemEntity.class.getClassLoader());
    }

    /**
     * Android uses this CREATOR to rebuild ApplyEntity instances and arrays from a Parcel.
     */
    public static final Creator<ApplyEntity> CREATOR = new Creator<ApplyEntity>() {
        @Override
        public ApplyEntity createFromParcel(Parcel in) {
            return new ApplyEntity(in);
        }

        @Override
        public ApplyEntity[] newArray(int size) {
            return new ApplyEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each part's class along with its content, which is what lets the
        // constructor read it back.
        dest.writeParcelable(nickname, flags);
        dest.writeParcelable(avatar, flags);
        dest.writeParcelable(signature, flags);
        dest.writeParcelable(greetings, flags);
        dest.writeParcelable(photos, flags);
        dest.writeParcelable(videos, flags);
    }

    /**
     * applyProto must not be null, because its getters are called directly. Generated proto
     * getters return a default message for an unset field, so every part is filled in.
     */
    public static ApplyEntity createFromProto(PcTypes.Apply applyProto) {
        ApplyEntity applyEntity = new ApplyEntity();
        applyEntity.nickname = ApplyItemEntity.createFromProto(applyProto.getNickname());
        applyEntity.avatar = ApplyItemEntity.createFromProto(applyProto.getAvatar());
        applyEntity.signature = ApplyItemEntity.createFromProto(applyProto.getSignature());
        applyEntity.greetings = ApplyItemEntity.createFromProto(applyProto.getGreetings());
        applyEntity.photos = ApplyPhotosItemEntity.createFromProto(applyProto.getPhotos());
        applyEntity.videos = ApplyVideosItemEntity.createFromProto(applyProto.getVideos());
        return applyEntity;
    }
}
