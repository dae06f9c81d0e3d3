/*
 * Declares the video setup contract: the presenter uploads a VideoEntity, and the view gets back a
 * success flag with the sent video and the resulting UserVideoEntity.
 */
package com.zentano.sutang.skillaudit.media.video;

import android.support.annotation.NonNull;

import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.skillaudit.media.IBaseSetupMediaView;

public interface SetupVideoContarct {

    interface ISetupVideoView extends IBaseSetupMediaView {

        void onSaveResult(boolean success, @NonNull VideoEntity video, @NonNull UserVideoEntity entity);
    }

    interface ISetupVideoPresenter {

        void uploadVideo(@NonNull VideoEntity video);
    }
}
