/*
 * Declares the MVP contract for a test screen. The presenter adds sample downloads or uploads and
 * fetches unfinished tasks, and the view receives the unfinished download and upload lists.
 */
package com.zentano.pcossloader.test;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface TestContract {
    public interface IView extends IBaseView {
        void updateUndoneDownloadList(List<DownloadEntity> list);

        void updateUndoneUploadList(List<UploadEntity> list);
    }

    interface IPresenter {

        void addADownload();

        void addAUpload();

        void getUndoneDownloads();

        void getUndoneUploads();
    }
}
