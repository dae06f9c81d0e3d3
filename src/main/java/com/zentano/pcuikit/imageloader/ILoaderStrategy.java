/*
 * The contract an image-loading backend fulfils: load or download from LoaderOptions, manage
 * memory and disk caches, pause and resume requests per context, and initialise.
 */
package com.zentano.pcuikit.imageloader;

import android.content.Context;

/**
 * 通用加载类接口
 */
public interface ILoaderStrategy {
    /**
     * 下载
     */
    void downloadOnly(Context context, LoaderOptions options);

    /**
     * 加载
     */
    void loadImage(Context context, LoaderOptions options);

    void clearMemoryCache();

    void trimMemory(int level);

    void clearDiskCache();

    /**
     * Pause and resume take the context whose requests are affected.
     */
    void pauseRequests(Context context);

    void resumeRequests(Context context);

    /**
     * 初始化
     */
    void init();
}
