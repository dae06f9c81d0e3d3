package com.zentano.pcuikit.widget.bigimage.loader;

import android.net.Uri;
import android.support.annotation.UiThread;

import java.io.File;

/**
 * The interface Image loader.
 */
public interface ImageLoader {

    /**
     * The id ties this request to a later cancel; results come back through the callback, whose
     * methods are marked for the UI thread.
     */
    void loadImage(int id, Uri uri, Callback callback);


    /**
     * Takes the id given to loadImage.
     */
    void cancel(int id);

    /**
     * No callback, so nothing reports the result.
     */
    void prefetch(Uri uri);

    /**
     * The interface Callback.
     */
    @UiThread
    interface Callback {

        /**
         * On cache hit.
         *
         * @param id the id
         * @param file the file
         */
        void onCacheHit(int id, File file);

        /**
         * On cache miss.
         *
         * @param id the id
         * @param file the file
         */
        void onCacheMiss(int id, File file);

        /**
         * On start.
         */
        void onStart();

        /**
         * On progress.
         *
         * @param progress the progress
         */
        void onProgress(int progress);

        /**
         * On finish.
         */
        void onFinish();

        /**
         * On success.
         *
         * @param file the file
         */
        void onSuccess(File file);

        /**
         * On fail.
         *
         * @param e the e
         */
        void onFail(Exception e);
    }
}
