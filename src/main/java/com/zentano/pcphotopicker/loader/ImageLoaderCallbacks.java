/*
 * Creates an ImageLoader for the LoaderManager, optionally limited to one bucket taken from the
 * load args. The loader's first cursor goes straight to the result callback. This class does not
 * read or close that cursor.
 */
package com.zentano.pcphotopicker.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zentano.pcphotopicker.entity.ImageLoader;
import com.zentano.pcphotopicker.listener.LoaderResultCallback;

public class ImageLoaderCallbacks extends BaseLoaderCallbacks<Cursor> implements LoaderManager.LoaderCallbacks<Cursor> {

  public static final String KEY_BUCKET_ID = "BucketID";


  private ImageLoader imageLoader;
  private boolean     loadFinished = false;

  public ImageLoaderCallbacks(Context context, LoaderResultCallback<Cursor> callback) {
    super(context, callback);
  }

  @NonNull @Override public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
    loadFinished = false;

    imageLoader = new ImageLoader(context.get());
    if (args != null) {
      // Bundle.getLong returns 0 when the key is missing, so any non-null args sets a bucket id, 0
      // if none was given.
      imageLoader.setBucketId(args.getLong(KEY_BUCKET_ID));
    }

    return imageLoader;
  }

  @Override public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    // Only the first cursor from each created loader is forwarded. onCreateLoader clears the flag
    // again, for example after restartLoader.
    if (loadFinished) {
      return;
    }
    loadFinished = true;
    if (resultCallback != null) {
      resultCallback.onResultCallback(data);
    }
  }

  @Override public void onLoaderReset(@NonNull Loader<Cursor> loader) {

  }
}
