/*
 * Plays one user video. loadData loads the cover image, binds the video path with looping, and
 * hides the cover once onInfo reports what == 3. play can come before the view exists: it then
 * sets autoPlay, which loadData checks as its last step. A tap toggles between play and pause, and
 * onDestroy stops and releases the player.
 */
package com.zentano.sutang.personal;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.videoplayer.media.IjkVideoView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoFragment extends BaseUiFragment {
    private IjkVideoView vIjkVideo;
    private ImageView vCorver;
    private UserVideoEntity videoEntity;
    /**
     * Set by play when vIjkVideo is still null, and read at the end of loadData.
     */
    private boolean autoPlay = false;

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vIjkVideo = view.findViewById(R.id.vIjkVideo);
        vCorver = view.findViewById(R.id.vCorver);
    }

    public void setVideoEntity(UserVideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    @Override
    protected void loadData() {
        if (videoEntity == null) {
            return;
        }
        try {
            // Cover loading errors are caught and logged so that the video setup below still runs.
            if (!TextUtils.isEmpty(videoEntity.cover)) {
                ImageLoader.getInstance().load(videoEntity.cover)
                        .placeholder(R.drawable.common_avatar_placeholder)
                        .error(R.drawable.common_avatar_placeholder)
                        .into(vCorver);
            }
        } catch (Throwable e) {
            Logger.e("IjkVideoFragment loadData load image exception = " + e.toString());
        }

        vIjkVideo.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The toggle follows the player's current isPlaying state.
                if (vIjkVideo.isPlaying()) {
                    vIjkVideo.pause();
                } else {
                    vIjkVideo.start();
                }
            }
        });

        vIjkVideo.setVideoPath(videoEntity.video);
        vIjkVideo.setLoop(true);

        vIjkVideo.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // The cover stays visible until onInfo delivers what == 3. Returning false does
                // not mark the event as handled.
                if (what == 3) {
                    vCorver.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Starts playback here when play was called before initContentView.
        if (autoPlay) {
            vIjkVideo.start();
        }
    }

    public void play() {
        if (vIjkVideo != null) {
            vIjkVideo.start();
        } else {
            autoPlay = true;
        }
    }

    public void pause() {
        if (vIjkVideo != null) {
            vIjkVideo.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vIjkVideo != null) {
            // Playback is stopped first, then the player is released, then background play is
            // stopped.
            vIjkVideo.stopPlayback();
            vIjkVideo.release(true);
            vIjkVideo.stopBackgroundPlay();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_mulity_video;
    }
}
