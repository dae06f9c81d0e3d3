/*
 * Uploads picked videos for a skill audit and reports each result to the attached view, and
 * separately sends a finished video list to the user service. Before upload, any video whose
 * shorter side is at least 720 pixels is transcoded into a temp file; if transcoding fails or
 * throws, the original file is uploaded. uploadVideos gives each item its own UploadVideo and
 * listener. uploadVideo reuses mUploadVideo, whose observer follows view attach and detach. On
 * success, single-video mode stores the result in SkillAuditDataHelper, the compressed copy is
 * deleted, and the view gets onSaveToLocalSuccess and then onSaveResult.
 */
package com.zentano.sutang.skillaudit.media.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.guoxiaoxing.phoenix.compress.video.VideoCompressor;
import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pccommon.utils.RxSchedulersHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.util.Constants;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcuser.PcUserInterfaceImp;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.editdata.video.CustomMediaFormatStrategy;
import com.zentano.sutang.editdata.video.UploadVideo;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.editdata.EditVerifyDataActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetupVideoPresenter extends BasePresenter<SetupVideoContarct.ISetupVideoView>
        implements SetupVideoContarct.ISetupVideoPresenter {
    private Context context;
    /**
     * Shared uploader for uploadVideo, created by the constructor only when supportMulityVideo is
     * false and null otherwise.
     */
    private UploadVideo mUploadVideo;
    private PcUserInterfaceImp userInterfaceImp = new PcUserInterfaceImp();
    /**
     * Minimum length in pixels of a video's shorter side for it to be compressed before upload.
     */
    private static final int SHORTER_LENGTH = 720;

    public SetupVideoPresenter(Context context) {
        this.context = context;
        schedulerProvider = new SchedulerProvider();
        // The mode flag is read once here, so the single uploader exists or not for this
        // presenter's whole life.
        if(!EditVerifyDataActivity.supportMulityVideo)  {
            mUploadVideo = new UploadVideo(context);
        }
    }

    /**
     * Starts all uploads at once without waiting for any to finish, so per-item callbacks can
     * arrive in any order. Null items are skipped without a callback.
     */
    public void uploadVideos(List<VideoEntity> videoEntities) {
        if (videoEntities == null || videoEntities.isEmpty()){
            return;
        }
        // Each item in this batch derives its own compression target from this temp file. If it
        // cannot be obtained, the whole batch is dropped with no callback.
        File compressFile = FileUtils.getCompressFile(Constants.TMP_PATH);
        if (compressFile == null) {
            return;
        }
        int index = 0;
        for (final VideoEntity item:videoEntities) {
            if (item == null) {
                continue;
            }
            // The first item takes the temp file itself, the others a name derived from it.
            final File itemCompressFile = index == 0 ? compressFile
                    : new File(compressFile.getParentFile(), index + "_" + compressFile.getName());
            // The index advances only for non-null items: for [a, null, b], a gets the temp file
            // x.mp4 and b gets 1_x.mp4 in the same directory.
            index++;
            final UploadVideo uploadVideo = new UploadVideo(context);
            // Each per-item uploader registers its own observer here and unregisters it in the
            // success or failure callback once the result is handled.
            uploadVideo.registerObserver(true);
            uploadVideo.setUploadVideoListener(new UploadVideo.UploadVideoListener() {
                @Override
                public void onAllUploadSuccess(String videoPath,String gifPath,String videoCoverPath, int width, int height) {
                    // Drops a success whose uploader entity is missing or has a different path
                    // from this item, so a result is never reported against the wrong item.
                    if (uploadVideo.videoEntity == null || !TextUtils.equals(item.getPath(), uploadVideo.videoEntity.getPath())) {
                        Logger.i("SetupVideoPresenter onAllUploadSuccess return becuase not equal");
                        return;
                    }
                    UserVideoEntity userVideoEntity = new UserVideoEntity();
                    userVideoEntity.video = videoPath;
                    userVideoEntity.gif = gifPath;
                    userVideoEntity.cover = videoCoverPath;
                    userVideoEntity.duration = item.getDuration();
                    // A reported size of zero or less falls back to the picked item's size: width
                    // 0 with an item width of 1080 stores 1080.
                    userVideoEntity.width = (width <= 0 ? item.getWidth() : width);
                    userVideoEntity.height = (height <= 0 ? item.getHeight() : height);
                    if(!EditVerifyDataActivity.supportMulityVideo) {
                        List<UserVideoEntity> userVideoEntityList = new ArrayList<>();
                        userVideoEntityList.add(userVideoEntity);
                        // In single-video mode the stored list is replaced by a one-element list
                        // holding just this video.
                        SkillAuditDataHelper.setVideo(userVideoEntityList);
                    }
                    if (view != null) {
                        List<String> videoList = new ArrayList<>(1);
                        videoList.add(videoPath);
                        view.onSaveToLocalSuccess(videoList);
                    }
                    // The compressed copy is deleted only on success; the failure path leaves it
                    // on disk.
                    FileUtils.delete(itemCompressFile.getAbsolutePath());
                    if (view != null) {
                        view.onSaveResult(true, item, userVideoEntity);
                    }
                    uploadVideo.registerObserver(false);
                }

                @Override
                public void onUploadFailed() {
                    if (view != null) {
                        view.onSaveResult(false, item, null);
                    }
                    uploadVideo.registerObserver(false);
                }
            });

            if (checkCompressable(item)) {
                compress(uploadVideo, item, itemCompressFile);
            } else {
                uploadVideo.uploadVideo(item,item.getPath());
            }

        }
    }

    @Override
    public void uploadVideo(@NonNull final VideoEntity videoEntity) {
        // Unlike the batch path, the whole temp file is the compression target and the success
        // callback does no path check.
        File compressFile = FileUtils.getCompressFile(Constants.TMP_PATH);
        if (compressFile == null) {
            return;
        }

        // This relies on mUploadVideo having been created, which happens only in single-video
        // mode. The listener is set on the shared uploader each call, so its callbacks report this
        // call's videoEntity.
        mUploadVideo.setUploadVideoListener(new UploadVideo.UploadVideoListener() {
            @Override
            public void onAllUploadSuccess(String videoPath, String gifPath, String videoCoverPath, int width, int height) {
                UserVideoEntity userVideoEntity = new UserVideoEntity();
                userVideoEntity.video = videoPath;
                userVideoEntity.gif = gifPath;
                userVideoEntity.cover = videoCoverPath;
                userVideoEntity.duration = videoEntity.getDuration();
                userVideoEntity.width = (width <= 0 ? videoEntity.getWidth() : width);
                userVideoEntity.height = (height <= 0 ? videoEntity.getHeight() : height);
                if(!EditVerifyDataActivity.supportMulityVideo) {
                    List<UserVideoEntity> userVideoEntityList = new ArrayList<>();
                    userVideoEntityList.add(userVideoEntity);
                    SkillAuditDataHelper.setVideo(userVideoEntityList);
                }

                if (view != null) {
                    List<String> videoList = new ArrayList<>(1);
                    videoList.add(videoPath);
                    view.onSaveToLocalSuccess(videoList);
                }
                FileUtils.delete(compressFile.getAbsolutePath());
                if (view != null) {
                    view.onSaveResult(true, videoEntity, userVideoEntity);
                }
            }

            @Override
            public void onUploadFailed() {
                if (view != null) {
                    view.onSaveResult(false, videoEntity, null);
                }
            }
        });

        // Same choice as the batch path: compress large videos first, otherwise upload the
        // original path directly.
        if (checkCompressable(videoEntity)) {
            compress(mUploadVideo, videoEntity, compressFile);
        } else {
            mUploadVideo.uploadVideo(videoEntity,videoEntity.getPath());
        }
    }

    /**
     * Example: 1280x720 has shorter side 720, which is at least 720, so it returns true; 640x480
     * gives false. A width or height of 0 means the size is unknown, so the video is uploaded
     * uncompressed.
     */
    private boolean checkCompressable(@NonNull VideoEntity videoEntity) {
        int width = videoEntity.getWidth();
        int height = videoEntity.getHeight();
        if (width == 0 || height == 0) {
            return false;
        }
        int shorterSide = width < height ? width : height;
        return shorterSide >= SHORTER_LENGTH;
    }

    /**
     * Transcodes videoEntity into compressFile with CustomMediaFormatStrategy, then hands the
     * result to the given uploader. Every failure path except cancel falls back to uploading the
     * original file.
     */
    private void compress(final UploadVideo uploadVideo,
                          @NonNull final VideoEntity videoEntity, final File compressFile) {

        Logger.i("ModifyVideoPresenter uploadVideo start compress " + videoEntity.getPath());

        try {
            VideoCompressor.with().asyncTranscodeVideo(
                    videoEntity.getPath(),
                    compressFile.getAbsolutePath(),
                    new CustomMediaFormatStrategy(),
                    new VideoCompressor.Listener() {
                        @Override
                        public void onTranscodeProgress(double progress) {

                        }

                        @Override
                        public void onTranscodeCompleted() {
                            // The output path is always compressFile's absolute path, not a value
                            // reported by the compressor.
                            String outPath = compressFile.getAbsolutePath();
                            Logger.i("ModifyVideoPresenter uploadVideo end compress " + outPath);

                            // An empty output path falls back to uploading the original file.
                            if (TextUtils.isEmpty(outPath)) {
                                uploadVideo.uploadVideo(videoEntity,videoEntity.getPath());
                            } else {
                                uploadVideo.uploadVideo(videoEntity,outPath);
                            }
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            Logger.i("ModifyVideoPresenter uploadVideo onTranscodeCanceled = ");
                            if (view != null) {
                                view.dismissDialog();
                            }
                        }

                        @Override
                        public void onTranscodeFailed(Exception exception) {
                            Logger.i("ModifyVideoPresenter uploadVideo onTranscodeFailed = "
                                    + exception.toString());
                            uploadVideo.uploadVideo(videoEntity,videoEntity.getPath());
                        }
                    });
        } catch (Exception e) {
            Logger.i("ModifyVideoPresenter uploadVideo exception = " + e.toString());
            uploadVideo.uploadVideo(videoEntity,videoEntity.getPath());
        }
    }

    /**
     * Sends the finished video list to the user service, using the io2main scheduler transform and
     * binding the subscription to the view's lifecycle. A returned user replaces the current user
     * before onUploadCallback(true). Errors go through BaseObserver first and then report false,
     * provided a view is still attached.
     */
    public void updateVideo(List<UserVideoEntity> userVideoEntities) {
        userInterfaceImp.setVideo(userVideoEntities)
                .compose(RxSchedulersHelper.<UserEntity>io2main())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity userEntity) {
                        if (SetupVideoPresenter.this.view != null) {
                            if (userEntity != null) {
                                PcUserManager.getInstance().setCurrentUser(userEntity);
                            }
                            SetupVideoPresenter.this.view.onUploadCallback(true);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        if (SetupVideoPresenter.this.view == null) {
                            return;
                        }
                        SetupVideoPresenter.this.view.onUploadCallback(false);
                    }
                });
    }

    @Override
    public void onAttachView(SetupVideoContarct.ISetupVideoView view) {
        // The shared uploader's observer is active only while a view is attached, so upload
        // results are not handled after detach.
        super.onAttachView(view);
        if (mUploadVideo != null) {
            mUploadVideo.registerObserver(true);
        }
    }

    @Override
    public void onDetachView() {
        super.onDetachView();
        if (mUploadVideo != null) {
            mUploadVideo.registerObserver(false);
        }
    }
}
