/*
 * Plays one video with the IJK-based IjkVideoView, started either with a plain file path or with a
 * VideoEntity under the play action. Path mode only plays the video. Entity mode also shows a
 * cancel/confirm panel and lets a tap pause or resume playback. While the entity plays, the player
 * callbacks fill in its rotation and any missing width or height. Confirm returns the entity as
 * RESULT_OK data under the same key it arrived with. Lifecycle hooks either release the player or
 * send it to background play, and restart it on return.
 */
package com.zentano.sutang.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pclogger.Logger;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.videoplayer.media.IjkVideoView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends BaseUiActivity implements IMediaPlayer.OnInfoListener,IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * Intent extra key for path mode; when it holds a non-empty string, the action and entity
     * extras are ignored.
     */
    private static final String ARG_PATH = "path";

    private ViewGroup vPlayerContainer;
    private IjkVideoView vPlayer;

    private View vControlPannel;
    private View vCancel;
    private View vSure;

    /**
     * Set only by onBackPressed, so onStop can tell leaving the screen apart from being covered by
     * another one.
     */
    private boolean mBackPressed = false;

    /**
     * Stays null in path mode, which makes onInfo and onVideoSizeChanged do nothing there.
     */
    private VideoEntity entity;

    public static Intent newIntent(Context context, String videoPath) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(ARG_PATH, videoPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen rotate with the device, within the user's rotation setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_player;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        headerLayout.setVisibility(View.GONE);
        vPlayerContainer = findViewById(R.id.vPlayerContainer);
        vPlayer = findViewById(R.id.vPlayer);
        vControlPannel = findViewById(R.id.vControlPannel);
        vCancel = findViewById(R.id.vCancel);
        vSure = findViewById(R.id.vSure);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        vSure.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                // Returns the same entity object that was read in initData, including any rotation
                // or size the player callbacks wrote into it.
                intent.putExtra("video_play_target", entity);
                setResult(RESULT_OK, intent);
                exitActivity();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        Intent intent = getIntent();
        String path = intent.getStringExtra(ARG_PATH);
        if (!TextUtils.isEmpty(path)) {
            vPlayer.setVideoPath(path);
            vPlayer.setOnInfoListener(this);
            vPlayer.setOnVideoSizeChangedListener(this);
            vPlayer.start();
        } else if (TextUtils.equals(intent.getAction(), "com.zentano.videoplayer.ACTION_PLAY")) {
            // Entity mode needs both the play action and an entity. Otherwise nothing is loaded
            // and the screen stays empty.
            entity = intent.getParcelableExtra("video_play_target");
            if (entity != null) {
                // A local path is preferred; the Uri is used only when the path is null or empty.
                if (TextUtils.isEmpty(entity.getPath())) {
                    vPlayer.setVideoURI(entity.getUri());
                } else {
                    vPlayer.setVideoPath(entity.getPath());
                }

                vControlPannel.setVisibility(View.VISIBLE);

                vPlayer.setOnInfoListener(this);
                // Size callbacks are wanted only when the entity lacks a dimension. For example,
                // width 1280 and height 0 still registers the listener.
                if (entity.getWidth() == 0 || entity.getHeight() == 0)
                    vPlayer.setOnVideoSizeChangedListener(this);
                vPlayer.start();
                vPlayer.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if(vPlayer.isPlaying()){
                            vPlayer.pause();
                        }else{
                            vPlayer.start();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;

        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The player was released in onStop when background play is disabled. start opens the
        // video it was given again.
        if (!vPlayer.isBackgroundPlayEnabled()) {
            vPlayer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases the player when leaving via back, or whenever background play is off. Otherwise
        // playback keeps going in the background.
        if (mBackPressed || !vPlayer.isBackgroundPlayEnabled()) {
            vPlayer.stopPlayback();
            vPlayer.release(true);
            vPlayer.stopBackgroundPlay();
        } else {
            vPlayer.enterBackground();
        }
        // Catches any Throwable, so a failure in the native profiling call is logged instead of
        // ending onStop with an exception.
        try{
            IjkMediaPlayer.native_profileEnd();
        }catch (Throwable t){
            Logger.e(TAG + " IjkMediaPlayer.native_profileEnd() exception " + t.toString());
        }
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // For a rotation-changed event, the player passes the rotation in extra, and it is stored
        // on the entity as a hint. Returning false leaves the event to any other handling.
        if(entity != null && what == IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED){
            entity.setRotationHint(extra);
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        // Only fills dimensions the entity still lacks, so values that came in with the entity are
        // never overwritten.
        if(entity != null && (entity.getWidth() == 0 || entity.getHeight() == 0)){
            Logger.i(TAG + "::onVideoSizeChanged width = " + width + " height = " + height + " sarNum = " + sar_num + " sarDen = " + sar_den);
            // The player's own reported size is preferred; the callback arguments are used only
            // when no player instance is passed.
            if(mp != null){
                entity.setWidth(mp.getVideoWidth());
                entity.setHeight(mp.getVideoHeight());
            }else{
                entity.setWidth(width);
                entity.setHeight(height);
            }
        }
    }
}
