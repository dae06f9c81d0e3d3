/*
 * MVP contract for the resume-upload test: the presenter loads a saved upload and hands it to
 * updateUpload.
 */
package com.zentano.pcossloader.test;

import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pcuikit.mvp.IBaseView;

public interface ResumeUploadContract {

    interface IView extends IBaseView {
        void updateUpload(UploadEntity uploadEntity);
    }

    interface IPresenter {
        void getResumeUploads();
    }
}
