/*
 * Configures a CursorLoader that queries external-storage images and returns one row per bucket,
 * newest first, in the shape Album.from reads.
 */
package com.zentano.pcphotopicker.entity;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

public class AlbumLoader extends CursorLoader {

    private static final String[] PROJECTION = {"bucket_id", "bucket_display_name"};

    public static final String BUCKET_ORDER_BY = "date_added DESC";
    /**
     * Once the provider wraps the selection in parentheses as a WHERE clause, this becomes WHERE
     * (1) GROUP BY 1,(2), grouping rows on the first projected column, bucket_id.
     */
    public static final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";

    private AlbumLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public AlbumLoader(Context context) {
        super(context);
        setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setProjection(PROJECTION);
        setSelection(BUCKET_GROUP_BY);
        setSortOrder(BUCKET_ORDER_BY);
    }
}
