/*
 * Configures a CursorLoader over external-storage images, newest first, limited to the types in
 * mineTypes and optionally to one bucket. The constructor calls init, which sets projection, URI,
 * sort order, a selection with one mime_type=? placeholder per type, and the types as selection
 * args; setBucketId later replaces only the selection.
 */
package com.zentano.pcphotopicker.entity;

import android.content.Context;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;

import com.zentano.pclogger.Logger;

public class ImageLoader extends CursorLoader {

    private static final String TAG = "ImageLoader";

    private static final String MIME_TYPE_GIF = "image/gif";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_PNG = "image/png";

    /**
     * PNG and JPEG only; the GIF constant is not included, so GIFs are filtered out by default.
     */
    public static final String[] DEFAULT_MINE_TYPES = new String[]{MIME_TYPE_PNG, MIME_TYPE_JPEG};

    /**
     * Must contain every column ImageEntity.fromCursor reads by name.
     */
    public static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            //Date add
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
    };

    public static final String ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC";
    public static final String OR = " OR ";
    public static final String CONDITION = MediaStore.MediaColumns.MIME_TYPE + "=?";

    private String[] mineTypes;

    public ImageLoader(@NonNull Context context) {
        super(context);
        mineTypes = DEFAULT_MINE_TYPES;
        init();
    }

    public void init() {
        setProjection(IMAGE_PROJECTION);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setSortOrder(ORDER);
        // With the two default types this builds mime_type=? OR mime_type=? and binds image/png
        // and image/jpeg to the placeholders in order; with null or empty mineTypes no selection
        // is set and every image matches.
        if (mineTypes != null && mineTypes.length > 0) {
            String[] conditions = new String[mineTypes.length];
            for (int i = 0; i < mineTypes.length; i++) {
                conditions[i] = CONDITION;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mineTypes.length; i++) {
                stringBuilder.append(conditions[i]);

                if (i != mineTypes.length - 1) {
                    stringBuilder.append(OR);
                }
            }
            Logger.d("image loader init " + stringBuilder.toString());
            setSelection(stringBuilder.toString());
            setSelectionArgs(mineTypes);
        }
    }

    /**
     * Relies on the selection args init set, one per placeholder. For bucket 42 with the defaults
     * it produces bucket_id=42 AND (mime_type=? OR mime_type=?); the parentheses are needed
     * because AND binds tighter than OR, so without them only the first type would be tied to the
     * bucket.
     */
    public void setBucketId(long bucketId) {
        StringBuilder stringBuilder = new StringBuilder(MediaStore.Images.Media.BUCKET_ID + "=" + bucketId);
        if (mineTypes != null && mineTypes.length > 0) {
            stringBuilder.append(" AND (");
            String[] conditions = new String[mineTypes.length];
            for (int i = 0; i < mineTypes.length; i++) {
                conditions[i] = CONDITION;
            }
            for (int i = 0; i < mineTypes.length; i++) {
                stringBuilder.append(conditions[i]);

                if (i != mineTypes.length - 1) {
                    stringBuilder.append(OR);
                }
            }
            stringBuilder.append(")");
        }
        Logger.d("image loader setBucketId " + bucketId + "  ,selection = " + stringBuilder.toString());
        setSelection(stringBuilder.toString());
    }
}
