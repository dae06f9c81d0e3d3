/*
 * Runs a media browser service that exposes a MediaSessionCompat and turns its transport controls
 * and custom action strings into calls on a PlayerAdapter, here an IjkPlayerAdapter. onCreate
 * builds the session, attaches MediaSessionCallback and publishes the session token, then creates
 * the player. The player's MediaPlayerListener sends each playback state back through the session.
 * Browsing returns the MusicLibrary root and its full item list whatever parentId is asked for.
 * Custom actions read their parameters from the extras Bundle under the ARG_ keys declared here,
 * and the duration request answers through MusicManager rather than through the session.
 */
package com.zentano.pcmusicplayer.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.service.contentcatalogs.MusicLibrary;
import com.zentano.pcmusicplayer.service.players.IjkPlayerAdapter;

import java.util.List;

public class MusicService extends MediaBrowserServiceCompat {
    /**
     * 按队列索引播放音频
     */
    public final static String CUSTOM_ACTION_PLAY = "com.zentano.yinbo.PLAY";
    /**
     * Int extra for CUSTOM_ACTION_PLAY; when the key is absent the action is ignored.
     */
    public final static String ARG_PLAY_INDEX = "playIndex";
    /**
     * 获取音频时长，无参数
     */
    public static final String CUSTOM_ACTION_GET_DURATION = "com.zentano.yinbo.GET_DURATION";
    /**
     * 停止音频
     */
    public final static String CUSTOM_ACTION_STOP = "com.zentano.yinbo.STOP";
    public final static String CUSTOM_ACTION_STOP_ALL = "com.zentano.yinbo.STOP_ALL";
    /**
     * 暂停音频
     */
    public final static String CUSTOM_ACTION_PAUSE = "com.zentano.yinbo.PAUSE";
    /**
     * Boolean extra for CUSTOM_ACTION_PAUSE; when absent the pause counts as manual (true).
     */
    public final static String ARG_PAUSE_MANUAL = "pause";
    public final static String CUSTOM_ACTION_FORCE_PAUSE_ALL = "com.zentano.yinbo.FORCE_PAUSE_ALL";
    /**
     * 停止队列播放
     */
    public final static String CUSTOM_ACTION_STOP_AUDIO_LIST = "com.zentano.yinbo.STOP_AUDIO_LIST";
    /**
     * 重新开始当前播放
     */
    public final static String CUSTOM_ACTION_RESTART_CURRENT_PLAY = "com.zentano.yinbo.RESTART_CURRENT_PLAY";
    /**
     * 调整回调周期
     */
    public static final String ARG_TIME = "time";
    /**
     * Uses ARG_TIME, whose value must be a positive int before it reaches setUpdatePositionTime.
     */
    public static final String CUSTOM_ACTION_SET_CYCLE = "com.zentano.yinbo.SET_CYCLE";
    public static final String ARG_DURATION = "duration";
    /**
     * 调整播放器设置
     */
    //音频播放器类型：ijk
    public final static String ARG_AUDIO_PLAYER = "ARG_AUDIO_PLAYER";
    //ijk default
    public final static String ARG_AUDIO_PLAYER_DEFAULT = "ARG_AUDIO_PLAYER_DEFAULT";
    public static final String CUSTOM_ACTION_AUDIO_PLAYER = "com.zentano.yinbo.CUSTOM_ACTION_AUDIO_PLAYER";
    /**
     * 静音
     */
    public static final String CUSTOM_ACTION_CLOSE_VOLUME = "com.zentano.yinbo.CUSTOM_ACTION_CLOSE_VOLUME";
    /**
     * 开启声音
     */
    public static final String CUSTOM_ACTION_OPEN_VOLUME = "com.zentano.yinbo.CUSTOM_ACTION_OPEN_VOLUME";

    public static final int RESULT_OK = -1;
    public static final int RESULT_FAILED = 0;


    private static final String TAG = "MusicService";
    private MediaSessionCompat mediaSession;
    private PlayerAdapter playback;
    private MediaSessionCallback callback;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, TAG);
        callback = new MediaSessionCallback();
        mediaSession.setCallback(callback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        // Publishing the token lets connected MediaBrowserCompat clients build a controller for
        // this session.
        setSessionToken(mediaSession.getSessionToken());
        // Created after the session because its listener writes each state into mediaSession.
        playback = new IjkPlayerAdapter(this, new MediaPlayerListener());
        Logger.i(TAG + " onCreate");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the app's task is removed, so it does not keep running on its
        // own.
        stopSelf();
        Logger.d(TAG + " onTaskRemoved");
    }

    @Override
    public void onDestroy() {
        // Stops through PlayerAdapter.stop, which also gives up audio focus and unregisters the
        // unplug receiver, before the session is released.
        playback.stop();
        mediaSession.release();
        Logger.d("Player destroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Logger.i(TAG + " onGetRoot");
        // Every package gets a non-null root, so any client may connect; no root extras are sent.
        return new BrowserRoot(MusicLibrary.getInstance().getRoot(), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Logger.i(TAG + " onLoadChildren");
        // The result is detached and then sent at once; parentId plays no part, so every node
        // lists the same items.
        result.detach();
        result.sendResult(MusicLibrary.getInstance().getMediaItems());
    }

    /**
     * 对播放状态变化监听，将PlaybackStateCompat通过mediaSession发送
     */

    public class MediaPlayerListener extends PlaybackInfoListener {
        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            //通过mediaSession进行状态发送
            mediaSession.setPlaybackState(state);
        }
    }

    //对每个控制的具体执行。
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            playback.playFromUri(uri);
        }

        @Override
        public void onPlay() {
            // PlayerAdapter.play starts playback only if audio focus is granted.
            if (null != playback) {
                playback.play();
            }
        }

        @Override
        public void onPause() {
            if (null != playback) {
                // A transport-control pause is always treated as manual, which sets the
                // force-pause instruction.
                playback.pause(true);
            }
        }

        @Override
        public void onStop() {
            if (null != playback) {
                playback.stop();
            }
        }

        @Override
        public void onSeekTo(long position) {
            if (null != playback) {
                playback.seekTo(position);
            }
        }

        /**
         * 自定义控制
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            Logger.d(TAG + "SendComment::" + "onCustomAction action = " + action);
            switch (action) {
                //调整回调周期
                case CUSTOM_ACTION_SET_CYCLE:
                    // -1 marks a missing key; the test below drops any value of zero or less.
                    // Example: time 200 reaches setUpdatePositionTime(200), while time 0 returns
                    // with nothing changed.
                    int time = -1;
                    if (extras.containsKey(ARG_TIME)) {
                        time = extras.getInt(ARG_TIME);
                    }
                    Logger.d(TAG + " time = " + time);
                    if (time == -1 || time <= 0) {
                        return;
                    }
                    if (null != playback) {
                        playback.setUpdatePositionTime(time);
                    }
                    break;
                case CUSTOM_ACTION_GET_DURATION:
                    // The length is pushed to the MusicManager singleton instead of being returned
                    // through the session.
                    long duration = playback.getDuration();
                    MusicManager.getInstance().onDuration(duration);
                    break;
                //音频播放
                case CUSTOM_ACTION_PLAY:
                    // Only -1, the value for a missing key, is filtered here; any other index,
                    // negative ones included, goes to playFromAudioListIndex. Example: playIndex 2
                    // calls playFromAudioListIndex(2).
                    int playIndex = -1;
                    if (extras.containsKey(ARG_PLAY_INDEX)) {
                        playIndex = extras.getInt(ARG_PLAY_INDEX);
                    }
                    if (playIndex == -1) {
                        return;
                    }
                    playback.playFromAudioListIndex(playIndex);
                    break;
                //音频暂停
                case CUSTOM_ACTION_PAUSE:
                    // Defaults to a manual pause unless the extras carry false.
                    boolean pause = true;
                    if (extras.containsKey(ARG_PAUSE_MANUAL)) {
                        pause = extras.getBoolean(ARG_PAUSE_MANUAL);
                    }
                    playback.pause(pause);
                    break;
                //音频停止
                case CUSTOM_ACTION_STOP:
                    // Single stop: abandons focus and unregisters the unplug receiver before
                    // onStop.
                    playback.stop();
                    break;
                case CUSTOM_ACTION_STOP_ALL:
                    // Stops only the current engine and keeps focus; a repeated STOP_ALL is
                    // ignored inside stopAll.
                    playback.stopAll();
                    break;
                //强制全部暂停
                case CUSTOM_ACTION_FORCE_PAUSE_ALL:
                    playback.forcePauseAll();
                    break;
                //重新开始当前播放
                case CUSTOM_ACTION_RESTART_CURRENT_PLAY:
                    playback.restartCurrentPlay();
                    break;
                //播放器静音
                case CUSTOM_ACTION_CLOSE_VOLUME:
                    // Mute is volume 0; OPEN_VOLUME restores MEDIA_VOLUME_DEFAULT, the same level
                    // used after ducking ends.
                    playback.setVolume(0.0f);
                    break;
                case CUSTOM_ACTION_OPEN_VOLUME:
                    playback.setVolume(PlayerAdapter.MEDIA_VOLUME_DEFAULT);
                    break;
            }
        }
    }
}
