package com.zentano.pcuikit.widget.bigimage;

import com.zentano.pcuikit.widget.bigimage.loader.ImageLoader;

/**
 * Holds the loader that every BigImageView fetches its image files with; set once by PcUIKit.init.
 */
public final class BigImageViewer {
    private static volatile ImageLoader sImageLoader;

    private BigImageViewer() {
    }

    public static void initialize(ImageLoader imageLoader) {
        sImageLoader = imageLoader;
    }

    public static ImageLoader imageLoader() {
        if (sImageLoader == null) {
            throw new IllegalStateException("BigImageViewer.initialize was not called");
        }
        return sImageLoader;
    }
}
