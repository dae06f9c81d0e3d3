/*
 * Acts as a process-wide client for a media-browser music service. init binds a MediaBrowserCompat
 * to MusicService, and when the connection callback fires it builds a MediaControllerCompat whose
 * transport controls carry the play, pause, seek, mode and custom-action requests. Until that
 * happens, transportControls is null, the command methods do nothing, and isPlaying, the mode
 * getters and getPlaybackState return false, -1 or null. The playlist variants store an AudioData
 * in AudioQueue before playing the chosen URL, and http URLs play only on Wi-Fi or when the
 * mobile-data setting allows it. A separate listener list fans out playback events that other code
 * pushes in through the on* methods.
 */
package com.zentano.pcmusicplayer.client;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.client.listener.OnPlayStateListener;
import com.zentano.pcmusicplayer.model.AudioData;
import com.zentano.pcmusicplayer.model.AudioInfo;
import com.zentano.pcmusicplayer.playerEngine.IPlayerEngine;
import com.zentano.pcmusicplayer.service.AudioQueue;
import com.zentano.pcmusicplayer.service.MusicService;
import com.zentano.pcmusicplayer.settings.SettingConfig;
import com.zentano.pcmusicplayer.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MusicManager {
    private static final String TAG = "MusicManager";
    /**
     * Used only for its current position, which the playlist methods hand to AudioQueue. It is
     * null until setPlayerEngine is called, and in that case 0 is passed instead.
     */
    private IPlayerEngine mPlayerEngine;

    private MusicManager() {
    }

    private static MusicManager instance;

    /**
     * Created lazily with a double check, so the lock is taken only while instance is still null.
     */
    public static MusicManager getInstance() {
        if (instance == null) {
            synchronized (MusicManager.class) {
                if (instance == null) {
                    instance = new MusicManager();
                }
            }
        }

        return instance;
    }

    public IPlayerEngine getPlayerEngine() {
        return mPlayerEngine;
    }

    public void setPlayerEngine(IPlayerEngine playerEngine) {
        this.mPlayerEngine = playerEngine;
    }

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private Context context = null;
    /**
     * Null until onConnected builds the session controller, and null again after release. Each
     * command method checks it and otherwise returns without effect.
     */
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Keeps listeners in registration order. Registering the same listener twice adds it twice, so
     * it then receives each event twice.
     */
    private List<OnPlayStateListener> mOnPlayStateListeners = new ArrayList<>();


    public boolean isPlaying() {
        if (mediaController == null)
            return false;
        PlaybackStateCompat playbackState = mediaController.getPlaybackState();

        if (playbackState == null) {
            return false;
        }

        // Buffering counts as playing, so a track that is still loading reports true.
        return playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING;
    }

    public void mute(boolean isOpen) {
        if (null == transportControls) {
            return;
        }

        // isOpen true sends CUSTOM_ACTION_CLOSE_VOLUME and false sends CUSTOM_ACTION_OPEN_VOLUME;
        // both carry no arguments.
        if (isOpen) {
            transportControls.sendCustomAction(MusicService.CUSTOM_ACTION_CLOSE_VOLUME, null);
        } else {
            transportControls.sendCustomAction(MusicService.CUSTOM_ACTION_OPEN_VOLUME, null);
        }
    }

    public void playMusic() {
        if (transportControls != null) {
            transportControls.play();
        }
    }

    /**
     * Sends the same argument-free play() as playMusic(); no queue is set here.
     */
    public void playLastList() {
        if (transportControls != null) {
            transportControls.play();
        }
    }

    public void playMusic(String audioUrl) {
        playMusic(audioUrl, 0);
    }

    public void playMusic(String audioUrl, int progress) {
        Logger.d("Player::playMusic path = " + audioUrl);
        // A null or empty URL is dropped with a log before any network check.
        if (TextUtils.isEmpty(audioUrl)) {
            Logger.i("Player::playMusic path = null");
            return;
        }

        if (transportControls != null) {
            // Only URLs that begin with "http", which also covers "https", are gated by
            // isAllowPlay. Local paths and other schemes play whatever the network state.
            if ((audioUrl.startsWith("https") || audioUrl.startsWith("http"))
                    && !isAllowPlay()) {
                Logger.d("disallow play");
                return;
            }
            Logger.d("allowPlay, try to play from uri");
            Uri uri = Uri.parse(audioUrl);

            transportControls.playFromUri(uri, null);

            // The seek is sent right after playFromUri. A progress of 0 or below skips it, so
            // playMusic(url) starts from the beginning.
            if (progress > 0) {
                seekTo(progress);
            }
        } else {
            Logger.i("Player::playMusic transportControls = null");
        }
    }

    /**
     * 设置播放队列并直接播放
     *
     * @param audioInfoList
     * @param playIndex
     */
    public void playMusic(List<AudioInfo> audioInfoList, int playIndex) {
        if (audioInfoList != null) {
            // The current engine position, or 0 without an engine, goes to AudioQueue along with
            // the new list. With a null list the existing queue is kept, and playIndex indexes
            // into that queue.
            AudioQueue.getInstance().setAudioList(mPlayerEngine != null ? mPlayerEngine.getCurrentPosition() : 0, new AudioData(audioInfoList, playIndex));
        }
        // If the queue yields an empty URL for playIndex, playMusic(String) stops at its empty
        // check.
        playMusic(AudioQueue.getInstance().getAudioUrl(playIndex));
    }

    public void playMusic(String key, List<AudioInfo> audioInfoList, int playIndex) {
        if (audioInfoList != null) {
            AudioData audioData = new AudioData(audioInfoList, playIndex);
            long currentPosition = mPlayerEngine != null ? mPlayerEngine.getCurrentPosition() : 0;
            // Stores the list under key so playMusicByKey can restore it later, and also makes it
            // the active queue.
            AudioQueue.getInstance().putAudioList(key, audioData, currentPosition);
            AudioQueue.getInstance().setAudioList(currentPosition, audioData);
        }
        playMusic(AudioQueue.getInstance().getAudioUrl(playIndex));
    }

    /**
     * 根据key播放歌单列表
     *
     * @param key
     */
    public void playMusicByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        AudioData audioData = AudioQueue.getInstance().setAudioListByKey(key, mPlayerEngine != null ? mPlayerEngine.getCurrentPosition() : 0);
        // Plays only when the restored list is non-empty and its saved index is in range. For
        // example, index 3 with a 3-song list plays nothing.
        if (audioData != null && audioData.audioInfos != null && audioData.audioInfos.size() > 0
                && audioData.index >= 0 && audioData.index < audioData.audioInfos.size()) {
            AudioInfo audioInfo = audioData.audioInfos.get(audioData.index);
            if (audioInfo != null) {
                playMusic(audioInfo.songUrl);
            }
        }
    }

    public void pause() {
        if (transportControls != null) {
            Bundle bundle = new Bundle();
            // The pause is sent as CUSTOM_ACTION_PAUSE with ARG_PAUSE_MANUAL set to true, not
            // through transportControls.pause().
            bundle.putBoolean(MusicService.ARG_PAUSE_MANUAL, true);
            transportControls.sendCustomAction(MusicService.CUSTOM_ACTION_PAUSE, bundle);
        }
    }

    public void stop() {
        Logger.i("try to stop");
        if (transportControls != null) {
            Logger.i("transportControls is not null, try stopping...");
            transportControls.stop();
        }
    }

    public void sendCustomAction(String action, Bundle arg) {
        Logger.i("sendCustomAction::action = " + action + ", arg = " + arg);
        if (transportControls != null) {
            transportControls.sendCustomAction(action, arg);
        } else {
            Logger.i("sendCustomAction::transportControls is null, do nothing...");
        }
    }


    public void seekTo(long pos) {
        if (transportControls != null) {
            transportControls.seekTo(pos);
        }
    }

    public void skipToNext() {
        if (transportControls != null) {
            transportControls.skipToNext();
        }
    }

    /**
     * 设置随机播放
     *
     * @param shuffleMode
     */
    public void setShuffleMode(int shuffleMode) {
        if (transportControls != null) {
            transportControls.setShuffleMode(shuffleMode);
        }
    }

    /**
     * 获取随机播放
     */
    public int getShuffleMode() {
        if (mediaController != null) {
            return mediaController.getShuffleMode();
        }
        // Returns -1 when no controller has been connected yet.
        return -1;
    }

    /**
     * 设置播放模式
     *
     * @param repeatMode
     */
    public void setRepeatMode(int repeatMode) {
        if (transportControls != null) {
            transportControls.setRepeatMode(repeatMode);
        }
    }

    /**
     * 获取播放模式
     */
    public int getRepeatMode() {
        if (mediaController != null) {
            return mediaController.getRepeatMode();
        }
        return -1;
    }

    public void init(Context context) {
        // Stores the application context, so the singleton keeps no reference to the caller's
        // context.
        this.context = context.getApplicationContext();

        this.mediaBrowser = new MediaBrowserCompat(this.context,
                new ComponentName(this.context, MusicService.class), this.connectionCallback, null);

        // Loads the ijkplayer native libraries once per process before the service connection
        // starts.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        connect();
    }


    public void connect() {
        Logger.d("Player::connect");
        if (mediaBrowser == null) {
            Logger.d("MusicManagerPlayer::mediaBrowser = null");
            return;
        }

        // Skips a browser that is already connected. Exceptions from connect() are logged and
        // swallowed, leaving transportControls null.
        if (!isConnected()) {
            try {
                Logger.d("Player::mediaBrowser try to connect...");
                mediaBrowser.connect();
            } catch (Exception e) {
                Logger.w("Player::connect failed : " + e.getMessage());
            }
        } else {
            Logger.d("Player:mediaBrowser is connected.");
        }
    }

    /**
     * Drops the controller reference before disconnecting the browser; transportControls is left
     * for release() to clear.
     */
    private void disconnect() {
        if (mediaController != null) {
            mediaController = null;
        }
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
        }
    }

    public void release() {
        disconnect();
        // transportControls is still held after disconnect, so stop() is sent through it before it
        // is set to null. From then on, each command method does nothing until the next
        // connection.
        if (transportControls != null) {
            transportControls.stop();
            transportControls = null;
        }
    }

    public boolean isConnected() {
        return mediaBrowser != null && mediaBrowser.isConnected();
    }

    /**
     * Only onConnected is overridden, so a failed or suspended connection leaves the controller
     * fields as they were.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

        @Override
        public void onConnected() {
            Logger.d("MusicManagerPlayer onConnected");
            try {
                // Both RemoteException and any other exception are logged, so a failed session
                // hookup leaves the manager without controls instead of propagating.
                connectToSession(mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                Logger.e("MusicManagerPlayer could not connect media controller");
            } catch (Exception e) {
                Logger.e("MusicManagerPlayer could not connect media controller");
            }
        }
    };

    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        // Uses the stored context, so init must have run before any connection.
        mediaController = new MediaControllerCompat(context, token);
        transportControls = mediaController.getTransportControls();
    }

    public PlaybackStateCompat getPlaybackState() {
        if (mediaController == null) {
            return null;
        }
        return mediaController.getPlaybackState();
    }

    public void registerOnPlayStateListener(OnPlayStateListener playStateListener, boolean isRegister) {
        if (playStateListener == null) {
            return;
        }
        if (isRegister) {
            this.mOnPlayStateListeners.add(playStateListener);
        } else {
            // Removes a single matching entry; a listener registered twice needs two removals.
            this.mOnPlayStateListeners.remove(playStateListener);
        }
    }

    public boolean removeAllOnPlayStateListener() {
        // Returns true in both branches.
        if (mOnPlayStateListeners != null) {
            mOnPlayStateListeners.clear();
            return true;
        }
        return true;
    }

    public void onPosition(long pos) {
        // This index loop reads size() on each pass and skips null entries. Each on* dispatcher
        // below works the same way.
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onPosition(pos);
            }
        }
    }

    public void onFft(byte[] fft) {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onFft(fft);
            }
        }
    }

    public void onError(String msg) {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onError(msg);
            }
        }
    }

    public void onDuration(long duration) {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onDuration(duration);
            }
        }
    }

    public void onPrepared() {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onPrepared();
            }
        }
    }

    public void onStart() {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onStarted();
            }
        }
    }

    public void onStop() {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onStopped();
            }
        }
    }

    public void onPause(boolean isPause) {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onPaused(isPause);
            }
        }
    }

    public void onComplete() {
        for (int index = 0; index < mOnPlayStateListeners.size(); index++) {
            OnPlayStateListener playStateListener = mOnPlayStateListeners.get(index);
            if (playStateListener != null) {
                playStateListener.onCompleted();
            }
        }
    }

    public boolean isNetWorkAllow() {
        boolean isNetWorkAllow = false;
        // Without any connection, playback is refused regardless of the setting.
        if (!NetUtils.isConnected(context)) {
            return isNetWorkAllow;
        }
        // Wi-Fi is allowed outright; on any other connected network the answer depends on
        // SettingConfig.isGPRSPlayAllowed. For example, mobile data with the setting off returns
        // false.
        if (NetUtils.isWIFI(context) || SettingConfig.isGPRSPlayAllowed(context)) {
            isNetWorkAllow = true;
        }
        return isNetWorkAllow;
    }

    /**
     * 是否允许播放
     */
    public boolean isAllowPlay() {
        // Only network conditions decide the result, and playMusic(String) consults it for http
        // URLs.
        Logger.i("isAllowPlay = " + isNetWorkAllow());
        return isNetWorkAllow();
    }
}
