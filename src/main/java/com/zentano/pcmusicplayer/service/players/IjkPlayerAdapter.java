/*
 * Plays tracks through an IJK-based engine and turns the engine's numeric status codes into
 * MediaSession playback states. A request from a media id, a URI or an AudioQueue index is
 * resolved to a path. playPath then stops everything, creates the engine on first use (registering
 * this adapter as its callback and handing it to MusicManager) and starts it. The engine calls
 * back onPlaybackStatusChanged and onError, which forward to MusicManager and the
 * PlaybackInfoListener. Reading duration or position also pushes the value to MusicManager, so
 * polling keeps the client updated.
 */
package com.zentano.pcmusicplayer.service.players;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.client.MusicManager;
import com.zentano.pcmusicplayer.playerEngine.IJkPlayerEngine;
import com.zentano.pcmusicplayer.playerEngine.IPlayerEngine;
import com.zentano.pcmusicplayer.service.AudioQueue;
import com.zentano.pcmusicplayer.service.PlaybackInfoListener;
import com.zentano.pcmusicplayer.service.PlayerAdapter;
import com.zentano.pcmusicplayer.service.contentcatalogs.MusicLibrary;

public class IjkPlayerAdapter extends PlayerAdapter<IJkPlayerEngine> implements IPlayerEngine.Callback{
    private static final String TAG = "IjkPlayerAdapter";
    private static final boolean audioListNeedFft = false;

    /**
     * Receives every PlaybackStateCompat built in onPlaybackStatusChanged.
     */
    private PlaybackInfoListener playbackInfoListener;
    private MediaMetadataCompat currentMedia;
    public IjkPlayerAdapter(@NonNull Context context, PlaybackInfoListener listener) {
        super(context);
        playbackInfoListener = listener;

    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        if (metadata == null ||metadata.getDescription()==null)
            return;
        // Set before the path lookup, so it holds the requested item even when no path is found
        // and nothing plays.
        currentMedia = metadata;
        String path = metadata.getDescription().getMediaId();
        if (path==null)
            return;
        // The media id must be the decimal number it was registered under in MusicLibrary, or
        // Long.parseLong throws NumberFormatException; an unregistered id yields null, which
        // playPath ignores.
        String url = MusicLibrary.getInstance().getMusicPathName(Long.parseLong(path));
        playPath(url);
    }

    private void playPath(String url){
        // A null or empty URL is only logged, and because stopAll has not run yet, any current
        // playback keeps going.
        if (TextUtils.isEmpty(url)) {
            Logger.d(TAG + "::audioListPlayer path is null");

            return;
        }

        //安全起见，先停止所有播放
        stopAll();
        initMediaPlayer(); //初始化play
        if (mCurrentPlayer != null) {
            mCurrentPlayer.play(url, true);
        }
    }

    private void playbackOnError(String error){
        MusicManager.getInstance().onError(error);
    }

    /**
     * The engine is created once and reused for later tracks; the callback is set before any play
     * call, so status and error events from the first track reach this adapter.
     */
    private void initMediaPlayer() {
        if (mCurrentPlayer == null) {
            mCurrentPlayer = new IJkPlayerEngine();
            mCurrentPlayer.setCallback(this);
            MusicManager.getInstance().setPlayerEngine(mCurrentPlayer);
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return currentMedia;
    }

    /**
     * 获取时长和当前播放位置
     *
     * @return {时长, 当前位置}
     */
    @Override
    public long[] getDurationAndTime() {
        // Duration is read before position, and each read also notifies MusicManager.
        long duration = getDuration();
        long currentTime = getCurrentTime();
        return new long[]{duration, currentTime};
    }

    @Override
    public long getDuration(){
        // With no engine, or while the engine reports state 7, the duration is reported as 0.
        if (mCurrentPlayer == null || mCurrentPlayer.getState() == 7) {
            MusicManager.getInstance().onDuration(0L);
            return 0;
        }
        long duration = mCurrentPlayer.getDuration();
        // An engine duration of 0 falls back to the duration field inherited from PlayerAdapter:
        // engine 0 with a stored 103000 returns and reports 103000.
        if (duration == 0) {
            duration = this.duration;
        }
        MusicManager.getInstance().onDuration(duration);
        return duration;
    }

    private long getCurrentTime() {
        if (mCurrentPlayer == null || mCurrentPlayer.getState() == 7) {
            MusicManager.getInstance().onPosition(0L);
            return 0;
        }
        long currentTime = mCurrentPlayer.getCurrentPosition();
        // A position of 0 is replaced first by the inherited currentTime when it is non-zero,
        // otherwise by lastCurrentTime: engine 0, currentTime 0 and lastCurrentTime 45000 give
        // 45000.
        if (currentTime == 0) {
            if (this.currentTime != 0) {
                currentTime = this.currentTime;
            }else{
                currentTime = lastCurrentTime;
            }

        }
        MusicManager.getInstance().onPosition(currentTime);
        return currentTime;
    }

    @Override
    protected boolean isPlaying() {
        if (mCurrentPlayer == null)
            return false;
        return mCurrentPlayer.isPlaying();
    }

    /**
     * 给URL分配播放器、设置播放器回调
     *
     * @param mediaUri
     */
    @Override
    public void playFromUri(Uri mediaUri) {
        // The single-play instruction is recorded even when mediaUri is null and nothing plays.
        curInstruction = INSTRUCTION_SINGLE_PLAY;
        if (mediaUri != null) {
            Logger.d(TAG + " playFromUri uri = " + mediaUri.toString());
            playPath(mediaUri.toString());
        }
    }

    @Override
    public void playFromAudioListIndex(int audioListIndex) {
        // AudioQueue resolves the index, and a null or empty URL is left to the check in playPath.
        curInstruction = INSTRUCTION_AUDIO_LIST_PLAY;
        String url =  AudioQueue.getInstance().getAudioUrl(audioListIndex);
        Logger.d(TAG + " playFromAudioListIndex:: index = " + audioListIndex);
        playPath(url);
    }

    @Override
    protected void forcePauseAll() {
        // Recorded before pausing, and set even when no engine exists yet.
        curInstruction = INSTRUCTION_FORCE_PAUSE_ALL;
        if (mCurrentPlayer != null) {
            // Always passes true, unlike onPause, which passes the caller's flag through.
            mCurrentPlayer.pause(true);
        }
    }

    @Override
    protected void restartCurrentPlay() {
        // Both this and onPlay only resume the existing engine with start(), and neither creates
        // one, so they do nothing before the first play.
        if (mCurrentPlayer != null) {
            mCurrentPlayer.start();
        }
    }

    @Override
    protected void onPlay() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.start();
        }
    }

    @Override
    protected void onPause(boolean needForce) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.pause(needForce);
        }
    }

    /**
     * 停止当前播放器
     */
    @Override
    protected void onStop(){
        Logger.d(TAG + " onStop");
        if (mCurrentPlayer != null) {
            // The engine is stopped but kept, so the next playPath reuses it.
            mCurrentPlayer.stop(false);
        }
    }

    /**
     * 设置播放器音量
     *
     * @param status
     */
    @Override
    public void setVolume(float status) {
        Logger.d(TAG + " setVolume");
        if (mCurrentPlayer != null) {
            mCurrentPlayer.setVolume(status);

        }

    }

    /**
     * Does nothing; the completion notice to MusicManager comes from status 0 in
     * updateStateWithState instead.
     */
    @Override
    public void onCompletion() {

    }

    @Override
    public void onError(@NonNull String errorInfo) {
        // Engine errors go to MusicManager.onError only, not to the PlaybackInfoListener.
        playbackOnError(errorInfo);
    }

    private void reset() {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.reset();
        }

        System.gc();
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
    }

    // 状态值: 0 结束, 1 停止, 2 暂停, 3 播放中
    private void updateStateWithState(int state) {
        // Any code without a case, such as 7, sends nothing to MusicManager.
        Logger.d("Player updateStateWithState newState = " + state);
        switch (state) {
            case 1:
                MusicManager.getInstance().onStop();
                break;
            case 3:
                MusicManager.getInstance().onStart();
                break;
            case 2:
                MusicManager.getInstance().onPause(false);
                break;
            case 0:
                MusicManager.getInstance().onComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlaybackStatusChanged(int newState) {
        // Status changes are ignored until initMediaPlayer has created the engine.
        if (mCurrentPlayer == null) {
            Logger.e("还未设置playType的类型，无法设置新的state");
            return;
        }
        PlaybackStateCompat.Builder stateBuilder =
                new PlaybackStateCompat.Builder().setActions(getAvailableActions(newState));
        // The position is read from the engine at the moment of the change, with playback speed
        // 1.0.
        stateBuilder.setState(toPlaybackState(newState), mCurrentPlayer.getCurrentPosition(), 1.0f);

        // MusicManager is told before the listener receives the new state.
        updateStateWithState(newState);
        playbackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Codes 0 and 1 both become STATE_STOPPED, and any other code becomes STATE_NONE.
     */
    private int toPlaybackState(int state) {
        switch (state) {
            case 3:
                return PlaybackStateCompat.STATE_PLAYING;
            case 2:
                return PlaybackStateCompat.STATE_PAUSED;
            case 1:
            case 0:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * 根据播放器状态，显示可用的操作范围
     *
     * @param playState 播放器状态
     * @return 可用的操作
     */
    private long getAvailableActions(int playState) {
        // Every code allows playing from a media id or a search and skipping next or previous.
        // Playing (3) adds stop, pause and seek but not play, paused (2) adds play and stop, and
        // stopped (1) adds play and pause. Any other code, including 0, gets play, pause,
        // play-pause and stop, but no seek.
        long actions;
        switch (playState) {
            case 1:
                actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE;
                break;
            case 3:
                actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case 2:
                actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }
}
