/*
 * Joins a seller's user profile with their application data and sends the pair through Android
 * parcels. createFromProto converts both parts, then copies the greeting, photos and videos from
 * the application onto the user entity, so screens can read them from the user alone.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcproto.PcTypes;

/**
 * 用户详情
 */
public class SellerDetailEntity implements Parcelable {
    public UserEntity user;
    public ApplyEntity apply;

    public SellerDetailEntity() {

    }


    protected SellerDetailEntity(Parcel in) {
        // Each part is written with writeParcelable, so a null user or apply can be written and
        // read back as null; the read order matches the write order.
        user = in.readParcelable(UserEntity.class.getClassLoader());
        apply = in.readParcelable(ApplyEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeParcelable(apply, flags);
    }

    public static final Creator<SellerDetailEntity> CREATOR = new Creator<SellerDetailEntity>() {
        @Override
        public SellerDetailEntity createFromParcel(Parcel in) {
            return new SellerDetailEntity(in);
        }

        @Override
        public SellerDetailEntity[] newArray(int size) {
            return new SellerDetailEntity[size];
        }
    };

    /**
     * sellerInfo must not be null, since its getters are called right away.
     */
    public static SellerDetailEntity createFromProto(PcTypes.SellerDetail sellerInfo) {
        SellerDetailEntity entity = new SellerDetailEntity();
        entity.user = UserEntity.createFromUser(sellerInfo.getUser());
        entity.apply = ApplyEntity.createFromProto(sellerInfo.getApply());
        // If either part fails to convert, the entity is returned with whatever part was built,
        // and no application fields are copied.
        if (entity.user == null || entity.apply == null) {
            return entity;
        }

        // Assumes apply's greetings, photos and videos holders are not null once apply exists.
        entity.user.greeting = entity.apply.greetings.content;
        entity.user.detailPhotoList = entity.apply.photos.content;
        if (entity.user.detailPhotoList != null) {
            // Caps the short photo list at six. For example, 9 photos give indices 0 to 5, and 4
            // photos give all 4. subList returns a view of detailPhotoList, not a separate copy.
            int size = entity.user.detailPhotoList.size() <= 6 ? entity.user.detailPhotoList.size() : 6;
            entity.user.photoList = entity.user.detailPhotoList.subList(0, size);
        }

        entity.user.userVideos = entity.apply.videos.content;

        return entity;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
