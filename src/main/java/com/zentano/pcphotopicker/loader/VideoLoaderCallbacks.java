/*
 * Follows the same flow as ImageLoaderCallbacks, for videos. It builds a VideoLoader, optionally
 * narrowed to one bucket from the args, and forwards its first cursor to the result callback
 * unchanged.
 */
package com.zentano.pcphotopicker.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.zentano.pcphotopicker.entity.VideoLoader;
import com.zentano.pcphotopicker.listener.LoaderResultCallback;

public class VideoLoaderCallbacks extends BaseLoaderCallbacks<Cursor> implements LoaderManager.LoaderCallbacks<Cursor> {

  private VideoLoader                  loader;
  private boolean                      loadFinished    = false;

  public VideoLoaderCallbacks(Context context,LoaderResultCallback<Cursor> callback) {
    super(context, callback);
  }



  @NonNull @Override public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
    loadFinished = false;

    loader = new VideoLoader(context.get());
    if (args != null) {
      // Uses the image callbacks' key, so both are driven by the same BucketID entry. A non-null
      // Bundle without that key gives id 0 and the selection bucket_id=0, which also drops the
      // size filter.
      loader.setBucketId(args.getLong(ImageLoaderCallbacks.KEY_BUCKET_ID));
    }

    return loader;
  }

  @Override public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    // A CursorLoader delivers again when the queried content changes. Those later cursors are
    // dropped until the next onCreateLoader resets the flag.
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
