/*
 * Shows a large image in a FIT_CENTER ImageView, filled through the loader registered with
 * BigImageViewer. showImage and cancel pass this view's fixed request id, and the view acts as the
 * loader's callback. Each event goes on to an optional user callback. onSuccess first decodes the
 * file into the ImageView, and onFinish also dismisses the dialog set with setDialog. Decoding
 * halves the image until its longer side fits the longer screen side.
 */
package com.zentano.pcuikit.widget.bigimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zentano.pcuikit.widget.bigimage.BigImageViewer;
import com.zentano.pcuikit.widget.bigimage.loader.ImageLoader;
import com.zentano.pcuikit.widget.dialog.LoadingDialog;

import java.io.File;

/**
 * Shows one large image, fetched as a file by BigImageViewer's loader and decoded no larger than
 * the screen. A LoadingDialog given with setDialog is closed when the load ends.
 */
public class BigImageView extends FrameLayout implements ImageLoader.Callback {
    /**
     * Counter shared by all instances; the first view gets id 1.
     */
    private static int sNextId;

    /**
     * Unique per view, so a new showImage on this view replaces its own earlier request while
     * other views' loads go on.
     */
    private final int mRequestId = ++sNextId;
    private final ImageView mImageView;
    private ImageLoader.Callback mUserCallback;
    private LoadingDialog mDialog;

    public BigImageView(Context context) {
        this(context, null);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BigImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showImage(Uri uri) {
        // Throws IllegalStateException if BigImageViewer.initialize hasn't been called.
        BigImageViewer.imageLoader().loadImage(mRequestId, uri, this);
    }

    public void cancel() {
        BigImageViewer.imageLoader().cancel(mRequestId);
    }

    public void setImageLoaderCallback(ImageLoader.Callback callback) {
        mUserCallback = callback;
    }

    public void setDialog(LoadingDialog dialog) {
        mDialog = dialog;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    public void onCacheHit(int id, File file) {
        if (mUserCallback != null) {
            mUserCallback.onCacheHit(id, file);
        }
    }

    @Override
    public void onCacheMiss(int id, File file) {
        if (mUserCallback != null) {
            mUserCallback.onCacheMiss(id, file);
        }
    }

    @Override
    public void onStart() {
        if (mUserCallback != null) {
            mUserCallback.onStart();
        }
    }

    @Override
    public void onProgress(int progress) {
        if (mUserCallback != null) {
            mUserCallback.onProgress(progress);
        }
    }

    @Override
    public void onFinish() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Cleared so a dialog is dismissed once; a later load needs setDialog again.
            mDialog = null;
        }
        if (mUserCallback != null) {
            mUserCallback.onFinish();
        }
    }

    @Override
    public void onSuccess(File file) {
        // Decodes on the calling thread, which is the main thread with GlideImageLoader.
        mImageView.setImageBitmap(decode(file));
        if (mUserCallback != null) {
            mUserCallback.onSuccess(file);
        }
    }

    @Override
    public void onFail(Exception e) {
        if (mUserCallback != null) {
            mUserCallback.onFail(e);
        }
    }

    private Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size into outWidth and outHeight, with no pixels
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Uses the longer screen side, so the bound holds in either orientation.
        int max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        // Example: a 4000x3000 image on a 1080x1920 screen. 4000/1 and 4000/2 exceed 1920, but
        // 4000/4 = 1000 doesn't, so sample is 4. An undecodable file leaves outWidth -1 and sample
        // 1.
        while (Math.max(options.outWidth, options.outHeight) / sample > max) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // Doubling matches BitmapFactory, which rounds inSampleSize down to a power of two.
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
