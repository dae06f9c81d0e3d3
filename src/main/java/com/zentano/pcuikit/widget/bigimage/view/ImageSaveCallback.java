package com.zentano.pcuikit.widget.bigimage.view;

/**
 * The interface Image save callback.
 */
public interface ImageSaveCallback {
    /**
     * On success.
     *
     * @param path the path
     */
    void onSuccess(String path);

    /**
     * On fail.
     *
     * @param throwable the throwable
     */
    void onFail(Throwable throwable);
}
