/*
 * Implements the big-image loader with Glide download-only requests keyed by the caller's id.
 * loadImage cancels any request under the same id, stores a new CustomTarget in mRequestTargets
 * and starts the download. The target forwards Glide's start, ready and failure events to the
 * callback and removes itself from the map when done. cancel clears a pending target through the
 * request manager. prefetch fills the cache without keeping a target.
 */
package com.zentano.pcuikit.widget.bigimage.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zentano.pcuikit.glide.GlideApp;
import com.zentano.pcuikit.glide.GlideRequests;
import com.zentano.pcuikit.widget.bigimage.loader.ImageLoader;

import java.io.File;

/**
 * Fetches big images as files through Glide's disk cache. Results arrive on the main thread.
 */
public class GlideImageLoader implements ImageLoader {
    private final GlideRequests mRequestManager;
    /**
     * Pending targets by request id. An id is present only from loadImage until success, failure
     * or cancel.
     */
    private final SparseArray<CustomTarget<File>> mRequestTargets = new SparseArray<>();

    private GlideImageLoader(Context context) {
        mRequestManager = GlideApp.with(context);
    }

    public static GlideImageLoader with(Context context) {
        return new GlideImageLoader(context);
    }

    @Override
    public void loadImage(final int id, Uri uri, final Callback callback) {
        CustomTarget<File> target = new CustomTarget<File>() {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                callback.onStart();
            }

            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                // Removed first, so a later cancel or load under the same id doesn't clear a
                // finished target.
                mRequestTargets.remove(id);
                // A ready file is always reported as a cache miss, then success, then finish;
                // nothing in this class calls onCacheHit.
                callback.onCacheMiss(id, resource);
                callback.onSuccess(resource);
                callback.onFinish();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                mRequestTargets.remove(id);
                callback.onFail(new Exception("load failed"));
                callback.onFinish();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };
        // A new load under an existing id replaces the old one, so only the newest result reaches
        // the callback.
        cancel(id);
        mRequestTargets.put(id, target);
        mRequestManager.downloadOnly().load(uri).into(target);
    }

    @Override
    public void cancel(int id) {
        CustomTarget<File> target = mRequestTargets.get(id);
        if (target != null) {
            mRequestTargets.remove(id);
            mRequestManager.clear(target);
        }
    }

    @Override
    public void prefetch(Uri uri) {
        // preload keeps no target, so cancel can't stop a prefetch.
        mRequestManager.downloadOnly().load(uri).preload();
    }
}
