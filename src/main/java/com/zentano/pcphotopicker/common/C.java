/*
 * Builds the app's storage folder paths under the external storage directory, in a folder named
 * after the last dot-separated segment of a package name, and keeps them in shared static fields.
 * The paths start from a built-in default at class load. Calling setPackageName rebuilds all of
 * them, so a path read before that call still points at the default folder.
 */
package com.zentano.pcphotopicker.common;

import android.os.Environment;
import android.text.TextUtils;

public class C {
    public static final String BRAND_SMARTISAN = "SMARTISAN";
    // 父目录名
    private static String packageName = "com.zentano.photopicker";
    private static String simplePackageName = "photopicker";
    public static String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + simplePackageName;
    public static String cameraPath = rootPath + "/camera";
    public static String photosPath = rootPath + "/photos";
    public static String cropPath = rootPath + "/crop";

    /**
     * dialog延迟这个时间后再显示
     */
    public static final int DIALOG_DELAY_SHOWING_TIME = 500;

    public static void setPackageName(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            C.packageName = packageName;
            // The folder name is the text after the last dot: "com.example.app" gives start 12 and
            // "app". A name with no dot is used whole, and a name ending in a dot leaves the paths
            // unchanged.
            int startIndex = packageName.lastIndexOf(".") < 0 ? 0 : packageName.lastIndexOf(".") + 1;
            if (startIndex < packageName.length()) {
                setSimplePackageName(packageName.substring(startIndex));
            }
        }
    }

    private static void setSimplePackageName(String simpleName) {
        if (!TextUtils.isEmpty(simpleName)) {
            C.simplePackageName = simpleName;
            // The derived paths are plain strings built once, so each must be rebuilt here or it
            // would keep the old root.
            rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + simplePackageName;
            cameraPath = rootPath + "/camera";
            photosPath = rootPath + "/photos";
            cropPath = rootPath + "/crop";
        }
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getSimplePackageName() {
        return simplePackageName;
    }

    public static String getCameraPath() {
        return cameraPath;
    }

    public static String getPhotoPath() {
        return photosPath;
    }

    public static String getCropPath() {
        return cropPath;
    }
}
