package com.zentano.pccommon.utils;

import android.os.Environment;

public class SDCardUtils {

    /**
     * True when external storage is mounted.
     */
    public static boolean isSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
