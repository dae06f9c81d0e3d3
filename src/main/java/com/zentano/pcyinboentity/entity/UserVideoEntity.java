/*
 * Carries one user video's video, gif and cover strings, its duration and its pixel size, and
 * converts them between the protobuf UserVideo message, Android parcels and lists of either.
 * fromProto and toProto map the fields one to one, and the list helpers apply them element by
 * element. The video field alone decides identity, and both equals and hashCode rely on it.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;

public class UserVideoEntity implements Parcelable {

    public String video;
    public long duration;
    public String gif;
    public String cover;
    public int width;
    public int height;

    public UserVideoEntity() {
    }

    /**
     * Field order must mirror writeToParcel: video, duration, gif, cover, width, height.
     */
    protected UserVideoEntity(Parcel in) {
        video = in.readString();
        duration = in.readLong();
        gif = in.readString();
        cover = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<UserVideoEntity> CREATOR = new Creator<UserVideoEntity>() {
        @Override
        public UserVideoEntity createFromParcel(Parcel in) {
            return new UserVideoEntity(in);
        }

        @Override
        public UserVideoEntity[] newArray(int size) {
            return new UserVideoEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(video);
        dest.writeLong(duration);
        dest.writeString(gif);
        dest.writeString(cover);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static UserVideoEntity fromProto(PcTypes.UserVideo video) {
        if (video == null) {
            return null;
        }
        UserVideoEntity videoEntity = new UserVideoEntity();
        videoEntity.video = video.getVideo();
        videoEntity.gif = video.getGif();
        videoEntity.cover = video.getCover();
        videoEntity.duration = video.getDuration();
        videoEntity.width = video.getWidth();
        videoEntity.height = video.getHeight();
        return videoEntity;
    }

    /**
     * Null or empty input gives null; null elements are dropped, so the result can be shorter than
     * the input.
     */
    public static List<UserVideoEntity> fromProtoList(List<PcTypes.UserVideo> videoProtoList) {
        if (videoProtoList == null || videoProtoList.isEmpty()) {
            return null;
        }

        List<UserVideoEntity> videoEntities = new ArrayList<>();
        UserVideoEntity videoEntity;
        for (PcTypes.UserVideo userVideo : videoProtoList) {
            videoEntity = fromProto(userVideo);
            if (videoEntity != null) {
                videoEntities.add(videoEntity);
            }
        }

        return videoEntities;
    }

    /**
     * A null entity maps to the default message. Generated protobuf string setters reject null, so
     * video, gif and cover must be set before conversion.
     */
    public static PcTypes.UserVideo toProto(UserVideoEntity videoEntity) {
        if (videoEntity == null) {
            return PcTypes.UserVideo.getDefaultInstance();
        }
        // The long duration is cast to int, which keeps only its low 32 bits; for example
        // 4294967396 becomes 100.
        return PcTypes.UserVideo.newBuilder().setVideo(videoEntity.video).setGif(videoEntity.gif)
                .setCover(videoEntity.cover).setDuration((int) videoEntity.duration).setWidth(videoEntity.width)
                .setHeight(videoEntity.height).build();
    }

    /**
     * Null or empty input gives null; a null element becomes a default UserVideo, so the output
     * has one message per input element.
     */
    public static List<PcTypes.UserVideo> toProtoList(List<UserVideoEntity> userVideoEntities) {
        if (userVideoEntities == null || userVideoEntities.isEmpty()) {
            return null;
        }

        List<PcTypes.UserVideo> videoProtoList = new ArrayList<>();
        PcTypes.UserVideo videoProto;
        for (UserVideoEntity videoEntity : userVideoEntities) {
            videoProto = toProto(videoEntity);
            if (videoProto != null) {
                videoProtoList.add(videoProto);
            }
        }

        return videoProtoList;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof UserVideoEntity)) {
            return false;
        } else {
            UserVideoEntity userVideoEntity = (UserVideoEntity) obj;
            // TextUtils.equals treats two null videos as equal; all other fields, including cover
            // and size, are ignored.
            return TextUtils.equals(video, userVideoEntity.video);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: only video is hashed, and a null video hashes to 0.
        return video == null ? 0 : video.hashCode();
    }
}
