/*
 * Pairs the single upload action the screen needs with a view that reuses the IBaseEditView
 * callbacks.
 */
package com.zentano.sutang.editdata.video;

import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.sutang.editdata.IBaseEditView;

public interface ModifyVideoContract {
    interface IModifyVideoPresenter {
        void uploadVideo(VideoEntity videoEntity);
    }

    interface IModifyVideoView extends IBaseEditView {
    }
}
