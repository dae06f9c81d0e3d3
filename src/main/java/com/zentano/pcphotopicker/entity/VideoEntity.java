/*
 * Holds one video's metadata on top of the shared media fields, adding pixel size, a thumbnail
 * path and a rotation hint. Instances come from a MediaStore video cursor row through fromCursor,
 * from a UserVideoEntity through fromUserVideo, or from a Parcel. toUserVideo converts the other
 * way. writeToParcel and the Parcel constructor must keep the same field order after the base
 * class's own fields.
 */
package com.zentano.pcphotopicker.entity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zentano.pcyinboentity.entity.UserVideoEntity;

import java.io.File;

public class VideoEntity extends MediaEntity {

  private int    width;
  private int    height;
  private String thumbnail;
  /**
   * Neither fromCursor nor fromUserVideo fills this, and toUserVideo does not copy it. It only
   * travels through its setter and the parcel.
   */
  private int    rotationHint;

  /**
   * Returns the width of the video
   *
   * @return
   */
  public int getWidth() {
    return width;
  }

  /**
   * Sets the width of the video
   *
   */
  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * Returns the height of the video
   *
   * @return
   */
  public int getHeight() {
    return height;
  }

  /**
   * Sets the height of the video
   *
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Returns the thumbnail
   *
   * @return
   */
  public String getThumbnail() {
    return thumbnail;
  }

  /**
   * Sets the thumbnail
   *
   */
  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public int getRotationHint() {
    return rotationHint;
  }

  public void setRotationHint(int rotationHint) {
    this.rotationHint = rotationHint;
  }

  /**
   * Base fields are written first, then width, height, the rotation hint and the thumbnail. VideoEntity(Parcel) must read them
   * back in exactly this order.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(this.width);
    dest.writeInt(this.height);
    dest.writeInt(this.rotationHint);
    dest.writeString(this.thumbnail);
  }

  public VideoEntity() {

  }

  /**
   * Mirrors writeToParcel: the base fields are read first, then width, height, the rotation hint and the thumbnail.
   */
  public VideoEntity(Parcel in) {
    super(in);
    this.width = in.readInt();
    this.height = in.readInt();
    this.rotationHint = in.readInt();
    this.thumbnail = in.readString();
  }

  /**
   * for Parcelable
   */
  public static final Parcelable.Creator<VideoEntity> CREATOR = new Parcelable.Creator<VideoEntity>() {
    @Override
    public VideoEntity createFromParcel(Parcel source) {
      return new VideoEntity(source);
    }

    @Override
    public VideoEntity[] newArray(int size) {
      return new VideoEntity[size];
    }
  };

  @Override
  public int describeContents() {
    // Returning 0 tells the framework that the parcel carries no file descriptors or other special
    // objects.
    return 0;
  }

  /**
   * get VideoEntity from cursor
   *
   * @param cursor
   * @return
   */
  public static VideoEntity fromCursor(Cursor cursor) {
    // Reads the row the cursor currently points at, so the caller positions the cursor first. Each
    // getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks that column,
    // so the cursor must come from a projection such as VideoLoader.VIDEO_PROJECTION.
    VideoEntity entity = new VideoEntity();
    entity.setId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
    entity.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
    entity.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
    entity.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
    entity.setBucketId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)));
    entity.setBucketName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
    entity.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)));
    entity.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
    entity.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
    // The uri is built from the DATA path set just above, so a row whose path is null makes new
    // File throw NullPointerException.
    entity.setUri(Uri.fromFile(new File(entity.getPath())));
    entity.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)));
    entity.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)));
    // The thumbnail is read from the same DATA column as the path, so both fields hold the video
    // file's path.
    entity.setThumbnail(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));

    return entity;
  }

  public static VideoEntity fromUserVideo(UserVideoEntity video) {
    if (video == null) {
      return null;
    }
    // Only thumbnail, width, height, duration and path are mapped. Id, name, uri, bucket and mime
    // type are left unset.
    VideoEntity videoEntry = new VideoEntity();
    videoEntry.setThumbnail(video.cover);
    videoEntry.setWidth(video.width);
    videoEntry.setHeight(video.height);
    videoEntry.setDuration(video.duration);
    videoEntry.setPath(video.video);
    return videoEntry;
  }

  public static UserVideoEntity toUserVideo(VideoEntity videoEntry) {
    if (videoEntry == null) {
      return null;
    }
    UserVideoEntity userVideoEntity = new UserVideoEntity();
    String path = videoEntry.getPath();
    if (TextUtils.isEmpty(path) && videoEntry.getUri() != null) {
      path = videoEntry.getUri().getPath();
    }
    userVideoEntity.video = path;
    userVideoEntity.duration = videoEntry.getDuration();
    userVideoEntity.width = videoEntry.getWidth();
    userVideoEntity.height = videoEntry.getHeight();
    userVideoEntity.cover = videoEntry.getThumbnail();
    return userVideoEntity;
  }
}
