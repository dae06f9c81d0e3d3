/*
 * A process-wide ImageLoader singleton hands out LoaderOptions request builders, each bound to
 * whichever ILoaderStrategy is current at load time. It also forwards cache, memory-trim and
 * pause/resume calls to that strategy. Until a strategy is set, or after it is set to null, the
 * forwarding methods do nothing and built requests end silently in into or downloadOnly. It also
 * lends out one lazily created three-thread pool.
 */
package com.zentano.pcuikit.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point for image loading. Requests are built with load(..) and run by the strategy set
 * through setGlobalImageLoader (GlideStrategy, set by PcUIKit.init).
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    /**
     * Read by every load call and passed into the new LoaderOptions, so swapping it later does not
     * affect requests already built.
     */
    private ILoaderStrategy mLoader;
    private ExecutorService mThreadPool;

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void setGlobalImageLoader(ILoaderStrategy loader) {
        mLoader = loader;
        // init runs once per set call, so setting the same strategy twice initialises it twice.
        if (loader != null) {
            loader.init();
        }
    }

    /**
     * Each load overload fills exactly one source field and leaves the others at their defaults.
     */
    public LoaderOptions load(String url) {
        LoaderOptions options = new LoaderOptions(mLoader);
        options.url = url;
        return options;
    }

    public LoaderOptions load(Uri uri) {
        LoaderOptions options = new LoaderOptions(mLoader);
        options.uri = uri;
        return options;
    }

    public LoaderOptions load(File file) {
        LoaderOptions options = new LoaderOptions(mLoader);
        options.file = file;
        return options;
    }

    public LoaderOptions load(int drawableResId) {
        LoaderOptions options = new LoaderOptions(mLoader);
        options.drawableResId = drawableResId;
        return options;
    }

    public LoaderOptions load(Bitmap bitmap) {
        LoaderOptions options = new LoaderOptions(mLoader);
        options.bitmap = bitmap;
        return options;
    }

    public void clearMemoryCache() {
        if (mLoader != null) {
            mLoader.clearMemoryCache();
        }
    }

    public void onTrimMemory(int level) {
        if (mLoader != null) {
            mLoader.trimMemory(level);
        }
    }

    /**
     * tag is not used by the strategy; requests are paused for the whole context.
     */
    public void pauseRequests(Context context, Object tag) {
        if (mLoader != null) {
            mLoader.pauseRequests(context);
        }
    }

    public void resumeRequests(Context context, Object tag) {
        if (mLoader != null) {
            mLoader.resumeRequests(context);
        }
    }

    /**
     * Background threads for downloads.
     */
    public synchronized ExecutorService getThreadPoolUtils() {
        // synchronized makes concurrent first callers share one pool instead of each creating
        // their own.
        if (mThreadPool == null) {
            mThreadPool = Executors.newFixedThreadPool(3);
        }
        return mThreadPool;
    }
}
