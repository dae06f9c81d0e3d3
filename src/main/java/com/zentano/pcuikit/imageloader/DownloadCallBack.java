/*
 * Receives a downloaded image file, then its width and height.
 */
package com.zentano.pcuikit.imageloader;

import java.io.File;

public interface DownloadCallBack {
    void onDownloadSuccess(File file);

    void onGetSize(int width, int height);
}
