/*
 * Test presenter that queues a randomly picked sample audio download. It also reads unfinished
 * download and upload tasks from DataService and passes each list straight to the view inherited
 * from BasePresenter.
 */
package com.zentano.pcossloader.test;

import com.zentano.ossloaderbase.data.DataService;
import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcuikit.mvp.BasePresenter;

import java.util.List;
import java.util.Random;

public class TestPresenter extends BasePresenter<TestContract.IView> implements TestContract.IPresenter {
    @Override
    public void addADownload() {
        //下载音频
        PcOssLoaderManager.getInstance().download("pengchatechsound", getFakeUrl(new Random().nextInt(3)), null, new Random().nextBoolean());
    }

    @Override
    public void addAUpload() {

    }



    @Override
    public void getUndoneDownloads() {
        List<DownloadEntity> unDoneDownloads = DataService.getInstance().getUnDoneDownloads();
        view.updateUndoneDownloadList(unDoneDownloads);
    }

    @Override
    public void getUndoneUploads() {
        List<UploadEntity> unDoneUploads = DataService.getInstance().getUnDoneUploads();
        view.updateUndoneUploadList(unDoneUploads);
    }

    private String getFakeUrl(int id) {
        String url = null;
        // Any id other than 0 or 1 maps to the default name, including 2 and negative values.
        switch (id) {
            case 0:
                url = "15623184691783uJXwcp2T8uKsW9Bli.wav";
                break;
            case 1:
                url = "1562242098415CMr3OG2T3ub1jgBxrC.wav";
                break;
            default:
                url = "1563088080362U5oiOqDZIJUG5haC48.wav";
                break;
        }
        return url;
    }
}
