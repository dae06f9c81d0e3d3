/*
 * Configures a support CursorLoader to query external MediaStore videos, using a fixed column list
 * that VideoEntity.fromCursor reads. The context-only constructor applies a positive-size filter
 * and newest-first order. setBucketId then narrows the query to one album.
 */
package com.zentano.pcphotopicker.entity;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;

import com.zentano.pclogger.Logger;

public class VideoLoader extends CursorLoader {

  /**
   * Index positions are used elsewhere: 3 is SIZE, 4 is BUCKET_ID and 6 is DATE_ADDED. These build
   * the size selection, the bucket filter and the sort order, so reordering this array changes
   * those queries.
   */
  public static final String[] VIDEO_PROJECTION = {
      MediaStore.Video.Media._ID,
      MediaStore.Video.Media.TITLE,
      MediaStore.Video.Media.DATA,
      MediaStore.Video.Media.SIZE,
      MediaStore.Video.Media.BUCKET_ID,
      MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
      MediaStore.Video.Media.DATE_ADDED,
      MediaStore.Video.Media.DURATION,
      MediaStore.Video.Media.MIME_TYPE,
      MediaStore.Video.Media.WIDTH,
      MediaStore.Video.Media.HEIGHT,
      MediaStore.Video.Thumbnails.DATA};

  /**
   * The default sort order for this CursorLoader.
   */
  public static final String VIDEO_ORDER = VIDEO_PROJECTION[6] + " DESC";
  /**
   * Only videos with a positive size.
   */
  public static final String VIDEO_SELECTION = VIDEO_PROJECTION[3] + ">0 ";


  public VideoLoader(@NonNull Context context) {
    super(context);
    setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    setProjection(VIDEO_PROJECTION);
    setSelection(VIDEO_SELECTION);
    setSortOrder(VIDEO_ORDER);
  }

  /**
   * Passes every query part straight to CursorLoader, without any of the defaults the other
   * constructor sets.
   */
  public VideoLoader(@NonNull Context context, @NonNull Uri uri, @Nullable String[] projection,
                     @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
  }

  public void setBucketId(long id) {
    // Replaces the whole selection with bucket_id=<id>; for example, id 42 gives bucket_id=42. The
    // size>0 filter from the first constructor therefore no longer applies, while the sort order
    // is kept.
    StringBuilder selection = new StringBuilder(VideoLoader.VIDEO_PROJECTION[4] + "=" + id);
    Logger.d("video loader setBucketId " + id + "  ,selection = " + selection.toString());
    setSelection(selection.toString());
  }
}
