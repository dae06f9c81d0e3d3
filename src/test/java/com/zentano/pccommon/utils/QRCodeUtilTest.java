/*
 * Encodes a URL with QRCodeUtil at 240 pixels square and decodes it back with ZXing, expecting the
 * same text. The bitmap's ARGB pixels feed an RGBLuminanceSource, and HybridBinarizer turns them
 * into the black-and-white matrix that QRCodeReader reads.
 */
package com.zentano.pccommon.utils;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QRCodeUtilTest {

    @Test
    public void invitePosterCodeDecodesBackToItsUrl() throws Exception {
        String url = "https://app.example/invite?code=AB12CD";
        int side = 240;
        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(url, side);
        // getPixels fills the array row by row with a stride equal to the width, so 240 × 240 =
        // 57600 ints cover the whole image.
        int[] pixels = new int[side * side];
        bitmap.getPixels(pixels, 0, side, 0, 0, side, side);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(side, side, pixels)));
        // The poster's code has no quiet zone, hence the pure-barcode reading
        String text = new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals(url, text);
    }
}
