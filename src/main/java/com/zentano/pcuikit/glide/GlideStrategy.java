/*
 * Implements the image-loader contract on top of Glide. Each call turns LoaderOptions into a Glide
 * request step by step (source, disk cache, size, scaling, error and placeholder images, bitmap
 * transformations) and then sends it to an ImageView or, through the inner GlideTarget, to a
 * BitmapCallBack. downloadOnly builds a file request instead and blocks on it inside the
 * ImageLoader thread pool, then hands the file and its pixel size to DownloadCallBack on the main
 * thread. The cache and pause/resume methods pass straight through to Glide, using the kit's
 * context for the app-wide cache calls.
 */
package com.zentano.pcuikit.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.PcUIKit;
import com.zentano.pcuikit.imageloader.BitmapCallBack;
import com.zentano.pcuikit.imageloader.ILoaderStrategy;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.LoaderOptions;
import com.zentano.pcuikit.imageloader.transform.CropTransform;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.MainThreadRunner;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation;
import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.CropTransformation;
import jp.wasabeef.glide.transformations.GrayscaleTransformation;
import jp.wasabeef.glide.transformations.MaskTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GlideStrategy implements ILoaderStrategy, Serializable {
    @Override
    public void downloadOnly(Context ctx, final LoaderOptions opts) {
        // A null context is ignored quietly and no callback fires.
        if (ctx == null) {
            return;
        }

        //空白处理
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            // A finishing Activity gets no request, so no download starts for a screen that is
            // closing.
            return;
        }

        GlideRequest<File> fileRequest = GlideApp.with(ctx).asFile();
        // Only the first set source is used, in the order url, file, drawable resource id, uri;
        // for example, with url and file both set, url is loaded. Bitmap and drawable sources are
        // not handled here.
        if (opts.url != null) {
            fileRequest = fileRequest.load(opts.url);
        } else if (opts.file != null) {
            fileRequest = fileRequest.load(opts.file);
        } else if (opts.drawableResId != 0) {
            fileRequest = fileRequest.load(opts.drawableResId);
        } else if (opts.uri != null) {
            fileRequest = fileRequest.load(opts.uri);
        }

        //为图片设置高宽
        if (opts.targetHeight > 0 && opts.targetWidth > 0) {
            // Size is overridden only when both sides are positive; width 200 with height 0 leaves
            // Glide's own sizing.
            fileRequest = fileRequest.override(opts.targetWidth, opts.targetHeight);
        }

        // centerInside wins over centerCrop when both flags are set.
        if (opts.isCenterInside) {
            fileRequest = fileRequest.centerInside();
        } else if (opts.isCenterCrop) {
            fileRequest = fileRequest.centerCrop();
        }
        //设置加载失败图片
        if (opts.errorResId != 0) {
            fileRequest = fileRequest.error(opts.errorResId);
        }

        //设置占位图
        if (opts.placeholderResId != 0) {
            fileRequest = fileRequest.placeholder(opts.placeholderResId);
        } else if (opts.placeholderDrawable != null) {
            fileRequest = fileRequest.placeholder(opts.placeholderDrawable);
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final GlideRequest<File> finalFileRequest = fileRequest;
        ImageLoader.getInstance().getThreadPoolUtils().execute(new Runnable() {
            @Override
            public void run() {
                //执行同步下载
                File downImage = null;
                try {
                    // submit().get() blocks until the file is ready, which is why it runs on a
                    // pool thread and not on the caller's.
                    downImage = finalFileRequest.submit().get();
                } catch (Exception e) {
                    // Any failure, including interruption, is only logged; downImage stays null
                    // and no callback is told.
                    Logger.i("下载图片出错");
                }
                if (downImage == null) {
                    return;
                }
                onDownFile(opts, downImage);
            }
        });
    }

    /**
     * Runs on the pool thread. It posts onDownloadSuccess to the main thread first, then reads the
     * width and height from the file here, off the main thread, and posts onGetSize, so success is
     * queued before size.
     */
    private void onDownFile(final LoaderOptions opts, @NonNull final File file) {
        if (opts.downloadCallBack != null) {
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    opts.downloadCallBack.onDownloadSuccess(file);
                }
            });
        }
        //获取宽度高度
        final int[] widthHeight = BitmapUtils.getImageWidthHeight(file.getAbsolutePath());
        if (opts.downloadCallBack != null) {
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    // Index 0 is passed as the width and index 1 as the height.
                    opts.downloadCallBack.onGetSize(widthHeight[0], widthHeight[1]);
                }
            });
        }
    }

    /**
     * True for a null Activity, a finishing one, or on API 17 and up a destroyed one; isDestroyed
     * only exists from API 17, hence the version check.
     */
    private boolean isDestroy(Activity mActivity) {
        if (mActivity == null || mActivity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void loadImage(Context ctx, LoaderOptions opts) {
        if (ctx == null) {
            return;
        }

        //空白处理
        if (ctx instanceof Activity) {
            // Unlike downloadOnly, this also skips Activities that are already destroyed.
            if (isDestroy((Activity) ctx)) {
                return;
            }
        }

        GlideRequests requests = GlideApp.with(ctx);
        // A BitmapCallBack forces a bitmap request, because GlideTarget takes a Bitmap; otherwise
        // asGif gives a GIF request, and the default is a drawable request. callBack wins over
        // asGif.
        GlideRequest baseRequest = requests.asDrawable();
        if (opts.callBack != null) {
            baseRequest = requests.asBitmap();
        } else if (opts.asGif) {
            baseRequest = requests.asGif();
        }

        GlideRequest glideRequest = null;
        // The first set source wins, in the order url, file, resource id, uri, bitmap, drawable.
        if (opts.url != null) {
            glideRequest = baseRequest.load(opts.url);
        } else if (opts.file != null) {
            glideRequest = baseRequest.load(opts.file);
        } else if (opts.drawableResId != 0) {
            glideRequest = baseRequest.load(opts.drawableResId);
        } else if (opts.uri != null) {
            glideRequest = baseRequest.load(opts.uri);
        } else if (opts.bitmap != null) {
            glideRequest = baseRequest.load(opts.bitmap);
            // The options drop their bitmap reference once it is handed to the request, so reusing
            // these options for another load finds no bitmap source. The drawable below is treated
            // the same way.
            opts.bitmap = null;
        } else if (opts.drawable != null) {
            glideRequest = baseRequest.load(opts.drawable);
            opts.drawable = null;
        }

        // With no source set, nothing is loaded and no callback fires.
        if (glideRequest == null) {
            return;
        }

        //磁盘控制缓存策略
        if (opts.diskCacheStrategy == LoaderOptions.CacheStrategy.ALL) {
            // Each kit value maps to the Glide strategy of the same name; any other value,
            // including null, leaves Glide's default.
            glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        } else if (opts.diskCacheStrategy == LoaderOptions.CacheStrategy.NONE) {
            glideRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
        } else if (opts.diskCacheStrategy == LoaderOptions.CacheStrategy.DATA) {
            glideRequest.diskCacheStrategy(DiskCacheStrategy.DATA);
        } else if (opts.diskCacheStrategy == LoaderOptions.CacheStrategy.AUTOMATIC) {
            glideRequest.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        } else if (opts.diskCacheStrategy == LoaderOptions.CacheStrategy.RESOURCE) {
            glideRequest.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        }

        //为图片设置高宽
        if (opts.targetHeight > 0 && opts.targetWidth > 0) {
            glideRequest = glideRequest.override(opts.targetWidth, opts.targetHeight);
        }

        if (opts.isCenterInside) {
            glideRequest = glideRequest.centerInside();
        } else if (opts.isCenterCrop) {
            glideRequest = glideRequest.centerCrop();
        }

        //设置加载失败图片
        if (opts.errorResId != 0) {
            glideRequest = glideRequest.error(opts.errorResId);
        }

        //设置占位图
        if (opts.placeholderResId != 0) {
            glideRequest = glideRequest.placeholder(opts.placeholderResId);
        } else if (opts.placeholderDrawable != null) {
            glideRequest = glideRequest.placeholder(opts.placeholderDrawable);
        }

        //设置图片样式
        List<Transformation<Bitmap>> transformations = new ArrayList<>();
        // Transformations are collected in a fixed order (blur, color filter, circle, bordered
        // circle, square, crop, grayscale, mask, rounded corners), and MultiTransformation applies
        // them in list order, so blur plus circle blurs first and crops after.
        if (opts.blurTransform != null) {
            transformations.add(new BlurTransformation(opts.blurTransform.radius, opts.blurTransform.sampling));
        }

        if (opts.colorFilterTransform != null) {
            transformations.add(new ColorFilterTransformation(opts.colorFilterTransform.color));
        }

        if (opts.cropCircleTransform != null) {
            transformations.add(new CropCircleTransformation());
        }

        if (opts.cropCircleWithBorder != null) {
            transformations.add(new CropCircleWithBorderTransformation());
        }

        if (opts.cropSquareTransform != null) {
            transformations.add(new CropSquareTransformation());
        }

        if (opts.cropTransform != null) {
            // The crop type defaults to CENTER; only TOP and BOTTOM are mapped explicitly.
            CropTransformation.CropType cropType = CropTransformation.CropType.CENTER;
            if (opts.cropTransform.cropType == CropTransform.CropType.TOP) {
                cropType = CropTransformation.CropType.TOP;
            } else if (opts.cropTransform.cropType == CropTransform.CropType.BOTTOM) {
                cropType = CropTransformation.CropType.BOTTOM;
            }
            transformations.add(new CropTransformation(opts.cropTransform.width, opts.cropTransform.height, cropType));
        }

        if (opts.grayscaleTransform != null) {
            transformations.add(new GrayscaleTransformation());
        }

        if (opts.maskTransform != null) {
            transformations.add(new MaskTransformation(opts.maskTransform.maskId));
        }

        if (opts.roundedCornersTransform != null) {
            // The corner type is matched by enum name, so every kit CornerType name must also
            // exist in RoundedCornersTransformation.CornerType, or valueOf throws
            // IllegalArgumentException.
            RoundedCornersTransformation.CornerType cornerType = RoundedCornersTransformation.CornerType.valueOf(opts.roundedCornersTransform.cornerType.name());
            transformations.add(new RoundedCornersTransformation(opts.roundedCornersTransform.radius, opts.roundedCornersTransform.margin, cornerType));
        }

        // Applied only when at least one transformation is set, since MultiTransformation needs a
        // non-empty list.
        if (transformations.size() > 0) {
            glideRequest = glideRequest.apply(RequestOptions.bitmapTransform(new MultiTransformation(transformations)));
        }

        //BitmapCallBack
        if (opts.callBack != null) {
            // A callback takes precedence: the bitmap goes to GlideTarget, which is tied to
            // targetView. Without a callback only an ImageView target loads; any other view or
            // null means the request is built but never started.
            glideRequest.into(new GlideTarget(opts.callBack, opts.targetView));
        } else if (opts.targetView instanceof ImageView) {
            glideRequest.into(((ImageView) opts.targetView));
        }
    }

    @Override
    public void clearMemoryCache() {
        // Clears Glide's app-wide memory cache through the kit context, not a per-screen one;
        // Glide requires this call on the main thread.
        GlideApp.get(PcUIKit.getContext()).clearMemory();
    }

    @Override
    public void trimMemory(int level) {
        // Passes the system trim level straight to Glide, which shrinks its caches according to
        // that level.
        GlideApp.get(PcUIKit.getContext()).trimMemory(level);
    }

    @Override
    public void clearDiskCache() {
        // Glide requires this off the main thread, since it deletes cache files.
        GlideApp.get(PcUIKit.getContext()).clearDiskCache();
    }

    @Override
    public void pauseRequests(Context context) {
        if (context == null) {
            return;
        }
        // Pauses only the requests of this context's request manager; resumeRequests with the same
        // context undoes it.
        GlideApp.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        if (context == null) {
            return;
        }
        GlideApp.with(context).resumeRequests();
    }

    /**
     * 初始化
     */
    @Override
    public void init() {

    }

    /**
     * Bridges a bitmap request to BitmapCallBack. The view only anchors the request for sizing and
     * clearing, and the bitmap is never set on it.
     */
    class GlideTarget extends CustomViewTarget<View, Bitmap> {
        BitmapCallBack callBack;

        protected GlideTarget(BitmapCallBack callBack, View view) {
            super(view);
            this.callBack = callBack;
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if (callBack != null) {
                // Wraps the failure in a generic exception, so the underlying cause is not passed
                // on; errorDrawable is the error image if one was set.
                callBack.onBitmapFailed(new Exception("onLoadFailed"), errorDrawable);
            }
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            if (callBack != null) {
                callBack.onBitmapLoaded(resource);
            }
        }

        /**
         * There is nothing to reset here, because this target never puts the bitmap on the view.
         */
        @Override
        protected void onResourceCleared(@Nullable Drawable placeholder) {

        }
    }
}
