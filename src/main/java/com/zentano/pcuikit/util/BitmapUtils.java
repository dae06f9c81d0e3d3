/*
 * Static Android helpers for bitmaps and image files: converting between Drawable and Bitmap,
 * layering bitmaps, choosing decode sample sizes from header-only bound reads, writing bitmaps to
 * files or byte arrays, reading EXIF rotation, and resolving content or file URIs to filesystem
 * paths. The only shared state is the log tag. The sample-size helpers read bounds first with
 * inJustDecodeBounds and only then decode pixels. isPictureLarge builds on isPictureTooLarge, and
 * getPathByUri chains to handleImageOnKitKat and getImagePath.
 */
package com.zentano.pcuikit.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zentano.pclogger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * Drawable转bitmap
     *
     * @param drawable 资源Drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            //如果是位图Drawable则直接返回
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, and createBitmap rejects sizes that
            // are not positive, so such a drawable, a colour say, is drawn at 1 x 1.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the new bitmap, because draw() paints into the drawable's bounds
            // and would otherwise use whatever bounds it had before.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * bitmap转Drawable
     *
     * @param context 上下文
     * @param bitmap  位图
     * @return
     */
    public static Drawable getDrawable(Context context, Bitmap bitmap) {
        // Passing the context's resources lets the drawable take its target density from the
        // current display.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * 将原始位图转换为圆角位图
     *
     * @param bitmap 原始位图
     * @param pixels 圆角半径
     * @return
     */
    public static Bitmap bitmapToRound(Bitmap bitmap, float pixels) {
        //创建新位图
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        //画布
        Canvas canvas = new Canvas(output);
        //画笔
        final Paint paint = new Paint();
        //抗锯齿
        paint.setAntiAlias(true);
        //原始矩阵
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //圆角矩阵
        final RectF rectF = new RectF(rect);
        //背景色
        canvas.drawARGB(0, 0, 0, 0);
        //在画布上绘制矩圆
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        //两图叠加
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //在画布上绘制位图
        canvas.drawBitmap(bitmap, rect, rect, paint);
        //返回位图
        return output;
    }


    /**
     * Draws the mask first, then the bitmap over it with SRC_OVER, so the mask shows through
     * wherever the bitmap is transparent. Both draws use a top-left rectangle sized from the mask,
     * while the output takes the bitmap's size, so bitmap pixels beyond the mask's width or height
     * stay transparent.
     */
    public static Bitmap bitmapToRandom(Bitmap bitmap, Bitmap mask) {
        //创建新位图
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        //画布
        Canvas canvas = new Canvas(output);
        //画笔
        final Paint paint = new Paint();
        //抗锯齿
        paint.setAntiAlias(true);
        //原始矩阵
        final Rect rect = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        final RectF rectF = new RectF(rect);
        //背景色
        canvas.drawARGB(0, 0, 0, 0);
        //在画布上绘制位图
        canvas.drawBitmap(mask, rect, rect, paint);
        //两图叠加
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        //在画布上绘制位图
        canvas.drawBitmap(bitmap, rect, rect, paint);
        //返回位图
        return output;
    }

    /**
     * 根据图片尺寸计算采样率，图片过大或无法读取时返回-1
     */
    public static int isPictureLarge(Context context, Uri uri) {
        // Returns a sample size of at least 1 for decoding the image at uri. It returns -1 when
        // the bounds cannot be read, when reading throws, or when the image would still be too
        // large after sampling.
        InputStream in = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            // 读文件的高宽
            BitmapFactory.decodeStream(in, null, o);
            int width = o.outWidth;
            int height = o.outHeight;
            // A non-positive size means the header could not be read.
            if (width <= 0 || height <= 0) {
                return -1;
            }
            // Long and short sides are used, so portrait and landscape give the same result.
            int imageSize = Math.max(width, height);
            int shortSize = Math.min(width, height);
            int sampleSize = 1;
            // Long images, where one side is more than four times the other, sample by the short
            // side over 600. When the long side exceeds 20000 and the sample is still below 2,
            // this tightens to /400 and then /300. Example: 1080 x 30000 gives 1080/600 = 1, then
            // 1080/400 = 2, and 30000*1080/4 = 8,100,000 pixels passes the limit, so 2 is
            // returned.
            if ((imageSize / (float) shortSize) > 4.0F) {
                sampleSize = shortSize / 600;
                if (sampleSize < 2 && imageSize > 20000) {
                    sampleSize = shortSize / 400;
                }

                if (sampleSize < 2 && imageSize > 20000) {
                    sampleSize = shortSize / 300;
                }
            } else {
                // Other images sample by short side over 900, e.g. 1080 x 1920 gives 1 and 6000 x
                // 8000 gives 6. Below 2, the limit test may raise the sample to 2 or 4.
                sampleSize = shortSize / 900;
                if (sampleSize < 2 && isPictureTooLarge(imageSize, shortSize, sampleSize)) {
                    if (isPictureTooLarge(imageSize, shortSize, 2)) {
                        sampleSize = 4;
                    } else {
                        sampleSize = 2;
                    }
                }
            }
            // Integer division gives 0 when the short side is under the divisor, as with 250 x
            // 25000, where every step gives 0, so the value is floored at 1.
            if (sampleSize < 1) {
                sampleSize = 1;
            }

            // A final limit check on the chosen sample turns a still-oversized image into -1.
            if (isPictureTooLarge(imageSize, shortSize, sampleSize)) {
                return -1;
            } else {
                return sampleSize;
            }
        } catch (Throwable throwable) {
            Logger.e("isPictureTooLarge throwable " + throwable.toString());
        } finally {
            // Runs on every exit, including the early -1 return, and a failing close is only
            // logged.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.w(e.toString());
                }
            }
        }
        //无法解析
        return -1;
    }

    /**
     * 图片宽高、缩放比例是否超出内存限制
     *
     * @param width
     * @param height
     * @param sampleSize
     * @return
     */
    public static boolean isPictureTooLarge(int width, int height, int sampleSize) {
        // Counts the pixels left after dividing both sides by sampleSize (floored at 1) and
        // compares the count with 20971520. Example: 4000 x 6000 is 24,000,000 at 1, so too large,
        // but 6,000,000 at 2. width * height is int arithmetic, so it wraps once it passes
        // Integer.MAX_VALUE, before the divisions.
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        int imageSize = width * height / sampleSize / sampleSize;
        return imageSize > 20971520;
    }

    /**
     * 将bitmap存储到file文件里面去
     *
     * @param bmp            图片的bitmap形式
     * @param file           文件
     * @param compressFormat 压缩格式
     */
    public static void saveBitmapIntoFile(Bitmap bmp, File file, Bitmap.CompressFormat compressFormat) {
        // Creates the parent directories and the file if needed, then overwrites the file (append
        // is false) with the bitmap at quality 100. The stream closes in finally even if compress
        // throws. Every exception is logged and swallowed, so callers get no failure signal.
        try {
            FileUtils.forceMkdirParent(file);
            if(!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file, false);
            try {
                bmp.compress(compressFormat, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.e("saveBitmapIntoFile exception " + e.toString());
        }
    }


    /**
     * 通过传入的bitmap，保存图片到本地
     *
     * @param context        上下文
     * @param bitmap         原始位图
     * @param file           文件
     * @param compressFormat 压缩格式
     */
    public static void createBitmapFromFile(Context context, Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat) {
        // Same directory, create and overwrite steps as saveBitmapIntoFile, and failures are
        // logged with the same message text.
        try {
            FileUtils.forceMkdirParent(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file, false);
            try {
                bitmap.compress(compressFormat, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.e("saveBitmapIntoFile exception " + e.toString());
        }
    }

    /**
     * 根据传入的google uri获取本地的真实路径
     * 如果传入的uri是 file://，则会返回file path 的真实路径
     * 如果传入的uri是 content://，则会访问返回一个content://media/external/images/media/26248文件路径，需进一步转换
     * @param context Context
     * @param uri Uri
     * @return String
     */
    public static String getPathByUri(Context context, Uri uri) {
        // Null gives an empty string. Content URIs resolve through handleImageOnKitKat from API
        // 19, or a _data query below it, and may come back null. File URIs give their path part.
        // Any other string is returned unchanged.
        if(uri == null) {
            return "";
        }
        String imagePath = uri.toString();
        if (imagePath.startsWith("content://")) {
            if (Build.VERSION.SDK_INT >= 19) {
                imagePath = handleImageOnKitKat(context.getApplicationContext(), uri);
            } else {
                imagePath = getImagePath(context.getApplicationContext(), uri, null);
            }
        } else if (imagePath.startsWith("file://")) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String handleImageOnKitKat(Context context, Uri uri) {
        context = context.getApplicationContext();
        // Stays null unless one of the branches below finds a path.
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids are split on ':' and the second part becomes the _id in a
                // query on external images; an id with no colon leaves index 1 out of range, and
                // that exception is not caught here.
                String id = documentId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The numeric download id is appended to the public downloads URI; a non-numeric
                // id is logged and the path stays null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(documentId));
                    imagePath = getImagePath(context, contentUri, null);
                } catch (NumberFormatException e) {
                    Logger.w(e.toString());
                }
            }

        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //general media
            final String package_name = Constants.getPackageName();
            // A URI with this app's fileprovider external_files prefix is mapped by text
            // replacement onto the external storage root, e.g. prefix/DCIM/a.jpg becomes
            // root/DCIM/a.jpg, with no query; other content URIs go to getImagePath.
            if(uri.toString().startsWith("content://" + package_name + ".fileprovider/external_files")) {
                imagePath = uri.toString().replace("content://" + package_name + ".fileprovider/external_files", Environment.getExternalStorageDirectory().toString());
            }else{
                imagePath = getImagePath(context, uri, null);
            }
        }
        return imagePath;
    }

    public static String getImagePath(Context context, Uri uri, String selection) {
        String path = null;
        context = context.getApplicationContext();
        Cursor cursor = null;
        try{
            // Reads the _data column of the first matching row. It returns null when there is no
            // cursor, there are no rows, or the query throws, and the cursor is closed in finally.
            cursor = context.getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                //Get fromPath from primary storage
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }


    /**
     * 获取图片尺寸
     *
     * @return
     */
    public static int[] getImageWidthHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only the header is read, so no pixel memory is used and the returned array is {width,
        // height}.
        options.inJustDecodeBounds = true;/**
         * 最关键在此，把options.inJustDecodeBounds = true;
         * 这里再decodeFile()，返回的bitmap为空，但此时调用options.outHeight时，已经包含了图片的高了
         */
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 根据图片的缩放比进行压缩
     *
     * @return
     */
    public static Bitmap getCompressedBitmap(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathName, options);

        // The sample size comes from the bounds pass before the real decode.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be reset, or the second decode would again fill only the bounds and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Doubles the sample while half of each side, divided by it, still reaches the request, so
        // both decoded sides stay at least the requested size. Example: 4000 x 3000 with request
        // 1000 x 750 goes 1, 2, 4 and stops since 1500/4 = 375 < 750, giving a 1000 x 750 decode.
        // Returns 1 when neither side exceeds the request. Requested sizes should be positive,
        // since with zero the loop test stays true as the sample keeps doubling.
        int inSampleSize = 1;
        // 只有高度或宽度有一个大于ImageView的高度或宽度时才进行压缩,否则返回原图
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际高度和宽度的压缩比
            final int heightRadio = height / 2;
            final int widthRadio = width / 2;
            while (heightRadio / inSampleSize >= reqHeight && widthRadio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 读取照片转角度
     *
     * @param path
     * @return
     */
    public static int readPictureDegree(String path) {
        // EXIF rotate 90, 180 and 270 map to degrees. Normal, a missing tag, any flip or transpose
        // value, and an unreadable file all give 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientationExif = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientationExif) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            Logger.e("BitmapUtils readPictureDegree exception = " + e.toString());
        }
        return degree;
    }

    public static Bitmap compoundBitmap(Bitmap bitmapOne, Bitmap bitmapTwo, int x, int y) {
        Logger.i(TAG + "::bitmapOne width = " + bitmapOne.getWidth() + " height = " + bitmapOne.getHeight() + " 1dp = " + ScreenUtils.dp2Px(1.0F) + " left = " + x + " top = " + y);

        // Canvas needs a mutable bitmap, so drawing goes into a mutable copy and bitmapOne itself
        // is left unchanged.
        Bitmap newbitmap = bitmapOne.copy(bitmapOne.getConfig(), true);
        Canvas canvas = new Canvas(newbitmap);

        Paint paint = new Paint();
        int width1 = bitmapOne.getWidth();
        int height1 = bitmapOne.getHeight();
        int width2 = bitmapTwo.getWidth();
        int height2 = bitmapTwo.getHeight();
        // The second bitmap is placed at x, y in pixels and clipped to the first bitmap's bounds.
        canvas.drawBitmap(bitmapTwo, x, y, new Paint());
        canvas.save();
        canvas.restore();
        return newbitmap;
    }

    /**
     * Bitmap转成byte数组
     *
     * @param bmp
     * @param needRecycle 是否需要回收图片
     * @return
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Encodes as PNG. The bitmap is recycled only after compress finishes, so a caller passing
        // true must not use it afterwards.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, so taking the bytes before close loses
        // nothing.
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
