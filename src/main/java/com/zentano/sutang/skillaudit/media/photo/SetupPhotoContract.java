/*
 * Pairs the photo page's view type with a presenter that uploads a list of UserPhotoEntity and
 * then saves it.
 */
package com.zentano.sutang.skillaudit.media.photo;

import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.skillaudit.media.IBaseSetupMediaView;

import java.util.List;

public interface SetupPhotoContract {

    interface ISetupPhotoView extends IBaseSetupMediaView {
    }

    interface ISetupPhotoPresenter {

        void uploadPhotos(List<UserPhotoEntity> photos);

        void savePhotos();
    }
}
