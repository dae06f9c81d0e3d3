/*
 * Decodes an image file into a bitmap fitted to a target size and sets it on an ImageView. Callers
 * chain the setters to give the file, view, optional tip view and output size, then call
 * transform. transform first reads only the image bounds, then picks a region from the aspect
 * ratios. Very tall images keep only their top part and may show the tip view. Other images are
 * centre-cropped to the output aspect ratio, or decoded whole when they already fit. Region decode
 * exceptions are printed and leave the result null, which is still set on the view.
 */
package com.zentano.pcuikit.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class PcBitmapTransform {

    private static final String TAG = "PcBitmapTransform";
    private File file;
    private ImageView vImage;
    /**
     * Consulted only for very tall images, where it shows or hides vTipView.
     */
    private boolean showTips = false;
    /**
     * 0 means unset; transform fills it from the other dimension or from the image size.
     */
    private int outWidth = 0;
    private int outHeight = 0;
    private View vTipView;


    public PcBitmapTransform setFile(File file) {
        this.file = file;
        return this;
    }

    public PcBitmapTransform setvImage(ImageView vImage) {
        this.vImage = vImage;
        return this;
    }

    public PcBitmapTransform setvTipView(View vTipView) {
        this.vTipView = vTipView;
        return this;
    }

    public PcBitmapTransform setShowTips(boolean showTips) {
        this.showTips = showTips;
        return this;
    }

    public PcBitmapTransform setOutWidth(int outWidth) {
        this.outWidth = outWidth;
        return this;
    }

    public PcBitmapTransform setOutHeight(int outHeight) {
        this.outHeight = outHeight;
        return this;
    }

    /**
     * Needs both file and vImage; if either is null, nothing is decoded, no view is touched and
     * null is returned.
     */
    public Bitmap transform() {
        Bitmap bitmap = null;

        if (file != null && vImage != null) {
            BitmapFactory.Options bop = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            bop.inJustDecodeBounds = true;
            String bigPath = file.getAbsolutePath();
            BitmapFactory.decodeFile(bigPath, bop);
            int width = bop.outWidth;
            int height = bop.outHeight;
            // Height per unit width; for example 1000x5000 gives 5.0, which takes the tall-image
            // branch.
            float sizeRatio = (float) height / width;
            // A single missing side copies the other, giving a square target; if both are missing,
            // the image size is used. These writes stay on the instance, so later calls reuse
            // them.
            if (outWidth == 0 && outHeight == 0) {
                outWidth = width;
                outHeight = height;
            } else if (outWidth == 0) {
                outWidth = outHeight;
            } else if (outHeight == 0) {
                outHeight = outWidth;
            }

            Rect rect;
            BitmapFactory.Options bopShow = new BitmapFactory.Options();
            bopShow.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Very tall images: decode only the top region
            if (sizeRatio > 4) {
                try {
                    if (width > outWidth) {
                        rect = new Rect(0, 0, width, outHeight * width / outWidth);
                        bopShow.inSampleSize = 2 * width / outWidth;
                    } else {
                        // Image no wider than the target: same top region, but decoded without
                        // subsampling.
                        rect = new Rect(0, 0, width, outHeight * width / outWidth);
                    }
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(bigPath, false);
                    bitmap = bitmapRegionDecoder.decodeRegion(rect, bopShow);
                    bitmapRegionDecoder.recycle();

                    // Only this branch touches the tip view, showing it when showTips is set and
                    // hiding it otherwise.
                    if (showTips) {
                        if (vTipView != null) {
                            vTipView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vTipView != null) {
                            vTipView.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (width > outWidth) {
                    if (height > outHeight) {
                        // Target relatively taller than the image: keep full height and take a
                        // centred strip of width outWidth*height/outHeight. For example, 2000x1000
                        // into 400x400 gives x 500..1500 with inSampleSize 5.
                        if ((float) outHeight / outWidth > sizeRatio) {
                            rect = new Rect(width / 2 - outWidth * height / (outHeight * 2),
                                    0,
                                    width / 2 + outWidth * height / (outHeight * 2),
                                    height);
                            bopShow.inSampleSize = 2 * height / outHeight;
                        } else {
                            // Target relatively wider: keep full width and take a centred band of
                            // height outHeight*width/outWidth, with no subsampling.
                            rect = new Rect(0,
                                    height / 2 - outHeight * width / (outWidth * 2),
                                    width,
                                    height / 2 + outHeight * width / (outWidth * 2));
                        }
                    } else {
                        // Wider but not taller than the target: full-height centred strip at full
                        // resolution. For example, 1000x300 into 500x400 gives half-width 187 and
                        // x 313..687.
                        rect = new Rect(width / 2 - outWidth * height / (outHeight * 2), 0, width / 2 + outWidth * height / (outHeight * 2), height);
                    }

                    try {
                        BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(bigPath, false);
                        bitmap = bitmapRegionDecoder.decodeRegion(rect, bopShow);
                        bitmapRegionDecoder.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Fits within the target on both sides: decode the whole file and let
                    // CENTER_CROP scale it to fill the view.
                    if (height <= outHeight) {
                        vImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        bitmap = BitmapFactory.decodeFile(bigPath, bopShow);
                    } else {
                        // Narrower but taller than the target: same centred-crop choice as above,
                        // but never subsampled here.
                        if ((float) outHeight / outWidth > sizeRatio) {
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
                            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(bigPath, false);
                            bitmap = bitmapRegionDecoder.decodeRegion(rect, bopShow);
                            bitmapRegionDecoder.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached in every branch, so a failed decode sets a null bitmap and clears the view.
            vImage.setImageBitmap(bitmap);
        }

        return bitmap;
    }

}
