/*
 * Loads the album list for either images or videos and reports it as List<Album>. The
 * LoaderManager gets an AlbumLoader from here. The first time its cursor arrives, a background
 * task from the common thread service turns each row into an Album. For each album, a second
 * MediaStore query counts its images or videos and takes the first row's path as the cover uri.
 * Empty albums are then dropped and the list goes to the result callback.
 */
package com.zentano.pcphotopicker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.entity.AlbumLoader;
import com.zentano.pcphotopicker.entity.ImageLoader;
import com.zentano.pcphotopicker.entity.VideoLoader;
import com.zentano.pcphotopicker.listener.LoaderResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AlbumLoaderCallbacks extends BaseLoaderCallbacks<List<Album>> implements LoaderManager.LoaderCallbacks<Cursor> {
  public enum AlbumType {
    TYPE_IMAGE,
    TYPE_VIDEO
  }

  private              AlbumLoader          albumLoader;
  /**
   * Guards against handling more than one cursor per loader. It is reset each time onCreateLoader
   * builds a new loader.
   */
  private              boolean              loadFinished    = false;
  /**
   * Chooses which per-album query readCursorData runs. The constructor overwrites this default.
   */
  private              AlbumType            type            = AlbumType.TYPE_IMAGE;

  public AlbumLoaderCallbacks(Context context,AlbumType type, LoaderResultCallback<List<Album>> callback) {
    super(context, callback);
    this.type = type;
  }

  @NonNull @Override public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
    loadFinished = false;
    albumLoader = new AlbumLoader(context.get());
    return albumLoader;
  }

  @Override public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    // A null cursor returns before the flag is set, so a later non-null cursor is still processed.
    if (data == null) {
      Logger.d("onLoadFinished return because cursor is null");
      return;
    }
    // Any later delivery from the same loader is ignored until onCreateLoader runs again.
    if (loadFinished) {
      return;
    }
    loadFinished = true;
    readCursorData(data);
  }

  @Override public void onLoaderReset(@NonNull Loader<Cursor> loader) {

  }

  private void readCursorData(final Cursor sourceCursor) {
    CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD).execute(new ThreadTask<ArrayList<Album>>() {
      @Override public void beforeExecute() {

      }

      @Override public ThreadResult<ArrayList<Album>> onExecute() {

        // The row count of the album cursor sizes the list, which is then filled with one Album
        // per row through Album.from.
        ArrayList<Album> albumArrayList = new ArrayList<>(sourceCursor.getCount());
        try {
          if (sourceCursor.moveToFirst()) {
            do {
              Album item = Album.from(sourceCursor);
              albumArrayList.add(item);
            } while (sourceCursor.moveToNext());
          }
          for (Album album : albumArrayList) {
            // Runs one synchronous ContentResolver query per album on the background thread, so n
            // albums cost n extra queries.
            Cursor cursor = type.ordinal() == AlbumType.TYPE_IMAGE.ordinal() ? getImageAlbumCursor(album) : getVideoAlbumCursor(album);
            if (cursor != null) {
              try {
                // The album's count becomes the row count of its own query, which the removal loop
                // below relies on.
                album.setCount(cursor.getCount());
                if (cursor.moveToFirst()) {
                  // Images.Media.DATA and Video.Media.DATA both come from MediaColumns.DATA, so
                  // this lookup also reads the file path from video cursors. The video query sorts
                  // by DATE_ADDED descending, so a video album's cover is its most recently added
                  // video.
                  String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                  album.setAlbumUri(Uri.fromFile(new File(path)));
                }
              } finally {
                // Closed in finally so the per-album cursor is released even when reading the path
                // throws.
                cursor.close();
              }
            }
          }

          // Removes through the ListIterator, because removing inside a for-each loop would throw
          // ConcurrentModificationException. Albums whose query returned null were never given a
          // count here.
          ListIterator<Album> listIterator = albumArrayList.listIterator();
          while (listIterator.hasNext()) {
            Album next = listIterator.next();
            if (next.getCount() == 0) {
              listIterator.remove();
            }
          }
        } catch (Exception e) {
          // Any exception stops processing early. The list built so far is still returned,
          // possibly with albums not yet counted or filtered.
          Logger.d("load data exception " + e.toString());
        }

        // The first two ThreadResult arguments are always 0 and null. onFinish reads only the
        // album list.
        return new ThreadResult<ArrayList<Album>>(0, null, albumArrayList);
      }

      @Override public void onFinish(ThreadResult<ArrayList<Album>> result) {
        if (resultCallback != null) {
          resultCallback.onResultCallback((List<Album>) result.getResult());
        }
      }
    }, true);
  }

  private Cursor getImageAlbumCursor(Album album) {
    String[] selectionArgs = ImageLoader.DEFAULT_MINE_TYPES;
    // Empty array check.
    // If needed selection args is " ?,?,?", we should fill both column and placeholder.
    StringBuilder selection = new StringBuilder("bucket_id=" + album.getId());
    if (selectionArgs != null && selectionArgs.length > 0) {
      selection.append(" AND (");
      String[] selectionColumns = new String[selectionArgs.length];
      // Every entry gets the same condition text, so the number of conditions equals the number of
      // arguments bound by the query. For example, three arguments give bucket_id=<id> AND (C OR C
      // OR C), where C is ImageLoader.CONDITION and each OR is ImageLoader.OR.
      for (int i = 0; i < selectionArgs.length; i++) {
        selectionColumns[i] = ImageLoader.CONDITION;
      }

      for (int i = 0; i < selectionArgs.length; i++) {
        selection.append(selectionColumns[i]);
        if (i != selectionArgs.length - 1) {
          selection.append(ImageLoader.OR);
        }
      }
      selection.append(")");
    }
    Logger.e("getImageAlbumCursor builder "+selection.toString());
    Context context = this.context.get();
    // The context is held weakly. Once it is gone, no query runs and null is returned, which
    // leaves that album's count unset.
    if (context != null) {
      Cursor data = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageLoader.IMAGE_PROJECTION,
          selection.toString(), selectionArgs, ImageLoader.ORDER);
      return data;
    }
    return null;
  }

  private Cursor getVideoAlbumCursor(Album album) {
    // Unlike VideoLoader's default selection, this filter has no size>0 condition, so the count
    // includes zero-size rows.
    StringBuilder selection = new StringBuilder(VideoLoader.VIDEO_PROJECTION[4] + "=" + album.getId());
    Logger.e("getVideoAlbumCursor builder "+selection.toString());
    Context context = this.context.get();
    if (context != null) {
      Cursor data = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoLoader.VIDEO_PROJECTION,
          selection.toString(), null, VideoLoader.VIDEO_PROJECTION[6] + " DESC");
      return data;
    }
    return null;
  }
}
