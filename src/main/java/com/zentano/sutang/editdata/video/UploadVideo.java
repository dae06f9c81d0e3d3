/*
 * Uploads a video to an OSS bucket, then a cover JPEG and an animated GIF made from it, and
 * reports all three URLs to an UploadVideoListener. uploadVideo gives each upload a fresh localKey
 * prefix, and mUploadCallback ignores any result whose remote name lacks that prefix. A successful
 * video upload starts uploadGif on a worker thread, which uploads the first frame as the cover and
 * then encodes and uploads the GIF. Those two results can arrive in either order, and whichever
 * lands second triggers onAllUploaded. downloadFrames and encodeGIF offer a second route that
 * builds the cover and GIF from server-side snapshots.
 */
package com.zentano.sutang.editdata.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.gif.BitmapRetriever;
import com.zentano.pcuikit.gif.GIFEncoder;
import com.zentano.pcuikit.imageloader.DownloadCallBack;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.Constants;
import com.zentano.pcuikit.util.FileUtils;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.sutang.util.SutangVideoUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @description : 上传视频，以及视频的封面和gif
 */
public class UploadVideo {
    //aliyun bucket parameters
    private String mAliyunBucketName = "sutang";
    private String mAliyunEndpoint = com.zentano.sutang.util.Constants.ALIYUN_ENDPOINT;

    private List<String> mFrames = new ArrayList<>();
    //取几张图片
    private int mFps = 10;

    private static final int US_OF_S = 160;

    private String coverPath = null;

    private String gifPath = null;



    public VideoEntity videoEntity;

    public String mVideoRemoteName;
    public String mVideoUrl;
    /**
     * mCoverUrl and mGifUrl are reset to empty for each upload, so an empty value means that part
     * has not succeeded yet; this is how the callback tells which one finished last.
     */
    private String mCoverUrl;
    private String mGifUrl;

    /**
     * Only onGetSize sets these, during snapshot downloads; otherwise both are still 0 when they
     * are handed to the listener.
     */
    private int mWidth;
    private int mHeight;


    /**
     * Prefix shared by every remote name of the current upload; each uploadVideo call replaces it,
     * so results for an earlier upload stop matching.
     */
    public String localKey;

    private UploadVideoListener mUploadVideoListener;

    private String mGifPath;

    private WeakReference<Context> reference;

    /**
     * It is registered with the process-wide PcOssLoaderManager and so sees results for every
     * upload; the localKey prefix test picks out this object's own.
     */
    private UploadCallback mUploadCallback = new UploadCallback() {
        @Override
        public void updateUploadProgress(String remoteName, long percent) {

        }

        @Override
        public void uploadSuccess(String remoteName) {
            Logger.i("UploadVideo  uploadSuccess " + remoteName + "  mVideoRemoteName  " + mVideoRemoteName);
            String url = UploadVideo.this.getUrlFromRemoteName(remoteName);
            String extName = SutangVideoUtils.getExtensionName(url);
            if (SutangVideoUtils.EXTENSION_MP4.equals(extName)) {
                if (!TextUtils.isEmpty(localKey) && remoteName.startsWith(localKey)) {
                    // Only a video whose extension equals EXTENSION_MP4 stores its URL and starts
                    // the cover and GIF step; a video with any other extension never starts it.
                    mVideoUrl = url;
                    //上传完视频,开始上传gif
                    uploadGif();
                }
            } else if (SutangVideoUtils.EXTENSION_GIF.equals(extName)) {
                if (!TextUtils.isEmpty(localKey) && remoteName.startsWith(localKey)) {
                    mGifUrl = url;
                    //如果已经获取到图片URL,则通知调用者
                    if (!TextUtils.isEmpty(mCoverUrl) && mUploadVideoListener != null) {
                        onAllUploaded();
                    }
                }

            } else if (SutangVideoUtils.EXTENSION_JPG.equals(extName)) {
                if (!TextUtils.isEmpty(localKey) && remoteName.startsWith(localKey)) {
                    mCoverUrl = url;
                    //如果已经获取到GIF URL,则通知调用者
                    if (!TextUtils.isEmpty(mGifUrl) && mUploadVideoListener != null) {
                        onAllUploaded();
                    }
                }
            }
        }

        @Override
        public void uploadFailed(String remoteName, int errorCode, String errorCodeRequestId) {
            Logger.i("UploadVideo  uploadFailed " + remoteName);
            // A failure of the video, cover or GIF upload carrying this localKey reports
            // onUploadFailed; remoteName is null-checked before startsWith.
            if (mUploadVideoListener != null && !TextUtils.isEmpty(localKey) && remoteName != null
                    && remoteName.startsWith(localKey)) {
                mUploadVideoListener.onUploadFailed();
            }
        }
    };

    private DownloadCallBack mDownloadCallBack = new DownloadCallBack() {

        @Override
        public void onGetSize(int width, int height) {
            if (mFrames.size() == 1 && width > 0 && height > 0) {
                mWidth = width;
                mHeight = height;
            }
        }

        @Override
        public void onDownloadSuccess(File result) {
            // Paths are appended in the order downloads finish, and the first one is uploaded as
            // the cover. With downloadFrames' ten requests and mFps of 10, the tenth completion
            // compresses each frame with a 500 by 500 target and encodes the GIF.
            mFrames.add(result.getAbsolutePath());
            //第一张图片下载完成，上传封面
            if (mFrames.size() == 1) {
                uploadFile(SutangVideoUtils.getCoverUrl(mVideoRemoteName), mFrames.get(0));
            }
            if (mFrames.size() == mFps) {
                List<Bitmap> bitmaps = new ArrayList<>();
                for (String path : mFrames) {
                    bitmaps.add(BitmapUtils.getCompressedBitmap(path, 500, 500));
                }
                encodeGIF(bitmaps);
            }

        }
    };


    public UploadVideo(Context context) {
        reference = new WeakReference<>(context);
    }

    private void uploadFile(String remoteName, String localPath) {
        PcOssLoaderManager.getInstance().upload(mAliyunBucketName, remoteName, localPath, false, false);
    }

    /**
     * registerObserver(true) must already be in effect or no result is seen. Clearing the cover
     * and GIF URLs makes a reused instance wait for both again.
     */
    public void uploadVideo(final VideoEntity video, final String localPath) {
        //保存视频实体，后面提取缩略图的时候用到
        videoEntity = video;
        mGifUrl = "";
        mCoverUrl = "";

        // 文件上传
        mVideoRemoteName = createRemoteName(localPath);

        //上传视频
        PcOssLoaderManager.getInstance().upload(mAliyunBucketName, mVideoRemoteName, localPath, false, false);
    }

    private String createRemoteName(String localPath) {
        String extName = FileUtils.getExtensionName(localPath);
        // localKey is the current epoch milliseconds followed by 18 random characters, so
        // /sdcard/a.mp4 yields the remote name <millis><18 chars>.mp4.
        localKey = System.currentTimeMillis() + KitUtil.getRandomString(18, false);
        return localKey + "." + extName;
    }

    private void onAllUploaded() {
        Logger.i("UploadVideo onAllUploaded ");
        //删除本地封面，gif图片文件
        FileUtils.delete(coverPath);
        FileUtils.delete(gifPath);
        mUploadVideoListener.onAllUploadSuccess(mVideoUrl, mGifUrl, mCoverUrl, mWidth, mHeight);
    }

    public interface UploadVideoListener {
         void onAllUploadSuccess(String videoUrl, String gifUrl, String coverUrl, int width, int height);
         void onUploadFailed();
    }

    public void downloadFrames() {
        // i takes the values 0, 32, ..., 288, which makes ten snapshot requests (one per mFps
        // slot) for a JPG frame at offset t_i; mVideoUrl must already hold the uploaded video's
        // URL.
        for (int i = 0; i < 320; i += 32) {
            //额外参数：截取视频帧，并转换为jpg格式
            String snapshot = "?x-oss-process=video/snapshot,t_" + i + ",f_jpg,ar_auto";
            //下载截图，完成后存入mFrames集合
            ImageLoader.getInstance().load(mVideoUrl + snapshot).downloadOnly(reference.get(), mDownloadCallBack);
        }
    }


    private void updateThumbnail() {
        //下载第一帧截图
        ImageLoader.getInstance().load(mVideoUrl + "?x-oss-process=video/snapshot,t_0,f_jpg,ar_auto").downloadOnly(reference.get(),mDownloadCallBack);
        //以gif的文件名上传视频文件
        uploadFile(SutangVideoUtils.getGifUrl(mVideoRemoteName), videoEntity.getPath());
    }

    /**
     * 从视频获取缩略图 并拼成gif图之后 上传
     */

    private void uploadGif() {
        // Without the thread service nothing more runs: no cover, no GIF and no listener call.
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (threadService == null) {
            return;
        }
        // onExecute runs off the calling thread; onFinish receives the returned GIF path and
        // uploads it.
        threadService.execute(new ThreadTask<String>() {
            @Override
            public void onFinish(ThreadResult<String> result) {
                uploadFile(SutangVideoUtils.getGifUrl(mVideoRemoteName), result.getResult());
            }

            @Override
            public void beforeExecute() {

            }

            @Override
            public ThreadResult<String> onExecute() {
                // Frames come from the local file, sized and rotated according to the VideoEntity;
                // at least one frame is needed because get(0) follows.
                BitmapRetriever retriever = new BitmapRetriever();
                retriever.setDuration(0, 1);
                retriever.setSize(videoEntity.getWidth(), videoEntity.getHeight());
                retriever.setAngle(videoEntity.getRotationHint());
                List<Bitmap> frameBitmaps = retriever.generateBitmaps(videoEntity.getPath());


                // 第一帧生成 JPG 图片
                Bitmap coverBitmap = frameBitmaps.get(0);
                // The cover is uploaded from the worker before GIF encoding starts, so its result
                // can arrive before or after the GIF's.
                coverPath = Constants.TMP_PATH + "/" + System.currentTimeMillis() + SutangVideoUtils.EXTENSION_JPG;
                BitmapUtils.saveBitmapIntoFile(coverBitmap, new File(coverPath), Bitmap.CompressFormat.JPEG);
                // 上传到oss
                uploadFile(SutangVideoUtils.getCoverUrl(mVideoRemoteName), coverPath);

                // 生成 GIF
                gifPath = Constants.TMP_PATH + "/" + SutangVideoUtils.getGifUrl(mVideoRemoteName);
                new File(gifPath);
                GIFEncoder gifEncoder = new GIFEncoder();
                gifEncoder.init(coverBitmap);
                gifEncoder.start(gifPath);
                for (int i = 1; i < frameBitmaps.size(); i++) {
                    Bitmap bitmap = frameBitmaps.get(i);
                    gifEncoder.addFrame(bitmap);
                }
                gifEncoder.finish();
                return new ThreadResult<String>(0, null, gifPath);
            }
        });
    }

    /**
     * gif制作
     */
    private void encodeGIF(final List<Bitmap> pictures) {
        // A null or empty list reports failure on the main thread and writes no file.
        if (pictures == null || pictures.size() == 0) {
            //回到主线程通知调用者失败
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    if (mUploadVideoListener != null) {
                        mUploadVideoListener.onUploadFailed();
                    }
                }
            });
            return;
        }
        String gifFileName = "result_" + System.currentTimeMillis() + SutangVideoUtils.EXTENSION_GIF;
        mGifPath = Constants.TMP_PATH + File.separator + gifFileName;

        long startTime = System.currentTimeMillis();
        Bitmap wanted = pictures.get(0);
        int width = wanted.getWidth();
        int height = wanted.getHeight();
        GifEncodeException exception = null;
        BurstLinker linker = new BurstLinker();

        try {
            // The loop count is 0 and BurstLinker.CPU_COUNT threads are used; release in finally
            // frees the encoder whether connect succeeds or throws.
            linker.init(width, height, mGifPath, 0, BurstLinker.CPU_COUNT);
            // enable the inner debug log
            linker.debugLog(true);
            int count = pictures.size();
            int delay = 4;
            linker.connect(pictures, delay, 0, 0, 0, 100);
        } catch (GifEncodeException e) {
            exception = e;
            Logger.e("UploadVideo encodeGIF exception = " + exception.toString());
        } finally {
            linker.release();
        }

        // On an encode failure the partial file is removed and the listener is called directly on
        // this thread, unlike the empty-list case. On success the GIF goes up under the same
        // remote GIF name that uploadGif uses.
        if (exception != null) {
            //删除生成失败的gif文件
            File gifFile = new File(mGifPath);
            if (gifFile.exists()) {
                gifFile.delete();
            }
            if (mUploadVideoListener != null) {
                mUploadVideoListener.onUploadFailed();
            }
        } else {
            uploadFile(SutangVideoUtils.getGifUrl(mVideoRemoteName), mGifPath);
        }
    }

    /**
     * 作用描述  根据文件名获取url
     *
     * @param remoteName
     */
    private String getUrlFromRemoteName(String remoteName) {
        return "https://" + mAliyunBucketName + "." + mAliyunEndpoint + "/" + remoteName;
    }

    public void setUploadVideoListener(UploadVideoListener listener) {
        this.mUploadVideoListener = listener;
    }

    /**
     * Call with true before uploadVideo, because results reach this object only through the
     * registered callback; false removes the callback from the shared manager.
     */
    public void registerObserver(boolean isRegister) {
        if (isRegister) {
            PcOssLoaderManager.getInstance().registerUploadCallback(mUploadCallback);
        } else {
            PcOssLoaderManager.getInstance().unregisterUploadCallback(mUploadCallback);
        }
    }

}
