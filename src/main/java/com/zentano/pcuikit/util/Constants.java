package com.zentano.pcuikit.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

public class Constants {

    public static final int DIALOG_DELAY_SHOWING_TIME = 500;

    private static String packageName = "com.zentano.uikit";
    private static String simplePackageName = "/sutang";

    /**
     * Default root, used until updatePath rebuilds it. The simplePackageName default is not used
     * here.
     */
    private static String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/sutang";
    public static String TMP_PHOTO_PATH = ROOT_PATH + "/cache_picture";
    public static String TMP_PATH = ROOT_PATH + "/.tmp";
    public static String TMP_SVGA_PATH = ROOT_PATH + "/svga";
    public static String PHOTO_PATH = ROOT_PATH + "/photo";



    public static String AGORA_LOG = ROOT_PATH + "/logger/agorasdk.log";


    public static void init(Context context) {
        setPackageName(context.getApplicationContext().getPackageName());
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * An empty or null name is ignored, and both the stored name and the paths stay unchanged.
     */
    public static void setPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Constants.packageName = packageName;

        // Finds where the last segment starts. For "com.example.app" the last dot is at 11, so
        // index becomes 12 and the segment is "app". With no dot, index is 0 and the whole name is
        // used.
        int index = packageName.lastIndexOf(".");
        if (index < 0) {
            index = 0;
        } else {
            index += 1;
        }

        // A name ending in a dot, such as "com.", gives an index equal to its length. In that case
        // no segment is set and the paths stay as they were.
        if (index < packageName.length()) {
            String actualPkg = packageName.substring(index);
            setSimplePackageName(actualPkg);
        }
    }

    private static void setSimplePackageName(String simplePackageName) {
        if (TextUtils.isEmpty(simplePackageName)) {
            return;
        }
        Constants.simplePackageName = simplePackageName;
        updatePath();
    }

    private static void updatePath() {
        // Inserts its own "/", so "app" yields "<external storage>/app". Every other path below is
        // derived from this root, so this line must run first.
        ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + simplePackageName;
        TMP_PHOTO_PATH = ROOT_PATH + "/cache_picture";
        TMP_PATH = ROOT_PATH + "/.tmp";
        TMP_SVGA_PATH = ROOT_PATH + "/svga";
        PHOTO_PATH = ROOT_PATH + "/photo";

        AGORA_LOG = ROOT_PATH + "/logger/agorasdk.log";
    }
}
