/*
 * Shows a user's profile media as a RecyclerView list, with video items first and photo items
 * after them. The item count and view types come from the user's video list plus a photo list
 * chosen by ConfigurationCenter.SPAN_COUNT. Unless multi-video mode is on, the video list is cut
 * down to its first entry. Binding sends each holder to a bind method for its class. In
 * single-video mode the first video's player is kept in videoView so pause, play and
 * processScrollIdle can control it. In multi-video mode only the item at currentIndex plays, and
 * holders that have played are tracked in holderList. destroy releases the players and cancels
 * pending big-image loads.
 */
package com.zentano.sutang.personal;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.imageloader.DownloadCallBack;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.transform.MyBitmapTransform;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.videoplayer.media.IjkVideoView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.bigimage.view.BigImageView;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PersonalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PersonalAdapter";
    /**
     * View types: positions 0 to videoCount-1 are videos and every later position is an image.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_IMAGE = 1;
    private Context context;
    private UserEntity user;
    /**
     * Last video path bound at each adapter position; bindVideoHolder uses it to notice that a
     * position now holds a different video and to release the old player first.
     */
    private SparseArray<String> videoArrays;
    /**
     * Multi-video holders that have started playback, keyed by adapter position, so other
     * positions can be paused and every tracked player released in destroy.
     */
    private SparseArray<MulityVideoHolder> holderList;
    /**
     * Player of position 0 in single-video mode; pause, play and processScrollIdle act on it.
     */
    private IjkVideoView videoView;
    private OnInfoListener listener;
    /**
     * When false only the first video is shown; the same clamp to one is repeated in
     * getItemViewType, both video bind methods, getImageUrl and getItemCount, and all of them must
     * agree.
     */
    private boolean supportMulityVideo = false;
    private boolean supportScaleImage = true;
    /**
     * BigImageViews whose load is still running; the load callbacks remove entries, and destroy
     * cancels whatever remains.
     */
    private List<BigImageView> bigImageViewList;
    /**
     * Adapter position of the only multi-video item allowed to play; other multi-video positions
     * are paused when bound.
     */
    private int currentIndex = 0;

    public PersonalAdapter() {
        videoArrays = new SparseArray<>();
    }

    /**
     * Replaces the whole data set; every visible holder is rebound through notifyDataSetChanged.
     */
    public void setUser(UserEntity user) {
        this.user = user;
        notifyDataSetChanged();
    }

    public void setListener(OnInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Positions below the clamped video count are TYPE_VIDEO, and any later position is TYPE_IMAGE
     * as long as a photo list exists, even an empty one. Example: 3 videos with multi-video off
     * plus 4 photos give 5 items, with position 0 a video and positions 1 to 4 images. With no
     * user, or with no videos and no photo list, the superclass result of 0 is returned.
     */
    @Override
    public int getItemViewType(int position) {
        if (user != null) {
            List<UserVideoEntity> videoList = user.userVideos;
            // -1 marks a missing list so it is not confused with an empty one.
            int videoListSize = -1;
            int photoListSize = -1;
            if (videoList != null) {
                videoListSize = user.userVideos.size();

                if (!supportMulityVideo && videoListSize > 1) {
                    videoListSize = 1;
                }
            }

            List<UserPhotoEntity> photoList = getPhotoList();
            if (photoList != null) {
                photoListSize = photoList.size();
            }

            if (videoListSize > 0 && position < videoListSize) {
                return TYPE_VIDEO;
            } else if (photoListSize >= 0) {
                return TYPE_IMAGE;
            }
        }
        return super.getItemViewType(position);
    }

    /**
     * A grid with more than one column (SPAN_COUNT > 1) uses photoList, otherwise detailPhotoList;
     * callers must already have checked that user is non-null.
     */
    private List<UserPhotoEntity> getPhotoList() {
        List<UserPhotoEntity> photoList;
        if (ConfigurationCenter.SPAN_COUNT > 1) {
            photoList = user.photoList;
        } else {
            photoList = user.detailPhotoList;
        }
        return photoList;
    }

    /**
     * The layout depends on both the view type and the support flags read at creation time, so the
     * flags need to be set before holders are created. For an unknown view type the method returns
     * null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        context = parent.getContext();
        switch (viewType) {
            case TYPE_VIDEO:
                if (supportMulityVideo) {
                    View mulityVideoView = LayoutInflater.from(context).
                            inflate(R.layout.item_mulity_video, null, false);
                    holder = new MulityVideoHolder(mulityVideoView);
                } else {
                    View videView = LayoutInflater.from(context).
                            inflate(R.layout.item_video_view, null, false);
                    holder = new VideoHolder(videView);
                }
                break;
            case TYPE_IMAGE:
                if (supportScaleImage) {
                    View bigImageView = LayoutInflater.from(context).
                            inflate(R.layout.item_bigimage_view, null, false);

                    holder = new BigImageHolder(bigImageView);
                } else {
                    View imageView = LayoutInflater.from(context).
                            inflate(R.layout.item_image_view, null, false);
                    holder = new ImageHolder(imageView);
                }
                break;
        }
        return holder;
    }

    /**
     * Dispatches on the holder's class rather than on the view type, so the flags in effect at
     * creation decide which bind method runs.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoHolder) {
            bindVideoHolder((VideoHolder) holder, position);
        } else if (holder instanceof ImageHolder) {
            bindImageHolder((ImageHolder) holder, position);
        } else if (holder instanceof BigImageHolder) {
            bindBigImageHolder((BigImageHolder) holder, position);
        } else if (holder instanceof MulityVideoHolder) {
            bindMulityVideoHolder((MulityVideoHolder) holder, position);
        }
    }

    /**
     * Binds a single player: it releases a stale player, sets the path and, in single-video mode,
     * starts position 0 and forwards its info events to listener.
     */
    private void bindVideoHolder(VideoHolder holder, int position) {
        if (user == null || user.userVideos == null) {
            return;
        }

        int videoSize = user.userVideos.size();
        if (!supportMulityVideo && videoSize > 1) {
            videoSize = 1;
        }

        if (position >= videoSize) {
            return;
        }
        UserVideoEntity videoEntity = user.userVideos.get(position);
        if (videoEntity == null) {
            return;
        }
        // A previously bound, non-empty path that differs from the new one means this position
        // changed video. Example: position 0 bound with A and then with B stops and releases the
        // player before B's path is set.
        String oldVideo = videoArrays.get(position, "");
        if (!TextUtils.isEmpty(oldVideo) && !oldVideo.equals(videoEntity.video)) {
            holder.vIjkVideo.stopPlayback();
            holder.vIjkVideo.release(true);
            holder.vIjkVideo.stopBackgroundPlay();
        }
        videoArrays.put(position, videoEntity.video);
        holder.vIjkVideo.setVideoPath(videoEntity.video);

        // After clamping only position 0 exists in single-video mode, so its player becomes
        // videoView and starts at once.
        if (!supportMulityVideo) {
            if (position == 0) {
                videoView = holder.vIjkVideo;
                videoView.start();
                videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                        if (listener != null) {
                            return listener.onInfo(iMediaPlayer, i, i1);
                        }
                        return false;
                    }
                });
            } else {
                holder.vIjkVideo.pause();
            }
        }

        // A single tap toggles between pause and play.
        holder.vIjkVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (holder.vIjkVideo.isPlaying()) {
                    holder.vIjkVideo.pause();
                } else {
                    holder.vIjkVideo.start();
                }
            }
        });
    }

    /**
     * Loads the cover image shown over the video, then leaves the decision to play to
     * processVideo; the path is recorded in videoArrays as well.
     */
    private void bindMulityVideoHolder(MulityVideoHolder holder, int position) {
        if (user == null || user.userVideos == null) {
            return;
        }

        int videoSize = user.userVideos.size();
        if (!supportMulityVideo && videoSize > 1) {
            videoSize = 1;
        }

        if (position >= videoSize) {
            return;
        }

        UserVideoEntity videoEntity = user.userVideos.get(position);
        if (videoEntity == null) {
            return;
        }
        videoArrays.put(position, videoEntity.video);
        String corver = videoEntity.cover;
        // Image-loading failures are logged, not rethrown, so binding still reaches processVideo.
        try {
            if (!TextUtils.isEmpty(corver)) {
                ImageLoader.getInstance().load(corver).placeholder(R.drawable.common_avatar_placeholder).
                        error(R.drawable.common_avatar_placeholder).into(holder.vCorver);
            }
        } catch (Throwable e) {
            Logger.e(TAG + " bindMulityVideoHolder load image exception = " + e.toString());
        }

        processVideo(holder, position);

        holder.vIjkVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (holder.vIjkVideo.isPlaying()) {
                    holder.vIjkVideo.pause();
                } else {
                    holder.vIjkVideo.start();
                }
            }
        });

    }

    /**
     * Only the holder at currentIndex gets a path and starts. Every other tracked holder is paused
     * first, so at most one multi-video plays at a time.
     */
    private void processVideo(final MulityVideoHolder holder, int position) {
        if (holderList == null) {
            holderList = new SparseArray<>();
        }

        // The holder is kept out of recycling so its player stays tied to this position.
        holder.setIsRecyclable(false);

        // A position that is not current is paused and is not given a path here.
        if (position != currentIndex) {
            holder.vIjkVideo.pause();
            return;
        }

        for (int index = 0; index < holderList.size(); index++) {
            if (holderList.keyAt(index) != position) {
                MulityVideoHolder videoHolder = holderList.valueAt(index);
                if (videoHolder != null) {
                    videoHolder.vIjkVideo.pause();
                }
            }
        }
        // Registering after the pause loop keeps the current holder from being paused by it.
        holderList.put(position, holder);

        holder.vIjkVideo.setVideoPath(user.userVideos.get(position).video);
        holder.vIjkVideo.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int i1) {
                // The cover is hidden once the first video frame has rendered.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    holder.vCorver.setVisibility(View.GONE);
                }

                if (listener != null) {
                    return listener.onInfo(iMediaPlayer, what, i1);
                }
                return false;
            }
        });
        holder.vIjkVideo.start();

    }

    /**
     * Loads the photo for this position; with a null or empty url nothing is loaded, and a reused
     * view keeps its previous image.
     */
    private void bindImageHolder(ImageHolder holder, int position) {
        String url = getImageUrl(position);
        try {
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.getInstance().load(url).placeholder(R.drawable.common_avatar_placeholder).
                        error(R.drawable.common_avatar_placeholder).into(holder.vImage);
            }
        } catch (Throwable e) {
            Logger.e(TAG + " bindImageHolder load image exception = " + e.toString());
        }
    }

    /**
     * Shows the photo in a zoomable view and keeps the view in bigImageViewList until the loader
     * reports finish, success or failure, so destroy can cancel loads that are still pending.
     */
    private void bindBigImageHolder(final BigImageHolder holder, final int position) {
        String url = getImageUrl(position);
        try {
            if (!TextUtils.isEmpty(url)) {
                holder.vImage.showImage(Uri.parse(url));
                holder.vImage.setImageLoaderCallback(new com.zentano.pcuikit.widget.bigimage.loader.ImageLoader.Callback() {
                    @Override
                    public void onCacheHit(int imageType, File image) {
                    }

                    @Override
                    public void onCacheMiss(int imageType, File image) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinish() {
                        bigImageViewList.remove(holder.vImage);
                    }

                    @Override
                    public void onSuccess(File image) {
                        bigImageViewList.remove(holder.vImage);
                    }

                    @Override
                    public void onFail(Exception error) {
                        bigImageViewList.remove(holder.vImage);
                    }
                });

                // The list is created on the first big image that gets a url.
                if (bigImageViewList == null) {
                    bigImageViewList = new ArrayList<>();
                }
                bigImageViewList.add(holder.vImage);
            }

        } catch (Throwable e) {
            Logger.e(TAG + " bindBigImageHolder load image exception = " + e.toString());
        }
    }

    /**
     * Maps an adapter position to a photo index by subtracting the clamped video count. Example:
     * with one video shown, position 3 gives photo index 2. Returns null when the user or the
     * photo list is missing or the position is past the end.
     */
    private String getImageUrl(int position) {
        if (user == null) {
            return null;
        }
        List<UserPhotoEntity> photoList = getPhotoList();

        if (photoList == null) {
            return null;
        }

        int videoListSize = 0;

        if (user.userVideos != null) {
            videoListSize = user.userVideos.size();

            if (!supportMulityVideo && videoListSize > 1) {
                videoListSize = 1;
            }
        }

        if (position >= videoListSize + photoList.size()) {
            return null;
        }
        int index = position - videoListSize;
        UserPhotoEntity photoEntity = photoList.get(index);
        if (photoEntity == null) {
            return null;
        }
        return photoEntity.photoUrl;
    }

    /**
     * Clamped video count plus photo count, or 0 without a user; it must match the ranges used by
     * getItemViewType and getImageUrl.
     */
    @Override
    public int getItemCount() {
        if (user == null) {
            return 0;
        }
        int size = 0;
        if (user.userVideos != null) {
            size = user.userVideos.size();

            if (!supportMulityVideo && size > 1) {
                size = 1;
            }
        }

        List<UserPhotoEntity> photoList = getPhotoList();
        if (photoList != null) {
            size += photoList.size();
        }

        return size;
    }

    /**
     * Moves the playing slot and rebinds that item, so processVideo pauses the other tracked
     * holders and starts this one.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        notifyItemChanged(currentIndex);
    }

    public void setSupportMulityVideo(boolean supportMulityVideo) {
        this.supportMulityVideo = supportMulityVideo;
    }

    public boolean isSupportMulityVideo() {
        return supportMulityVideo;
    }

    public boolean isSupportScaleImage() {
        return supportScaleImage;
    }

    public void setSupportScaleImage(boolean supportScaleImage) {
        this.supportScaleImage = supportScaleImage;
    }

    /**
     * Affects only the single-video player; multi-video holders are controlled through
     * currentIndex.
     */
    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void play() {
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Clears the listener first so no more info events reach the caller. It then cancels pending
     * big-image loads and stops and releases every tracked multi-video player and the single-video
     * player. Calling IjkMediaPlayer.native_profileEnd last is guarded so that a failure there is
     * only logged.
     */
    public void destroy() {
        listener = null;
        if (videoArrays != null) {
            videoArrays.clear();
        }

        if (bigImageViewList != null && bigImageViewList.size() > 0) {
            for (BigImageView imageView : bigImageViewList) {
                if (imageView != null) {
                    imageView.cancel();
                }
            }
            bigImageViewList.clear();
        }

        if (holderList != null && holderList.size() > 0) {
            for (int index = 0; index < holderList.size(); index++) {
                MulityVideoHolder videoHolder = holderList.valueAt(index);
                if (videoHolder.vIjkVideo != null) {
                    videoHolder.vIjkVideo.stopPlayback();
                    videoHolder.vIjkVideo.release(true);
                    videoHolder.vIjkVideo.stopBackgroundPlay();
                }
            }
            holderList.clear();
        }

        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.stopBackgroundPlay();
        }

        try {
            IjkMediaPlayer.native_profileEnd();
        } catch (Throwable e) {
            Logger.e(TAG + " IjkMediaPlayer.native_profileEnd() exception " + e.toString());
        }
    }

    /**
     * Called with the holder that is visible after scrolling stops. A multi-video holder becomes
     * current and is rebound so it starts. A single-video holder resumes videoView. Any other
     * holder pauses videoView if it is playing.
     */
    public void processScrollIdle(RecyclerView.ViewHolder holder) {
        if (holder instanceof MulityVideoHolder) {
            currentIndex = holder.getAdapterPosition();
            notifyItemChanged(currentIndex);
        } else if (holder instanceof VideoHolder) {
            if (!supportMulityVideo) {
                if (videoView != null) {
                    videoView.start();
                }
            }
        } else {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        }
    }

    /**
     * Sizes the player to the full screen.
     */
    class VideoHolder extends RecyclerView.ViewHolder {
        public IjkVideoView vIjkVideo;

        public VideoHolder(View itemView) {
            super(itemView);
            vIjkVideo = itemView.findViewById(R.id.vIjkVideo);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.getScreenSize().x,
                    ScreenUtils.getScreenSize().y);
            vIjkVideo.setLayoutParams(layoutParams);
        }
    }

    /**
     * Sizes the plain image view to the full screen.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView vImage;

        public ImageHolder(View itemView) {
            super(itemView);
            vImage = itemView.findViewById(R.id.vImage);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.getScreenSize().x,
                    ScreenUtils.getScreenSize().y);
            vImage.setLayoutParams(layoutParams);
        }
    }


    /**
     * The player and the cover share one full-screen layout params, so the cover hides the video
     * exactly until rendering starts.
     */
    class MulityVideoHolder extends RecyclerView.ViewHolder {
        public IjkVideoView vIjkVideo;
        public ImageView vCorver;


        public MulityVideoHolder(View itemView) {
            super(itemView);
            vIjkVideo = itemView.findViewById(R.id.vIjkVideo);
            vCorver = itemView.findViewById(R.id.vCorver);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.getScreenSize().x,
                    ScreenUtils.getScreenSize().y);

            vIjkVideo.setLayoutParams(layoutParams);
            vCorver.setLayoutParams(layoutParams);

        }
    }

    /**
     * Sizes the zoomable image view to the full screen.
     */
    class BigImageHolder extends RecyclerView.ViewHolder {
        public BigImageView vImage;

        public BigImageHolder(@NonNull View itemView) {
            super(itemView);
            vImage = itemView.findViewById(R.id.vImage);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.getScreenSize().x,
                    ScreenUtils.getScreenSize().y);
            vImage.setLayoutParams(layoutParams);
        }
    }

    /**
     * 本地图片下载回调
     */
    private static class ImageDownLoad implements DownloadCallBack {

        private ImageHolder holder;

        /**
         * Shows the user placeholder first, then decodes the downloaded file scaled to the screen
         * size into holder.vImage.
         */
        @Override
        public void onDownloadSuccess(File resource) {
            ImageLoader.getInstance().load("").placeholder(R.drawable.common_user_placeholder).into(holder.vImage);

            MyBitmapTransform transform = new MyBitmapTransform();
            transform.setFile(resource).setImageView(holder.vImage).setShowTips(false)
                    .setOutWidth(ScreenUtils.getScreenSize().x).setOutHeight(ScreenUtils.getScreenSize().y).transform();

        }

        @Override
        public void onGetSize(int width, int height) {
        }
    }

    /**
     * Receives info events from the playing video; its return value is handed back to the player
     * as the listener result.
     */
    public interface OnInfoListener {
        boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra);
    }

}
