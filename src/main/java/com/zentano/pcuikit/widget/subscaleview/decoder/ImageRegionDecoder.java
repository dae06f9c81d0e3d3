package com.zentano.pcuikit.widget.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Interface for region decoders, the equivalent of {@link ImageDecoder} for image regions.
 */
public interface ImageRegionDecoder {

    /**
     * Initialise the decoder.
     *
     * @param context a context, for example the current Activity.
     * @param uri image URI.
     * @return the dimensions of the full size bitmap, in pixels.
     */
    @NonNull
    Point init(Context context, @NonNull Uri uri) throws Exception;

    /**
     * Decode a region of the image with the given sample size.
     *
     * @param sRect the region to be decoded.
     * @param sampleSize sample size to decode the region at.
     * @return decoded bitmap.
     */
    @NonNull
    Bitmap decodeRegion(@NonNull Rect sRect, int sampleSize);

    /**
     * Checks whether the decoder has been initialised and is ready to decode.
     *
     * @return true if the decoder has been initialised and is ready to decode.
     */
    boolean isReady();

    /**
     * Method called when a decoder instance is no longer required and should recycle any resources.
     */
    void recycle();

}
