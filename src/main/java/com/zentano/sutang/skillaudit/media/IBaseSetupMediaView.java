/*
 * Callbacks a media setup screen receives: the upload outcome as a flag, and the list of media
 * paths after saving locally.
 */
package com.zentano.sutang.skillaudit.media;

import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface IBaseSetupMediaView extends IBaseView {

    void onUploadCallback(boolean isUploadComplete);

    void onSaveToLocalSuccess(List<String> localMediaPath);
}
