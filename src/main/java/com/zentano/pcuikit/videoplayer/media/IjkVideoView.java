/*
 * Wraps one IjkMediaPlayer at a time plus a child SurfaceView, and keeps the caller's intended
 * play state apart from the player's readiness. setVideoURI builds a fresh player and prepares it
 * asynchronously; the prepared listener starts it only if start was requested. The surface
 * callbacks attach or detach the display whenever the surface comes or goes, whether that happens
 * before or after the player exists. Loop and volume are stored so each new player gets them, and
 * the reported video size drives onMeasure, which fits the surface to the video's aspect ratio.
 */
package com.zentano.pcuikit.videoplayer.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.zentano.pclogger.Logger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video on an IjkMediaPlayer drawn into a SurfaceView. start() before the player is
 * prepared is remembered and done once it is; stopPlayback and release(true) free the player.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    private Uri mUri;
    private IjkMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set only by the prepared listener and cleared by release; calls that need a prepared player
     * check it.
     */
    private boolean mPrepared;
    /**
     * The caller's last start or pause wish. It survives release(false), so a start made before
     * the source is set still takes effect once the new player is prepared.
     */
    private boolean mTargetPlaying;
    private boolean mLoop;
    private float mVolume = 1.0f;
    private int mVideoWidth;
    private int mVideoHeight;
    private final SurfaceView mSurfaceView;

    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Kept so openVideo can attach a surface that was created before the player
                // existed.
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaches the display so the player no longer draws to a destroyed surface; the
                // next surfaceCreated reattaches it.
                mSurfaceHolder = null;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // Frees any previous player but keeps mTargetPlaying. For example, start() with no URI
        // sets the wish and returns above; a later setVideoURI prepares the player, and onPrepared
        // starts it.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                if (mTargetPlaying) {
                    mp.start();
                }
            }
        });
        mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Logger.e(TAG + " onError what = " + what + " extra = " + extra);
                // Clears the play wish so a later prepare does not start playback on its own.
                mTargetPlaying = false;
                return true;
            }
        });
        // Any failure here is only logged; mMediaPlayer stays set but never prepares, so start and
        // pause then only update mTargetPlaying.
        try {
            mMediaPlayer.setLooping(mLoop);
            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.setDataSource(getContext(), mUri);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.e(TAG + " openVideo " + mUri + " exception = " + e.toString());
        }
    }

    /**
     * There are three cases: with no player, one is opened if a URI is set; a prepared player
     * starts now; a player still preparing starts from onPrepared.
     */
    public void start() {
        mTargetPlaying = true;
        if (mMediaPlayer == null) {
            openVideo();
        } else if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mTargetPlaying = false;
        // The pause call is skipped while preparing or already paused; clearing mTargetPlaying
        // alone keeps onPrepared from starting playback.
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * Stored as well as applied so a player created later by openVideo gets the same setting.
     */
    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(loop);
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        release(true);
    }

    /**
     * Frees the player. clearTargetState also forgets a pending start.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset comes before release. Nulling the field makes later calls either open a new
            // player or do nothing.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        if (clearTargetState) {
            mTargetPlaying = false;
        }
    }

    /**
     * Playing in the background is not kept: leaving the page pauses.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        pause();
    }

    public void stopBackgroundPlay() {
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // keep the video's aspect ratio inside the view
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Cross-multiplying compares aspect ratios without division. For example, a 1080x1080
            // view with a 1920x1080 video gives 1920*1080 > 1080*1080, so height becomes
            // 1080*1080/1920 = 607 with integer division and width stays 1080.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
            // Only the child surface is re-measured. The view keeps its own size, and the
            // Gravity.CENTER layout params center the surface, leaving bands on the sides that do
            // not fit.
            mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
