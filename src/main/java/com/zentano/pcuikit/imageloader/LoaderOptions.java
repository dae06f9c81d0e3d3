/*
 * Mutable builder for a single image request. ImageLoader.load fills one source field, and chained
 * setters such as placeholder, resize, blur or crop fill the rest. into or downloadOnly then pass
 * the whole object to the ILoaderStrategy captured at construction. Setters only store values;
 * reading and applying them, including which of several set options takes effect, is left to the
 * strategy. The object is not reset after into, so reusing it repeats the earlier settings.
 */
package com.zentano.pcuikit.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.zentano.pcuikit.imageloader.transform.BlurTransform;
import com.zentano.pcuikit.imageloader.transform.ColorFilterTransform;
import com.zentano.pcuikit.imageloader.transform.CropCircleTransform;
import com.zentano.pcuikit.imageloader.transform.CropCircleWithBorderTransform;
import com.zentano.pcuikit.imageloader.transform.CropSquareTransform;
import com.zentano.pcuikit.imageloader.transform.CropTransform;
import com.zentano.pcuikit.imageloader.transform.GrayscaleTransform;
import com.zentano.pcuikit.imageloader.transform.MaskTransform;
import com.zentano.pcuikit.imageloader.transform.RoundedCornersTransform;

import java.io.File;

/**
 * One image request, built by ImageLoader.load and ended by into or downloadOnly, which hand it to
 * the loader strategy. The strategy reads the public fields.
 */
public class LoaderOptions {
    public enum CacheStrategy {
        ALL,
        NONE,
        DATA,
        AUTOMATIC,
        RESOURCE
    }

    public String url;
    public File file;
    public int drawableResId;
    public Uri uri;
    public Bitmap bitmap;
    public Drawable drawable;

    public int placeholderResId;
    public Drawable placeholderDrawable;
    public int errorResId;
    public int targetWidth;
    public int targetHeight;
    public boolean isCenterCrop;
    public boolean isCenterInside;
    public boolean asGif;
    /**
     * Stays null unless diskCacheStrategy(..) is called.
     */
    public CacheStrategy diskCacheStrategy;

    public BlurTransform blurTransform;
    public ColorFilterTransform colorFilterTransform;
    public CropCircleTransform cropCircleTransform;
    public CropCircleWithBorderTransform cropCircleWithBorder;
    public CropSquareTransform cropSquareTransform;
    public CropTransform cropTransform;
    public GrayscaleTransform grayscaleTransform;
    public MaskTransform maskTransform;
    public RoundedCornersTransform roundedCornersTransform;

    public View targetView;
    public BitmapCallBack callBack;
    public DownloadCallBack downloadCallBack;

    /**
     * Fixed at construction; it is null when ImageLoader had no strategy, which makes into and
     * downloadOnly return without loading.
     */
    private final ILoaderStrategy loader;

    /**
     * Package-private, so requests are only created through ImageLoader.load.
     */
    LoaderOptions(ILoaderStrategy loader) {
        this.loader = loader;
    }

    public LoaderOptions placeholder(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        return this;
    }

    /**
     * Kept apart from placeholderResId; setting one does not clear the other.
     */
    public LoaderOptions placeholder(Drawable placeholderDrawable) {
        this.placeholderDrawable = placeholderDrawable;
        return this;
    }

    public LoaderOptions error(int errorResId) {
        this.errorResId = errorResId;
        return this;
    }

    /**
     * Values are stored as given; no check here rejects zero or negative sizes.
     */
    public LoaderOptions resize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        return this;
    }

    public LoaderOptions centerCrop() {
        isCenterCrop = true;
        return this;
    }

    /**
     * Repeated calls replace the earlier blur with the latest radius and sampling.
     */
    public LoaderOptions blur(int radius, int sampling) {
        blurTransform = new BlurTransform(radius, sampling);
        return this;
    }

    /**
     * Each call builds a new CropTransform, which replaces any earlier crop on this request rather
     * than adding to it.
     */
    public LoaderOptions crop(int width, int height, CropTransform.CropType cropType) {
        cropTransform = new CropTransform();
        cropTransform.width = width;
        cropTransform.height = height;
        cropTransform.cropType = cropType;
        return this;
    }

    public LoaderOptions cropCircle() {
        cropCircleTransform = new CropCircleTransform();
        return this;
    }

    public LoaderOptions asGif() {
        asGif = true;
        return this;
    }

    public LoaderOptions diskCacheStrategy(CacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return this;
    }

    /**
     * Loads into the view; an ImageView shows the image. A null view loads nothing.
     */
    public void into(View targetView) {
        if (targetView == null || loader == null) {
            return;
        }
        // Stored before loadImage so the strategy finds the view in the options as well as
        // receiving its context.
        this.targetView = targetView;
        loader.loadImage(targetView.getContext(), this);
    }

    /**
     * Downloads the image to a file; the callback gets the file and its size on the main thread.
     */
    public void downloadOnly(Context context, DownloadCallBack callBack) {
        if (loader == null) {
            return;
        }
        // Overwrites any earlier download callback; the context is passed through without a null
        // check.
        this.downloadCallBack = callBack;
        loader.downloadOnly(context, this);
    }
}
