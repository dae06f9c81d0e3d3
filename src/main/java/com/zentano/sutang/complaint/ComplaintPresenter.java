/*
 * Turns a complaint into three asynchronous stages: Luban compresses the chosen photos into the
 * temp photo folder, the inherited uploadFile sends the compressed files, and onAllUploadSuccess
 * submits the complaint through IReportInterface with the upload results and the description read
 * back from the view. mCompressList is shared across the stages: it first collects compressed file
 * paths, then is emptied and refilled with the upload results that doComplaint sends. A failing
 * stage ends in view.onReportFailed, and temporary copies are removed after upload and on detach.
 */
package com.zentano.sutang.complaint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.util.Constants;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.report.IReportInterface;
import com.zentano.sutang.base.report.ReportInterfaceImpl;
import com.zentano.sutang.complaint.ComplaintContract.IComplaintPresenter;
import com.zentano.sutang.complaint.ComplaintContract.IComplaintView;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaPresenter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 投诉
 */

public class ComplaintPresenter extends BaseSetupMediaPresenter<IComplaintView>
        implements IComplaintPresenter {
    /**
     * Set by ComplaintActivity from its launching intent before any complaint; stays 0 when the
     * extra is absent.
     */
    public long mUserId;

    private IReportInterface mReportInterface;
    /**
     * Counts files the compressor has returned so far; the upload starts only when it equals the
     * number of input paths.
     */
    private int mCompressCount = 0;
    private List<String> mCompressList = new ArrayList<>();

    public ComplaintPresenter() {
        mReportInterface = new ReportInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void complaint(Context context, String text, List<String> pathList) {
        compress(context, pathList);
    }

    private void doComplaint(long userId, String text) {
        mReportInterface.complaint(userId, 0, text, mCompressList)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A null result counts as neither success nor failure, so the screen is
                        // left as it is.
                        if (view == null || aBoolean == null) {
                            return;
                        }
                        view.onReportSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure reaches the view only after the base observer has run its own
                        // error handling.
                        super.onError(e);
                        if (view != null) {
                            view.onReportFailed();
                        }
                    }
                });
    }

    private void compress(Context context, final List<String> pathList) {
        // A null or empty list fails at once, so the caller gets an answer without Luban ever
        // being started.
        if (pathList == null || pathList.size() == 0) {
            if (view != null) {
                view.onReportFailed();
            }
            return;
        }
        // Reset per submission so a retry does not mix in paths or counts from an earlier attempt.
        mCompressList.clear();
        mCompressCount = 0;

        //确保临时图片目录存在
        try {
            // A failure here is only printed; compression still starts and may then fail through
            // onError.
            FileUtils.forceMkdir(new File(Constants.TMP_PHOTO_PATH));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Luban.with(context)
                .load(pathList)
                .ignoreBy(100)
                .setTargetDir(Constants.TMP_PHOTO_PATH)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Returning false skips compression: empty paths and GIFs, matched
                        // case-insensitively, so "A.GIF" is skipped as well.
                        return !TextUtils.isEmpty(path) && !path.toLowerCase()
                                .endsWith(".gif");
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        if (view != null) {
                            view.showDialog();
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        // A null file is neither counted nor listed.
                        if (file == null) {
                            return;
                        }
                        mCompressCount++;
                        mCompressList.add(file.getAbsolutePath());
                        // Example: with three paths, the third onSuccess raises the count to 3 and
                        // starts uploading all three returned paths.
                        if (mCompressCount == pathList.size()) {
                            uploadFile(mCompressList);//开始上传
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.i(e.getMessage());
                        if (view != null) {
                            view.onReportFailed();
                        }
                    }
                }).launch();
    }

    @Override
    protected void onAllUploadSuccess(@NonNull List<String> list) {
        // Temp copies are deleted before the view check so they go even when the screen is gone;
        // this also clears mCompressList, which is why the upload results are added only
        // afterwards.
        deleteCompressFiles();
        if (view == null) {
            return;
        }
        mCompressList.addAll(list);
        // The description is read now, after the uploads, not when complaint was called.
        doComplaint(mUserId, view.getDesc());
    }

    @Override
    protected void onUploadFailed(@NonNull List<String> list) {
        super.onUploadFailed(list);
        if (view != null) {
            view.onReportFailed();
        }
    }

    private void deleteCompressFiles() {
        if (mCompressList == null || mCompressList.size() == 0) {
            return;
        }
        // Only compressed copies in the temp folder are deleted. For a GIF or a small picture the
        // compressor hands back the user's own file, which stays.
        for (String path : mCompressList) {
            // The prefix test keeps deletion inside the temp photo folder.
            if (path.startsWith(Constants.TMP_PHOTO_PATH)) {
                FileUtils.delete(path);
            }
        }
        // Clearing here empties the list that onAllUploadSuccess then refills with upload results.
        mCompressList.clear();
    }

    @Override
    public void onDetachView() {
        // Removes temp copies left by an unfinished submission before the base detaches the view.
        deleteCompressFiles();
        super.onDetachView();
    }
}
