/*
 * Adapts the Matisse ImageEngine callbacks to the shared ImageLoader, so the picker's images load
 * through one pipeline. Thumbnail methods resize to a square, center-crop and show the given
 * placeholder; full-image methods resize to the given width and height with no crop or
 * placeholder. GIF and static variants make identical calls, and none of the methods uses its
 * Context argument.
 */
package com.zentano.pclogin.common.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zhihu.matisse.engine.ImageEngine;

public class Glide4Engine implements ImageEngine {


    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        ImageLoader.getInstance().load(uri)
                .resize(resize, resize)
                .placeholder(placeholder)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        ImageLoader.getInstance().load(uri)
                .resize(resize, resize)
                .placeholder(placeholder)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        ImageLoader.getInstance().load(uri).resize(resizeX, resizeY).into(imageView);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        ImageLoader.getInstance().load(uri).resize(resizeX, resizeY).into(imageView);
    }

    /**
     * GIF support is reported as true, although GIFs go through the same load call as static
     * images.
     */
    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
