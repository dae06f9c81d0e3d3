/*
 * Wraps an IjkMediaPlayer as an IPlayerEngine. play builds a player on demand, sets the data
 * source and prepares asynchronously, and the prepared listener then starts playback itself.
 * Status changes go to the single Callback as PlaybackStateCompat values, while setup errors go to
 * MusicManager. A handler runnable polls the position every updatePositionTime ms while playing,
 * and a Visualizer bound to the player's audio session captures FFT data. Stop and reset halt the
 * player, null it and hand native release to a thread pool, so the next play starts from a fresh
 * player and visualizer.
 */
package com.zentano.pcmusicplayer.playerEngine;

import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.util.ThreadPoolUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放逻辑
 * 用 {@link #playbackOnError} 等方法回调错误信息
 */

public class IJkPlayerEngine implements IPlayerEngine {
    private static final String TAG = IJkPlayerEngine.class.getSimpleName();

    private IjkMediaPlayer mPlayer;
    private Callback mCallback;

    /**
     * Stage marker: STATE_NONE with no player, 1 while setting the data source, 2 once
     * prepareAsync is issued, 4 after the prepared listener starts, 6 on pause, 7 on completion
     * and 9 on error; getState returns it unchanged.
     */
    private int mPlayerState = PlaybackStateCompat.STATE_NONE;//播放器当前状态
    private int mPlaybackState;//当前状态

    private Visualizer mVisualizer = null;// 声音数据图
    private int mCurAudioIndex = -1;
    /**
     * Last isManual argument given to a successful pause; starts as true.
     */
    private boolean isManual = true;

    protected int updatePositionTime = 500;//每500毫秒更新一次播放进度
    protected long currentTime = 0;//可能获取不到 所以先定义为0
    protected long lastCurrentTime = 0;//记录上一次播放位置
    protected long duration = 0;

    //播放handler
    private static Handler sHandler = new Handler();
    /**
     * Pool whose threads run player.release(), so callers never wait on native teardown.
     */
    private ThreadPoolUtils mAudioReleasePools;

    /**
     * initPlayerListener must run first because initPlayer registers those listener fields, and
     * initVisualizer needs the new player's audio session id.
     */
    public IJkPlayerEngine() {
        mAudioReleasePools = new ThreadPoolUtils(0, 3);
        initPlayerListener();
        initPlayer();
        initVisualizer();
    }

    @Override
    public void play(String audioListPathName, boolean prepareOnly) {
        // A null or empty path is only logged and nothing else changes.
        if (TextUtils.isEmpty(audioListPathName)) {
            Logger.d(TAG + "::audioListPlayer path is null");
            return;
        }
        this.audioListPathName = audioListPathName;

        // Rebuilds the player if stop or reset nulled it; an existing player is reused as it is.
        initPlayer();

        // Rejects a call while an earlier one is still setting the source or preparing (state 1 or
        // 2), reporting it through playbackOnError without touching the player.
        if (mPlayerState != 2 && mPlayerState != 1) {
            try {
                mPlayerState = 1;
                mPlayer.setDataSource(audioListPathName);
                // Runs after setDataSource so a freshly built player gets a visualizer on its own
                // session; it does nothing if one already exists.
                initVisualizer();
                mPlayerState = 2;
                // Returns at once; playback begins in onPreparedListener because start-on-prepared
                // is off.
                mPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Drops the failed player and visualizer so the next play builds new ones.
                reset();
                playbackOnError(e.toString());
            }
        } else {
            playbackOnError("AudioListMediaPlayer is preparing...");
        }
    }

    private void initPlayer() {
        // Options and listeners are applied only when a player is created, so they hold for that
        // player's whole life.
        if (null == mPlayer) {
            mPlayer = new IjkMediaPlayer();
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
            //信息打印的级别，只输出 ERROR 及以上级别的信息
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR);
            //关闭 OpenSL ES
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 1);
            //设置最大分析时长
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100);
            //设置媒体文件的探测时间
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1);
            //设置probe的字节大小
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240);
            //avio_flush（）是否立即写入
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
            //关闭数据包缓冲
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            //允许丢帧
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            //准备完成后不自动开始播放
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            //设置环路滤波的跳过级别
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 8L);
            mPlayer.setOnCompletionListener(onCompletionListener);// 播放直到结束回调
            mPlayer.setOnPreparedListener(onPreparedListener);// 准备完成回调
            mPlayer.setOnErrorListener(onErrorListener);// 播放异常回调
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置音频流类型
        }
    }

    private void initPlayerListener() {
        onDataCaptureListener = new Visualizer.OnDataCaptureListener() {// 声音数据回调
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                         int samplingRate) {
            }
        };

        //异步准备result；
        onPreparedListener = new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // The player may have been released and nulled before the async prepare finished;
                // then nothing starts.
                if (mPlayer == null) {
                    return;
                }
                mPlayerState = 3;
                mPlaybackState = PlaybackStateCompat.STATE_BUFFERING;
                // Posted before start; when the poller runs it checks isPlaying and ends itself if
                // playback has not begun.
                sHandler.post(mUpdateAudioPosRun);
                mPlayerState = 4;
                // Playback starts as soon as preparation ends, and the callback is told
                // STATE_PLAYING.
                mPlayer.start();
                if (null != mCallback) {
                    mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        };

        //播放结束回调 play complete
        onCompletionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Completion keeps the player and reports STATE_NONE to the callback.
                mPlayerState = 7;
                if (null != mCallback) {
                    mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_NONE);
                }
            }
        };

        //播放发生异常回调
        onErrorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                Logger.d(TAG + "::播放播放列表出现异常");
                // The error codes are not used; only the state and a STATE_ERROR callback record
                // the failure.
                mPlayerState = 9;
                if (null != mCallback) {
                    mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_ERROR);
                }
                return true;// 返回 true 表示已处理该错误
            }
        };
    }

    private IMediaPlayer.OnErrorListener onErrorListener;//发生异常回调
    private IMediaPlayer.OnPreparedListener onPreparedListener;//异步准备result回调
    private IMediaPlayer.OnCompletionListener onCompletionListener;//播放结束回调
    private Visualizer.OnDataCaptureListener onDataCaptureListener;

    /**
     * Errors from play and initVisualizer go to the MusicManager singleton, not to mCallback.
     */
    private void playbackOnError(String msg) {
        MusicManager.getInstance().onError(msg);
    }

    @Override
    public void onDerailleur(boolean up, float mPlayingProgress) {

    }

    @Override
    public void onFastForward() {

    }

    @Override
    public void onRewind() {

    }

    @Override
    public void seekTo(long position) {

    }

    /**
     * 开始播放
     */
    @Override
    public void start() {
        // After stop or reset there is no player and play is needed first; calling while already
        // playing only logs.
        if (null == mPlayer || mPlayer.isPlaying()) {
            Logger.d("Player audioListMediaPlayer is null or isPlaying");
            return;
        }
        Logger.d("Player audioListMediaPlayer try to starting...");
        // Restarts the position poller, which pause removed.
        sHandler.post(mUpdateAudioPosRun);
        mPlayer.start();
        if (null != mCallback) {
            mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void stop(boolean notifyListener) {
        // Releases everything, so a later start does nothing until play builds a new player.
        releasePlayer();
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        Logger.d(TAG + "    进入 releasePlayer 方法");
        releaseVisualizer();
        if (null != mPlayer) {
            // Removed first so the poller never calls into a player that is being released.
            sHandler.removeCallbacks(mUpdateAudioPosRun);
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            // State 5 lasts only while release is handed off; the state ends as STATE_NONE.
            mPlayerState = 5;
            // Release runs on a pool thread; mPlayer is nulled right after so no later call
            // reaches the old instance.
            executeRelease(mPlayer);
            mPlayerState = PlaybackStateCompat.STATE_NONE;
            mPlayer = null;
        } else {
            Logger.d(TAG + "    feed播放器为空，无需释放");
        }
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getState() {
        return mPlayerState;
    }

    @Override
    public long getCurrentPosition() {
        // 0 when no player exists, e.g. after stop or reset.
        if (mPlayer == null) {
            return 0;
        }
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public float getVolume() {
        return 0;
    }

    @Override
    public String getCurrentMediaId() {
        return null;
    }

    @Override
    public void setCurrentMediaId(String mediaId) {

    }

    @Override
    public long getBufferedPosition() {
        return 0;
    }

    @Override
    public void setState(int state) {

    }

    /**
     * 播放中定时更新当前播放位置
     */
    private Runnable mUpdateAudioPosRun = new Runnable() {
        public void run() {
            if (mPlayer == null)
                return;
            try {
                // A paused, completed or stopped player ends the loop and clears currentTime;
                // start or the prepared listener posts it again.
                if (!mPlayer.isPlaying()) {
                    sHandler.removeCallbacks(mUpdateAudioPosRun);
                    currentTime = 0;//清空当前播放的记录
                    return;
                }
                currentTime = mPlayer.getCurrentPosition();
                // Reschedules itself every updatePositionTime ms, 500 by default, while playback
                // continues.
                sHandler.postDelayed(this, updatePositionTime);
            } catch (Exception e) {
                Logger.w("When running handler");
            }
        }
    };

    @Override
    public void updateLastKnownStreamPosition() {

    }

    @Override
    public void pause(boolean isManual) {
        // When not playing, only a log is written; state, isManual and callback are untouched.
        if (null != mPlayer && mPlayer.isPlaying()) {
            Logger.d("forcePause::pause single mPlayerState = " + mPlayerState);

            // Removing the poller here keeps currentTime at the last sampled position while
            // paused, since the clearing branch never runs.
            sHandler.removeCallbacks(mUpdateAudioPosRun);
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlayerState = 6;

            this.isManual = isManual;

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(PlaybackStateCompat.STATE_PAUSED);
            }
        } else {
            Logger.i(TAG + "::onPause failed...");
        }
    }

    @Override
    public void setVolume(float volume) {
        if (null == mPlayer) {
            return;
        }
        // The same value is applied to the left and right channels.
        mPlayer.setVolume(volume, volume);
    }

    /**
     * 重置音乐列表播放器
     */
    @Override
    public void reset() {
        // Unlike stop, reset calls stop rather than pause on the player, skips the transient state
        // 5 and sends no callback.
        sHandler.removeCallbacks(mUpdateAudioPosRun);
        releaseVisualizer();
        if (null != mPlayer) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayerState = PlaybackStateCompat.STATE_NONE;
            executeRelease(mPlayer);
            // Nulling lets the next play build a fresh player and visualizer.
            mPlayer = null;
        }
    }

    /**
     * 异步执行播放器释放
     */
    private synchronized void executeRelease(final IjkMediaPlayer player) {
        // The player is passed in because callers null mPlayer right after; the pool thread
        // releases that captured instance.
        mAudioReleasePools.execute(new Runnable() {
            @Override
            public void run() {
                if (null != player) {
                    player.release();
                }
            }
        });
    }

    /**
     * 绑定声音数据反馈器
     */
    private void initVisualizer() {
        // Built only when none exists; stop and reset null it, so each new player gets a
        // visualizer on its own audio session.
        if (mVisualizer == null) {
            try {
                // 获取系统captureSize
                mVisualizer = new Visualizer(mPlayer.getAudioSessionId());
                // Uses the largest capture size the device supports.
                int captureSize = Visualizer.getCaptureSizeRange()[1];
                // Half the maximum capture rate, which the Visualizer API gives in millihertz;
                // e.g. a maximum of 20000 gives 20000*2/4 = 10000, one FFT callback per 100 ms.
                int rate = Visualizer.getMaxCaptureRate() * 2 / 4;
                // Capture size can only be changed while the visualizer is disabled, so it is
                // disabled first and re-enabled after setup.
                mVisualizer.setEnabled(false);
                mVisualizer.setCaptureSize(captureSize);
                // Waveform capture off and FFT capture on, both delivered to
                // onDataCaptureListener.
                mVisualizer.setDataCaptureListener(onDataCaptureListener, rate, false, true);
                mVisualizer.setEnabled(true);
            } catch (Exception e) {
                // Failures are reported through MusicManager without stopping the surrounding play
                // setup.
                playbackOnError(e.toString());
            }
        }
    }

    /**
     * 关闭声音数据反馈器
     */
    private void releaseVisualizer() {
        if (null != mVisualizer) {
            mVisualizer.setEnabled(false);
            try {
                // Blocks the calling thread 50 ms between disabling and releasing; an interrupt is
                // logged and release still happens.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Logger.e(TAG + " releaseVisualizer exception " + e.toString());
            }
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    /**
     * Last non-empty path given to play; only play writes it.
     */
    private String audioListPathName;

    @Override
    public void setCallback(Callback callback) {
        // Only one callback is kept: a new one replaces the old, and null silences status
        // notifications.
        mCallback = callback;
    }
}
