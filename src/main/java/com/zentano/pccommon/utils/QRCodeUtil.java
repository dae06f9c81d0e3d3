/*
 * Renders text as a square QR code bitmap with ZXing, optionally painting dark modules from a
 * background image and stamping a centred logo. The short overloads fill in UTF-8, error level "H"
 * and a quiet-zone margin, then delegate to the full method. That method builds the encode hints,
 * turns the bit matrix into an ARGB pixel array and, when a logo is given, hands the bitmap to
 * addLogo. Empty content, a non-positive size or an encoding failure yields null.
 */
package com.zentano.pccommon.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRCodeUtil {

    /**
     * 根据字符串生成二维码图
     *
     * @param content       条码内容
     * @param codeSideScale 条码边长
     * @return BitMap
     */
    @Nullable
    public static Bitmap createQRCodeBitmap(@Nullable String content, int codeSideScale) {
        // Only this overload asks for margin "0", meaning no quiet zone; the others use "4".
        return createQRCodeBitmap(content, codeSideScale, "UTF-8", "H", "0", Color.BLACK, Color.WHITE, null, null, 0);
    }

    /**
     * 根据字符串生成二维码图
     *
     * @param content       条码内容
     * @param codeSideScale 条码边长
     * @param onColor       前景色
     * @param offColor      背景色
     * @return BitMap
     */
    @Nullable
    public static Bitmap createQRCodeBitmap(@Nullable String content, int codeSideScale, @ColorInt int onColor, @ColorInt int offColor) {
        return createQRCodeBitmap(content, codeSideScale, "UTF-8", "H", "4", onColor, offColor, null, null, 0);
    }

    /**
     * 根据字符串生成二维码图(中间包含一个logo图)
     *
     * @param content       条码内容
     * @param codeSideScale 条码边长
     * @param logo          中间logo图
     * @param logoRatio     logo图边长在二维码中的占比(0,1]，超过1则按默认值0.2处理
     * @return BitMap
     */
    @Nullable
    public static Bitmap createQRCodeBitmap(String content, int codeSideScale, @Nullable Bitmap logo, float logoRatio) {
        // The logo ratio is passed through unchanged, and values outside 0 to 1 are replaced by
        // 0.2 in addLogo.
        return createQRCodeBitmap(content, codeSideScale, "UTF-8", "H", "4", Color.BLACK, Color.WHITE, null, logo, logoRatio);
    }

    /**
     * 根据字符串生成二维码图(指定背景图片)
     *
     * @param content       条码内容
     * @param codeSideScale 条码边长
     * @param background    背景图
     * @return BitMap
     */
    @Nullable
    public static Bitmap createQRCodeBitmap(String content, int codeSideScale, Bitmap background) {
        return createQRCodeBitmap(content, codeSideScale, "UTF-8", "H", "4", Color.BLACK, Color.WHITE, background, null, 0);
    }

    /**
     * 根据字符串生成二维码图
     *
     * @param content        条码内容
     * @param codeSideScale  条码边长
     * @param format         条码编码格式
     * @param errLevel       二维码纠错等级
     * @param codeMargin     二维码白边区域宽度
     * @param onColor        前景色
     * @param offColor       背景色
     * @param background     可选背景图
     * @param logo           可选logo图
     * @param logoSideMargin logo图边长在二维码中的占比
     * @return bitmap
     */
    @Nullable
    public static Bitmap createQRCodeBitmap(@Nullable String content, int codeSideScale,
                                            @Nullable String format,
                                            @Nullable String errLevel,
                                            @Nullable String codeMargin,
                                            @ColorInt int onColor,
                                            @ColorInt int offColor,
                                            @Nullable Bitmap background,
                                            @Nullable Bitmap logo,
                                            float logoSideMargin) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        if (codeSideScale <= 0) {
            return null;
        }

        try {
            // Only non-empty hints are added, so null for format, errLevel or codeMargin leaves
            // ZXing's own defaults in force.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(format)) {
                hints.put(EncodeHintType.CHARACTER_SET, format);
            }
            if (!TextUtils.isEmpty(errLevel)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errLevel);
            }
            if (!TextUtils.isEmpty(codeMargin)) {
                hints.put(EncodeHintType.MARGIN, codeMargin);
            }
            // The matrix is requested at codeSideScale by codeSideScale so that each (x, y) read
            // below maps to one bitmap pixel.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, codeSideScale, codeSideScale, hints);
            if (background != null) {
                // The background is stretched to the code size so that getPixel(x, y) lines up
                // with the matrix.
                background = Bitmap.createScaledBitmap(background, codeSideScale, codeSideScale, false);
            }
            // Pixels are stored row by row: pixel (x, y) sits at y * side + x, so with side 300
            // the module at x 5, y 2 is index 605.
            int[] pixels = new int[codeSideScale * codeSideScale];
            for (int y = 0; y < codeSideScale; y++) {
                for (int x = 0; x < codeSideScale; x++) {
                    // Set modules take the background's pixel, or onColor when there is no
                    // background; unset modules always take offColor.
                    if (matrix.get(x, y)) {
                        if (background != null) {
                            pixels[y * codeSideScale + x] = background.getPixel(x, y);
                        } else {
                            pixels[y * codeSideScale + x] = onColor;
                        }
                    } else {
                        pixels[y * codeSideScale + x] = offColor;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(codeSideScale, codeSideScale, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, codeSideScale, 0, 0, codeSideScale, codeSideScale);
            if (logo != null) {
                bitmap = addLogo(bitmap, logo, logoSideMargin);
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 把logo添加到二维码图片上
     *
     * @param qrcodeBitmap qrcode图
     * @param logo         logo图
     * @param ratio        logo边长在二维码中的占比(0,1]，超过1则按默认值0.2处理
     * @return bitmap
     */
    @Nullable
    private static Bitmap addLogo(@Nullable Bitmap qrcodeBitmap, @Nullable Bitmap logo, float ratio) {
        if (qrcodeBitmap == null) {
            return null;
        }
        if (logo == null) {
            return qrcodeBitmap;
        }

        // A ratio of exactly 0 is kept, which shrinks the logo to nothing.
        if (ratio < 0 || ratio > 1) {
            ratio = 0.2f;
        }

        int qrcodeWidth = qrcodeBitmap.getWidth();
        int qrcodeHeight = qrcodeBitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        Bitmap newBitmap = Bitmap.createBitmap(qrcodeWidth, qrcodeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(qrcodeBitmap, 0, 0, null);
        int cx = qrcodeWidth / 2;
        int cy = qrcodeHeight / 2;
        // Scaling around the centre and then drawing the logo centred on that point makes it span
        // ratio of each side. For example, a 400-pixel code, ratio 0.2 and a 100-pixel logo give
        // scale 0.8, so the logo is drawn 80 pixels wide in the middle.
        canvas.scale(qrcodeWidth * ratio / logoWidth, qrcodeHeight * ratio / logoHeight, cx, cy);
        canvas.drawBitmap(logo, cx - logoWidth / 2, cy - logoHeight / 2, null);
        return newBitmap;
    }
}
