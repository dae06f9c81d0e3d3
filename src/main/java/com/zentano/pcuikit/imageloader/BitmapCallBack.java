/*
 * A callback pair for bitmap loads: one method reports failure with an optional error image, the
 * other delivers the loaded bitmap.
 */
package com.zentano.pcuikit.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * 加载数据时图片回调方法
 */
public interface BitmapCallBack {
    void onBitmapFailed(Exception e, @Nullable Drawable errorDrawable);

    void onBitmapLoaded(Bitmap bitmap);

    /**
     * Does nothing on either event.
     */
    class EmptyCallback implements BitmapCallBack {

        @Override
        public void onBitmapFailed(Exception e, @Nullable Drawable errorDrawable) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {

        }
    }
}
