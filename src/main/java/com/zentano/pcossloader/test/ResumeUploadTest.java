/*
 * Test screen for resuming one upload. At start the presenter shows the remote name of the stored
 * upload for a fixed key, and the button submits an upload of that same key from a fixed local
 * path through PcOssLoaderManager. Progress and results come back through the UploadCallback
 * methods while the callback is registered.
 */
package com.zentano.pcossloader.test;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.R;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

public class ResumeUploadTest extends BasePresenterActivity<ResumeUploadPresenter, ResumeUploadContract.IView> implements UploadCallback,
        ResumeUploadContract.IView {

    private TextView vProgress;
    private TextView vObjectKey;
    private Button vUpload;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_resume_upload_test;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vProgress = (TextView) findViewById(R.id.vProgress);
        vObjectKey = (TextView) findViewById(R.id.vObjectKey);
        vUpload = (Button) findViewById(R.id.vUpload);
        // Registered after the views are found, since progress updates write to vProgress;
        // register(false) in onDestroy undoes it.
        register(true);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vUpload.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                    // Bucket, object key and local path are fixed; the same key is read back by
                    // ResumeUploadPresenter.
                    PcOssLoaderManager.getInstance().upload("sample-sound-bucket", "goodbyejieke.flac", "/storage/emulated/0/record/goodbyejieke.flac", true, true);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        presenter.getResumeUploads();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        register(false);
    }

    /**
     * true registers this activity as an upload callback and false removes it, both on the manager
     * singleton.
     */
    private void register(boolean register) {
        if (register) {
            PcOssLoaderManager.getInstance().registerUploadCallback(this);
        } else {
            PcOssLoaderManager.getInstance().unregisterUploadCallback(this);
        }
    }

    @Override
    protected ResumeUploadPresenter initPresenter() {
        return new ResumeUploadPresenter();
    }

    @Override
    public void updateUpload(UploadEntity uploadEntity) {
        if (uploadEntity != null) {
            vObjectKey.setText("objectKey:" + uploadEntity.getRemoteName());
        } else {
            // With no stored upload for the key, the label keeps its layout text.
            Logger.i(TAG + "::upload is null");
        }
    }

    @Override
    protected ResumeUploadContract.IView createView() {
        return this;
    }

    @Override
    public void updateUploadProgress(String objectKey, long progress) {
        // Shows the raw progress value from the latest update, whichever key sent it.
        vProgress.setText("进度：" + progress);
    }

    @Override
    public void uploadSuccess(String objectKey) {
        ToastUtils.toastNormal(objectKey + "\n上传成功！");
    }

    @Override
    public void uploadFailed(String objectKey, int code, String message) {
        ToastUtils.toastNormal(objectKey + "\n上传失败！");
    }
}
