/*
 * Keeps one process-wide image result, as JPEG bytes with a preset file name, a URI or a file
 * path, which any component can set or read back through getInstance.
 */
package com.zentano.pcphotopicker.entity;

import android.net.Uri;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ResultHolder {
    private String presetImageFileName = "";
    private byte[] jpgImage;
    private Uri uri;
    private String path = null;
    private static ResultHolder sInstance = null;

    private ResultHolder() {

    }

    // Creates the instance lazily under the class lock, so concurrent first calls still share a
    // single object.
    public static ResultHolder getInstance() {
        synchronized (ResultHolder.class) {
            if (sInstance != null) {
                return sInstance;
            } else {
                sInstance = new ResultHolder();
                return sInstance;
            }
        }
    }

    // Leaves presetImageFileName unchanged; only the URI, bytes and path are reset.
    public void clear() {
        this.uri = null;
        this.jpgImage = null;
        this.path = null;
    }

    // Storing bytes drops any earlier URI, whereas setImageUri leaves stored bytes in place.
    public void setImage(byte[] jpgImage, String presetImageFileName) {
        this.jpgImage = jpgImage;
        this.presetImageFileName = presetImageFileName;
        this.uri = null;
    }

    public void setImageUri(Uri value) {
        this.uri = value;
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getJpgImage() {
        return jpgImage;
    }

    public String getPresetImageFileName() {
        return presetImageFileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
