/*
 * Uploads a chosen profile video and saves it to the user record. uploadVideo first installs a
 * listener on UploadVideo, then either transcodes a video whose shorter side is at least 720
 * pixels into a temp file or sends the original path; a transcode failure or exception falls back
 * to the original file. When UploadVideo reports the video, gif and cover keys, updateVideo sends
 * them through PcUserInterfaceImp and reports the result to the view. Attaching and detaching the
 * view turns UploadVideo's observer registration on and off.
 */
package com.zentano.sutang.editdata.video;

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
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModifyVideoPresenter extends BasePresenter<ModifyVideoContract.IModifyVideoView> implements ModifyVideoContract.IModifyVideoPresenter {
    private static final int LONGER_LENGTH = 1280;
    /**
     * checkCompressable transcodes a video only when its shorter side reaches this size.
     */
    private static final int SHORTER_LENGTH = 720;

    private Context context;
    private PcUserInterfaceImp userInterfaceImp;
    /**
     * One uploader serves every call; each uploadVideo replaces its listener, so callbacks refer
     * to the latest video and temp file.
     */
    private UploadVideo mUploadVideo;

    public ModifyVideoPresenter(Context context) {
        this.context = context;
        userInterfaceImp = new PcUserInterfaceImp();
        schedulerProvider = new SchedulerProvider();
        mUploadVideo = new UploadVideo(context);
    }

    @Override
    public void uploadVideo(@NonNull final VideoEntity videoEntity) {
        // 压缩文件
        final File compressFile = FileUtils.getCompressFile(Constants.TMP_PATH);
        // Without a temp file the method returns before any upload or view callback.
        if (compressFile == null) {
            return;
        }
        // The listener is set before either path starts, since compression and direct upload both
        // report through it.
        mUploadVideo.setUploadVideoListener(new UploadVideo.UploadVideoListener() {
            @Override
            public void onAllUploadSuccess(String videoKey, String gifKey, String coverKey, int realWidth, int realHeight) {
                List<UserVideoEntity> userVideos = new ArrayList<>();
                UserVideoEntity entity = new UserVideoEntity();
                entity.video = videoKey;
                entity.gif = gifKey;
                entity.cover = coverKey;
                // Duration always comes from the picked entity; a positive measured size wins over
                // the entity's, e.g. realWidth 0 falls back to getWidth().
                entity.duration = videoEntity.getDuration();
                entity.width = realWidth > 0 ? realWidth : videoEntity.getWidth();
                entity.height = realHeight > 0 ? realHeight : videoEntity.getHeight();
                userVideos.add(entity);
                updateVideo(userVideos);
                // The temp file is deleted on success and on failure alike, including when the
                // original path was sent and the temp file was never written.
                FileUtils.delete(compressFile.getAbsolutePath());
            }

            @Override
            public void onUploadFailed() {
                FileUtils.delete(compressFile.getAbsolutePath());
                if (null != view) {
                    view.dismissDialog();
                    view.onServerError();
                }
            }
        });
        if (checkCompressable(videoEntity)) {
            compress(videoEntity, compressFile);
        } else {
            // 直接上传视频
            mUploadVideo.uploadVideo(videoEntity, videoEntity.getPath());
        }
    }

    /**
     * 检查能否压缩
     */
    private boolean checkCompressable(@NonNull VideoEntity videoEntity) {
        // A missing size skips compression; e.g. 1920x1080 has shorter side 1080 ≥ 720 and is
        // compressed, while 640x480 has 480 and is sent as is.
        int width = videoEntity.getWidth();
        int height = videoEntity.getHeight();
        if (width == 0 || height == 0) {
            return false;
        }
        int shorter = width < height ? width : height;
        if (shorter < SHORTER_LENGTH) {
            return false;
        }
        return true;
    }

    private void compress(@NonNull final VideoEntity videoEntity, File compressFile) {
        Logger.i("ModifyVideoPresenter uploadVideo start compress " + videoEntity.getPath());
        try {
            Logger.i("ModifyVideoPresenter uploadVideo start compress " + videoEntity.getPath());
            final File outputVideoFile = compressFile;
            VideoCompressor.with().asyncTranscodeVideo(videoEntity.getPath(), outputVideoFile.getAbsolutePath(), new CustomMediaFormatStrategy(), new VideoCompressor.Listener() {
                @Override
                public void onTranscodeProgress(double progress) {
                }

                @Override
                public void onTranscodeCompleted() {
                    // The output path is the temp file chosen in uploadVideo, so it names the
                    // transcoded file.
                    String filePath = outputVideoFile.getAbsolutePath();
                    Logger.i("ModifyVideoPresenter uploadVideo end compress " + filePath);
                    if (TextUtils.isEmpty(filePath)) {
                        mUploadVideo.uploadVideo(videoEntity, videoEntity.getPath());
                    } else {
                        mUploadVideo.uploadVideo(videoEntity, filePath);
                    }
                }

                @Override
                public void onTranscodeCanceled() {
                    // Cancelling uploads nothing; it removes the temp file and dismisses the progress dialog.
                    Logger.i("ModifyVideoPresenter uploadVideo onTranscodeCanceled = ");
                    FileUtils.delete(outputVideoFile.getAbsolutePath());
                    if (null != view) {
                        view.dismissDialog();
                    }
                }

                @Override
                public void onTranscodeFailed(Exception exception) {
                    Logger.i("ModifyVideoPresenter uploadVideo onTranscodeFailed = " + exception.toString());
                    // A failed transcode still uploads, using the untouched original file.
                    mUploadVideo.uploadVideo(videoEntity, videoEntity.getPath());
                }
            });
        } catch (Exception e) {
            Logger.i("ModifyVideoPresenter uploadVideo exception = " + e.toString());
            // Any exception thrown while starting the transcode falls back to the original file as
            // well.
            mUploadVideo.uploadVideo(videoEntity, videoEntity.getPath());
        }
    }

    private File getCompressFile() {
        try {
            File dir = new File(Constants.TMP_PATH);
            FileUtils.forceMkdir(dir);
            return File.createTempFile("compress", ".mp4", dir);
        } catch (Exception e) {
            return null;
        }
    }

    private void updateVideo(List<UserVideoEntity> userVideos) {
        // The save runs off the main thread, delivers on the main thread, and is tied to the
        // view's lifecycle.
        userInterfaceImp.setVideo(userVideos)
                .compose(RxSchedulersHelper.<UserEntity>io2main())
                .compose(RxLifeCycleHelper.<UserEntity>bindLifecycle(view))
                .subscribe(new BaseObserver<UserEntity>(view) {
                    @Override
                    public void onNext(UserEntity userEntity) {
                        // The returned entity replaces the cached user so initData later shows the
                        // new cover; a null entity keeps the old one but still counts as success.
                        if (view != null) {
                            if (userEntity != null) {
                                PcUserManager.getInstance().setCurrentUser(userEntity);
                            }
                            view.onUpdateSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        if (view == null) {
                            return;
                        }
                        if (t instanceof BaseError) {
                            // Code -1 leads to the network failure dialog; any other error,
                            // BaseError or not, goes to onServerError.
                            if (-1 == ((BaseError) t).code) {
                                view.errorNetwork();
                            } else {
                                view.onServerError();
                            }
                        } else {
                            view.onServerError();
                        }
                    }
                });
    }

    @Override
    public void onAttachView(ModifyVideoContract.IModifyVideoView iView) {
        super.onAttachView(iView);
        // Observer registration follows the view: on here, off again in onDetachView.
        mUploadVideo.registerObserver(true);
    }

    @Override
    public void onDetachView() {
        super.onDetachView();
        mUploadVideo.registerObserver(false);
    }
}
