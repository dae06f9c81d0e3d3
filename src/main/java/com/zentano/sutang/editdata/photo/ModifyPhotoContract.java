/*
 * Pairs the photo edit view with a presenter whose single action uploads the given photo list.
 */
package com.zentano.sutang.editdata.photo;

import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.editdata.IBaseEditView;

import java.util.List;

public interface ModifyPhotoContract {

    interface IModifyPhotoView extends IBaseEditView {

    }

    interface IModifyPhotoPresenter {
        void uploadPhotos(List<UserPhotoEntity> photoUrls);
    }
}
