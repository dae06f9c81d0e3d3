/*
 * Starts MediaStore queries through an activity's LoaderManager and routes the results to a
 * caller's callback. Each method restarts a loader under a fixed id, with a callbacks object that
 * builds the loader. That object delivers either a raw cursor (photos, videos) or a list of
 * albums. The instance is a singleton obtained through getInstance.
 */
package com.zentano.pcphotopicker.helper;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;

import com.zentano.pcphotopicker.entity.Album;
import com.zentano.pcphotopicker.listener.LoaderResultCallback;
import com.zentano.pcphotopicker.loader.AlbumLoaderCallbacks;
import com.zentano.pcphotopicker.loader.ImageLoaderCallbacks;
import com.zentano.pcphotopicker.loader.VideoLoaderCallbacks;

import java.util.List;

public class MediaStoreHelper {
  private static final int LOADER_ID_IMAGES = 0x00;
  /**
   * Photo and video albums share this id. Starting one restarts the same loader slot and replaces
   * whichever album query was running.
   */
  private static final int LOADER_ID_ALBUMS = 0x01;
  private static final int LOADER_ID_VIDEOS = 0x02;
  /**
   * Has the same value as ImageLoaderCallbacks.KEY_BUCKET_ID, which the photo and video callbacks
   * read from args to restrict the query to one bucket.
   */
  public static final String KEY_BUCKET_ID = "BucketID";

  /**
   * Holder idiom: the instance is created when InstanceHolder is first loaded, which the JVM does
   * once, on the first getInstance call.
   */
  static class InstanceHolder {
    static final MediaStoreHelper instance = new MediaStoreHelper();
  }

  public void getPhotoAlbum(AppCompatActivity activity, Bundle args, LoaderResultCallback<List<Album>> callback) {
    LoaderManager loaderManager = LoaderManager.getInstance(activity);
    loaderManager.restartLoader(LOADER_ID_ALBUMS, args, new AlbumLoaderCallbacks(activity, AlbumLoaderCallbacks.AlbumType.TYPE_IMAGE, callback));
  }

  public void getVideoAlbum(AppCompatActivity activity, Bundle args, LoaderResultCallback<List<Album>> callback) {
    LoaderManager loaderManager = LoaderManager.getInstance(activity);
    loaderManager.restartLoader(LOADER_ID_ALBUMS, args, new AlbumLoaderCallbacks(activity, AlbumLoaderCallbacks.AlbumType.TYPE_VIDEO, callback));
  }

  public void getPhoto(AppCompatActivity activity, Bundle args, LoaderResultCallback<Cursor> callback) {
    LoaderManager loaderManager = LoaderManager.getInstance(activity);
    // restartLoader discards any previous loader under this id and calls onCreateLoader with args.
    // Each call therefore starts a fresh query rather than reusing an earlier result.
    loaderManager.restartLoader(LOADER_ID_IMAGES, args, new ImageLoaderCallbacks(activity, callback));
  }

  public void getVideo(AppCompatActivity activity, Bundle args, LoaderResultCallback<Cursor> callback) {
    LoaderManager loaderManager = LoaderManager.getInstance(activity);
    loaderManager.restartLoader(LOADER_ID_VIDEOS, args, new VideoLoaderCallbacks(activity, callback));
  }

  public static MediaStoreHelper getInstance() {
    return InstanceHolder.instance;
  }

  private MediaStoreHelper() {
  }
}
