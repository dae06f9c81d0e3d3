/*
 * Holds one photo's remote URL, local path and pixel size, and converts it to and from the
 * PcTypes.UserPhoto message and an Android Parcel. UserEntity fills its photo lists through
 * fromProtoList and serializes those lists to JSON from these objects.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;

public class UserPhotoEntity implements Parcelable {

    public String photoUrl;

    public String localPath;

    public int width;

    public int height;

    public UserPhotoEntity() {}

    /**
     * Reads the four fields in the order writeToParcel writes them; the two must change together.
     */
    protected UserPhotoEntity(Parcel in) {
        photoUrl = in.readString();
        localPath = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoUrl);
        dest.writeString(localPath);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserPhotoEntity> CREATOR = new Creator<UserPhotoEntity>() {
        @Override
        public UserPhotoEntity createFromParcel(Parcel in) {
            return new UserPhotoEntity(in);
        }

        @Override
        public UserPhotoEntity[] newArray(int size) {
            return new UserPhotoEntity[size];
        }
    };

    /**
     * Copies all four fields one to one and returns null only for null input.
     */
    public static UserPhotoEntity fromProto(PcTypes.UserPhoto protoUserPhoto) {
        if (protoUserPhoto == null) {
            return null;
        }

        UserPhotoEntity userPhoto = new UserPhotoEntity();
        userPhoto.photoUrl = protoUserPhoto.getPhoto();
        userPhoto.localPath = protoUserPhoto.getLocalPath();
        userPhoto.width = protoUserPhoto.getWidth();
        userPhoto.height = protoUserPhoto.getHeight();
        return userPhoto;
    }

    /**
     * Null or empty input returns null rather than an empty list; null items are skipped, so the
     * result can be shorter than the input or empty.
     */
    public static List<UserPhotoEntity> fromProtoList(List<PcTypes.UserPhoto> protoList) {
        if (protoList == null || protoList.isEmpty()) {
            return null;
        }

        List<UserPhotoEntity> list = new ArrayList<>();
        for (PcTypes.UserPhoto item: protoList) {
            UserPhotoEntity userPhoto = UserPhotoEntity.fromProto(item);
            if (userPhoto != null) {
                list.add(userPhoto);
            }
        }
        return list;
    }

    /**
     * Null input yields the message's default instance instead of null, so this never returns
     * null.
     */
    public static PcTypes.UserPhoto toProto(UserPhotoEntity userPhoto) {
        if (userPhoto == null) {
            return PcTypes.UserPhoto.getDefaultInstance();
        }

        PcTypes.UserPhoto.Builder protoUserPhoto = PcTypes.UserPhoto.newBuilder()
                .setPhoto(userPhoto.photoUrl)
                .setLocalPath(userPhoto.localPath)
                .setWidth(userPhoto.width)
                .setHeight(userPhoto.height);
        return protoUserPhoto.build();
    }

    /**
     * Null or empty input returns null. Because toProto never returns null, every entry is kept,
     * with null entries becoming default instances, and the output is as long as the input.
     */
    public static List<PcTypes.UserPhoto> toProtoList(List<UserPhotoEntity> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        List<PcTypes.UserPhoto> protoList = new ArrayList<>();
        for (UserPhotoEntity item: list) {
            PcTypes.UserPhoto userPhoto = UserPhotoEntity.toProto(item);
            if (userPhoto != null) {
                protoList.add(userPhoto);
            }
        }
        return protoList;
    }

}
