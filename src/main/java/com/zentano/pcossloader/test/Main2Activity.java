/*
 * Test screen for the loader: two buttons ask the presenter to add a download or an upload, two
 * lists show queued tasks, and progress and results arrive through PcOssLoaderManager callbacks.
 * Those callbacks are registered once the views are found and removed in onDestroy. At startup the
 * presenter reports unfinished tasks; each list is shown in its adapter and also sent to
 * OssLoaderService in recover mode, so the service resumes them.
 */
package com.zentano.pcossloader.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zentano.ossloaderbase.data.entity.DownloadEntity;
import com.zentano.ossloaderbase.data.entity.UploadEntity;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.R;
import com.zentano.pcossloader.callback.DownloadCallback;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcossloader.service.OssLoaderService;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.ArrayList;
import java.util.List;

public class Main2Activity extends BasePresenterActivity<TestPresenter, TestContract.IView> implements DownloadCallback, UploadCallback, TestContract.IView {

    private TextView vDownloadProgress;
    private TextView vUploadProgress;
    private RecyclerView vDownloadRecycler;
    private RecyclerView vUploadRecycler;

    private List<DownloadEntity> downloadList;
    private List<UploadEntity> uploadList;

    private TestAdapter testAdapter;

    private TestUploadAdapter uploadAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_oss_test;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vDownloadProgress = (TextView) findViewById(R.id.vDownloadProgress);
        vUploadProgress = (TextView) findViewById(R.id.vUploadProgress);

        vDownloadRecycler = (RecyclerView) findViewById(R.id.vDownloadRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        vDownloadRecycler.setLayoutManager(linearLayoutManager);

        vUploadRecycler = (RecyclerView) findViewById(R.id.vUploadRecycler);
        LinearLayoutManager uploadLayout = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        vUploadRecycler.setLayoutManager(uploadLayout);
        // Registration comes after the view lookups because the progress handlers write to those
        // views; onDestroy removes both callbacks.
        PcOssLoaderManager.getInstance().registerDownloadCallback(this);
        PcOssLoaderManager.getInstance().registerUploadCallback(this);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // CustomClickListener routes clicks to onSingleClick; the presenter builds and submits the
        // new task.
        findViewById(R.id.vDownload).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                presenter.addADownload();
            }
        });
        findViewById(R.id.vUpload).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                presenter.addAUpload();
            }
        });
    }

    @Override
    protected TestPresenter initPresenter() {
        return new TestPresenter();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Unfinished downloads and uploads come back through updateUndoneDownloadList and
        // updateUndoneUploadList, which also resubmit them.
        presenter.getUndoneDownloads();
        presenter.getUndoneUploads();
    }

    @Override
    public void updateDownloadProgress(String objectKey, long currentSize) {
        // Shows only the latest raw value from whichever key reported last; objectKey is not used
        // for display.
        vDownloadProgress.setText(currentSize + "");
    }

    @Override
    public void downloadSuccess(final String objectKey) {
        Toast.makeText(this, "objectKey = " + objectKey + "下载成功！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void downloadFailed(final String objectKey, int errorCode, String errorMsg) {
        Toast.makeText(this, "objectKey = " + objectKey + "下载失败！",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateUploadProgress(String objectKey, long progress) {
        vUploadProgress.setText(progress + "");
    }

    @Override
    public void uploadSuccess(String objectKey) {
        Toast.makeText(this, "objectKey = " + objectKey + "上传成功！",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void uploadFailed(final String objectKey, int errorCode, String errorMsg) {
        Toast.makeText(this, "objectKey = " + objectKey + "上传失败！msg = " + errorMsg,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter and the recover intent share the same list object. The cast requires the
     * presenter to pass an ArrayList, otherwise it throws ClassCastException. An empty list still
     * starts the service, which then only logs that there is nothing to run if its own queue is
     * also empty.
     */
    @Override
    public void updateUndoneDownloadList(List<DownloadEntity> undoneList) {
        downloadList = undoneList;
        testAdapter = new TestAdapter(Main2Activity.this, downloadList);
        vDownloadRecycler.setAdapter(testAdapter);
        // 恢复下载任务
        Intent intent = new Intent(Main2Activity.this, OssLoaderService.class);
        intent.putExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_DOWNLOAD);
        intent.putExtra(OssLoaderService.ARG_RECOVER, true);
        intent.putParcelableArrayListExtra(OssLoaderService.ARG_RECOVER_DOWNLOADS, (ArrayList<? extends Parcelable>) downloadList);
        startService(intent);
    }

    /**
     * Same flow as the download path, using TYPE_UPLOAD and ARG_RECOVER_UPLOADS.
     */
    @Override
    public void updateUndoneUploadList(final List<UploadEntity> undoneList) {
        uploadList = undoneList;
        // 设置适配器
        uploadAdapter = new TestUploadAdapter(Main2Activity.this, uploadList);
        vUploadRecycler.setAdapter(uploadAdapter);
        // 恢复上传任务
        Intent intent = new Intent(Main2Activity.this, OssLoaderService.class);
        intent.putExtra(OssLoaderService.ARG_TASK_TYPE, OssLoaderService.TYPE_UPLOAD);
        intent.putExtra(OssLoaderService.ARG_RECOVER, true);
        intent.putParcelableArrayListExtra(OssLoaderService.ARG_RECOVER_UPLOADS, (ArrayList<? extends Parcelable>) uploadList);
        startService(intent);
    }

    @Override
    protected TestContract.IView createView() {
        return this;
    }

    /**
     * Callbacks are removed before super.onDestroy, so the manager drops this activity before
     * teardown continues.
     */
    @Override
    protected void onDestroy() {
        PcOssLoaderManager.getInstance().unregisterDownloadCallback(this);
        PcOssLoaderManager.getInstance().unregisterUploadCallback(this);
        super.onDestroy();
    }
}
