/*
 * True when either the manufacturer or the brand reads oppo, in any case.
 */
package com.zentano.pccommon.utils;

import android.os.Build;

public class RomUtil {

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.BRAND);
    }
}
