/*
 * Decodes an image file into a bitmap cropped to a target aspect ratio and shows it in an
 * ImageView through ImageLoader. Callers chain the setters to supply the file, view, optional tip
 * view and target size, then call transform(), which does nothing unless both file and view are
 * set. transform() first reads only the image bounds, then picks a crop rectangle by comparing
 * image and target sizes, and decodes just that region through decodeRegion. Images that already
 * fit inside the target are handed to ImageLoader by path instead, and transform() returns null
 * for them.
 */
package com.zentano.pcuikit.imageloader.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.imageloader.ImageLoader;

import java.io.File;
import java.io.IOException;

public class MyBitmapTransform {

    private static final String TAG = "MyBitmapTransform";
    private File file;
    private ImageView vImage;
    private View vTipView;
    /**
     * Read only in the very-tall branch of transform(), which shows the tip view when true and
     * hides it when false.
     */
    private boolean showTips = false;
    /**
     * 0 means unset; transform() fills zeros from the image or from the other side and writes them
     * back here, so a later call reuses the derived size.
     */
    private int outWidth = 0;
    private int outHeight = 0;
    public MyBitmapTransform() {

    }

    public MyBitmapTransform setFile(File file) {
        this.file = file;
        return this;
    }

    public MyBitmapTransform setImageView(ImageView vImage) {
        this.vImage = vImage;
        return this;
    }

    public MyBitmapTransform setTipView(View vTipView) {
        this.vTipView = vTipView;
        return this;
    }

    public MyBitmapTransform setShowTips(boolean showTips) {
        this.showTips = showTips;
        return this;
    }


    public MyBitmapTransform setOutWidth(int width) {
        this.outWidth = width;
        return this;
    }

    public MyBitmapTransform setOutHeight(int height) {
        this.outHeight = height;
        return this;
    }

    /**
     * Returns the region-decoded bitmap, or null when file or view is unset, when the image fits
     * the target, or when region decoding fails; after a caught failure the null bitmap is still
     * passed to ImageLoader.
     */
    public Bitmap transform() {
        Bitmap bitmap = null;
        if (file != null && vImage != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated, only options.outWidth and outHeight are
            // filled.
            options.inJustDecodeBounds = true;
            final String filePath = file.getAbsolutePath();
            BitmapFactory.decodeFile(filePath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // Height over width, e.g. a 1000 x 5000 image gives 5.0, which is above the 4.0
            // tall-image threshold below.
            float rate = (float) height / (float) width;
            Logger.i("MyBitmapTransform transform outWidth = " + outWidth + " outHeight = " + outHeight + " width = " + width + " height = " + height + " rate = " + rate);
            // Both zero takes the native size; one zero makes a square of the other side, e.g.
            // outHeight 300 with outWidth 0 becomes 300 x 300.
            if (outWidth == 0 && outHeight == 0) {
                outWidth = width;
                outHeight = height;
            } else if (outWidth == 0) {
                outWidth = outHeight;
            } else if (outHeight == 0) {
                outHeight = outWidth;
            }
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // Shared by every region branch; inSampleSize is set only in some of them and
            // otherwise keeps its default.
            ops.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Very tall images keep a strip from the top edge with the target's aspect ratio.
            // Example: 1000 x 5000 with target 500 x 500 gives rect 0,0,1000,1000 and inSampleSize
            // 2*1000/500 = 4.
            if (rate > 4.0F) {
                try {
                    Rect rect;
                    if (width > this.outWidth) {
                        rect = new Rect(0, 0, width, this.outHeight * width / this.outWidth);
                        ops.inSampleSize = 2 * width / this.outWidth;
                    } else {
                        // Image narrower than the target: the strip is outWidth wide, its height
                        // scaled by the image width, with no subsampling.
                        rect = new Rect(0, 0, this.outWidth, this.outHeight * width / this.outWidth);
                    }

                    bitmap = decodeRegion(filePath, rect, ops);
                    // The tip view is toggled on the calling thread after the decode, and only in
                    // this branch.
                    if (showTips) {
                        if (vTipView != null) {
                            vTipView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vTipView != null) {
                            vTipView.setVisibility(View.GONE);
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.e(TAG, "transform throwable = " + throwable.toString());
                }
            } else if (width > outWidth) {
                Rect rect;
                if (height > outHeight) {
                    // Target aspect ratio (height over width). If it is taller than the image's,
                    // full height is kept and the sides are trimmed. Example: 2000 x 1000 (rate
                    // 0.5) with target 400 x 400 (rate2 1) gives rect 500,0,1500,1000 and
                    // inSampleSize 2*1000/400 = 5.
                    float rate2 = (float) outHeight / outWidth;
                    if (rate2 > rate) {
                        rect = new Rect(width / 2 - outWidth * height / (outHeight * 2),
                                0,
                                width / 2 + outWidth * height / (outHeight * 2),
                                height);
                        ops.inSampleSize = 2 * height / outHeight;
                    } else {
                        // Otherwise full width is kept and a centred band outHeight*width/outWidth
                        // tall is cut from the middle.
                        rect = new Rect(0,
                                height / 2 - outHeight * width / (outWidth * 2),
                                width,
                                height / 2 + outHeight * width / (outWidth * 2));
                    }
                } else {
                    // Height already fits: a centred band of full height,
                    // outWidth*height/outHeight wide. Example: 2000 x 300 with target 400 x 400
                    // gives rect 850,0,1150,300.
                    rect = new Rect(width / 2 - outWidth * height / (outHeight * 2),
                            0,
                            width / 2 + outWidth * height / (outHeight * 2),
                            height);
                }
                try {
                    bitmap = decodeRegion(filePath, rect, ops);
                } catch (Throwable throwable) {
                    Logger.e(TAG, "transform throwable = " + throwable.toString());
                }
            } else if (height > outHeight) {
                Rect rect;
                float rate2 = (float) outHeight / outWidth;
                if (rate2 > rate) {
                    rect = new Rect(width / 2 - outWidth * height / (outHeight * 2),
                            0,
                            width / 2 + outWidth * height / (outHeight * 2),
                            height);
                } else {
                    rect = new Rect(0,
                            height / 2 - outHeight * width / (outWidth * 2),
                            width,
                            height / 2 + outHeight * width / (outWidth * 2));
                }
                try {
                    bitmap = decodeRegion(filePath, rect, ops);
                } catch (Throwable throwable) {
                    Logger.e(TAG, "transform throwable = " + throwable.toString());
                }
            } else {
                // Both sides within the target: no region decode; ImageLoader loads the path
                // directly and the tip view is not touched.
                ImageLoader.getInstance().load(filePath).into(vImage);
                return null;
            }
            // Reached only from the three region branches, including after a caught failure when
            // bitmap is still null.
            ImageLoader.getInstance().load(bitmap).into(vImage);
        }
        return bitmap;
    }

    private static Bitmap decodeRegion(String filePath, Rect rect, BitmapFactory.Options ops) throws IOException {
        // The decoder is recycled in finally, so its native resources are released whether
        // decodeRegion returns or throws.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
        try {
            return decoder.decodeRegion(rect, ops);
        } finally {
            decoder.recycle();
        }
    }

}
