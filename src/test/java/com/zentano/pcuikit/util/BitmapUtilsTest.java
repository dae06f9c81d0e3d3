/*
 * Checks that a ColorDrawable, which reports no intrinsic size, is converted to a 1×1 bitmap
 * instead of a zero-sized one.
 */
package com.zentano.pcuikit.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void aDrawableWithoutASizeBecomesAOnePixelBitmap() {
        Bitmap bitmap = BitmapUtils.drawableToBitmap(new ColorDrawable(Color.RED));
        assertEquals(1, bitmap.getWidth());
        assertEquals(1, bitmap.getHeight());
    }
}
