/*
 * Derives a video's cover image and GIF URLs by swapping its extension: v/clip.mp4 gives
 * v/clip_cover.jpg and v/clip_gif.gif. Null, empty or extensionless input gives "" from both.
 */
package com.zentano.sutang.util;

import android.text.TextUtils;

public class SutangVideoUtils {

    public static final String EXTENSION_JPG = ".jpg";
    public static final String EXTENSION_MP4 = ".mp4";
    public static final String EXTENSION_GIF = ".gif";

    public static String getGifUrl(String videoUrl) {
        String name = getNameByUrl(videoUrl);
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name + Constants.TAG_VIDEO_GIF + EXTENSION_GIF;
    }

    public static String getCoverUrl(String videoUrl) {
        String name = getNameByUrl(videoUrl);
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name + Constants.TAG_VIDEO_COVER + EXTENSION_JPG;
    }

    /**
     * Cuts at the last dot anywhere in the string. No dot, or a dot as the final character, gives
     * "".
     */
    private static String getNameByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int index = url.lastIndexOf('.');
        if (index > -1 && index < (url.length() - 1)) {
            return url.substring(0, index);
        } else {
            return "";
        }
    }

    /**
     * Keeps the dot, so clip.mp4 gives .mp4; null, empty, dotless or dot-ending input gives "".
     */
    public static String getExtensionName(String url){
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int index = url.lastIndexOf('.');
        if (index > -1 && index < (url.length() - 1)) {
            return url.substring(index);
        } else {
            return "";
        }
    }
}
