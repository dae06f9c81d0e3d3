/*
 * Reads the stored string for one fixed object key through UploadUtils, parses it with
 * UploadEntity.fromString and passes the result to the view, which handles a null entity.
 */
package com.zentano.pcossloader.test;

import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.ossloaderbase.data.util.UploadUtils;
import com.zentano.pcuikit.mvp.BasePresenter;

public class ResumeUploadPresenter extends BasePresenter<ResumeUploadContract.IView> implements
        ResumeUploadContract.IPresenter {

    public ResumeUploadPresenter() {
    }

    @Override
    public void getResumeUploads() {
        UploadEntity uploadEntity = UploadEntity.fromString(UploadUtils.getSetString("goodbyejieke.flac"));
        view.updateUpload(uploadEntity);
    }
}
