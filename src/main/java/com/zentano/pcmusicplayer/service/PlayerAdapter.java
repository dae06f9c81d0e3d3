/*
 * Base for player adapters that wrap an engine of type T and leave playback itself to the subclass
 * hooks onPlay, onPause and onStop. The final play, pause and stop methods first record an
 * INSTRUCTION_ code in curInstruction, then handle system audio focus and the headphone-unplug
 * receiver before calling the hook. An inner AudioFocusHelper reacts to focus changes: permanent
 * loss calls forcePauseAll, transient loss pauses and remembers to resume, ducking lowers the
 * volume to 0.3, and regaining focus resumes or restores full volume. updatePositionTime,
 * currentTime, lastCurrentTime and duration are shared with subclasses for position reporting.
 */
package com.zentano.pcmusicplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.playerEngine.IPlayerEngine;

/**
 * 播放器适配基类
 * 处理音频焦点和耳机拔出，对外部调用者提供开始播放，停止播放，获取播放信息的方法
 */
public abstract class PlayerAdapter<T extends IPlayerEngine> {
    protected static final String TAG = "PlayerAdapter";
    /**
     * Volume while another app holds focus with ducking allowed; 1.0 below is the normal level
     * restored when focus returns.
     */
    protected static final float MEDIA_VOLUME_DUCK = 0.3f;
    protected static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    //音频播放指令
    protected static final int INSTRUCTION_NONE = 0;
    protected static final int INSTRUCTION_SINGLE_PLAY = 1;
    protected static final int INSTRUCTION_AUDIO_LIST_PLAY = 2;
    protected static final int INSTRUCTION_SINGLE_PAUSE = 3;
    protected static final int INSTRUCTION_AUDIO_LIST_PAUSE = 4;
    protected static final int INSTRUCTION_SINGLE_FORCE_PAUSE = 5;
    protected static final int INSTRUCTION_AUDIO_LIST_FORCE_PAUSE = 6;
    protected static final int INSTRUCTION_FORCE_PAUSE_ALL = 7;
    protected static final int INSTRUCTION_SINGLE_STOP = 8;
    protected static final int INSTRUCTION_AUDIO_LIST_STOP = 9;
    protected static final int INSTRUCTION_STOP_ALL = 10;
    /**
     * The last command received; stopAll compares against it to drop a repeated stop-all.
     */
    protected int curInstruction = INSTRUCTION_NONE; //当前指令状态

    protected T mCurrentPlayer;     // 当前播放引擎

    /**
     * Guards register and unregister so each is done only once, since unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean audioNoisyReceiverRegistered = false;

    private final AudioManager audioManager;
    private final AudioFocusHelper audioFocusHelper;

    //	Handles headphones coming unplugged
    private final BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_AUDIO_BECOMING_NOISY is sent when audio output is about to move to the
            // speaker, e.g. headphones unplugged; a playing player is paused as a manual pause.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying())
                    pause(true);
            }
        }
    };
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    //处理音频焦点相关；
    private boolean playOnAudioFocus = false;
    /**
     * The application context is used so the receiver registration and the system service do not
     * hold on to a shorter-lived context.
     */
    private final Context applicationContext;
    /**
     * Default period handed to subclasses for position updates; setUpdatePositionTime replaces it.
     */
    protected int updatePositionTime = 500;


    protected long currentTime = 0;
    protected long lastCurrentTime = 0;
    protected long duration = 0;

    public PlayerAdapter(@NonNull Context context) {
        applicationContext = context.getApplicationContext();
        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        Logger.d(TAG + "::audio's mode = " + audioManager.getMode());
        audioFocusHelper = new AudioFocusHelper();
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata);

    public abstract void playFromUri(Uri uri);

    protected void seekTo(long position) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.seekTo(position);
        }
    }

    /**
     * The instruction is recorded even if focus is denied; in that case neither the receiver nor
     * onPlay runs, so nothing starts.
     */
    protected final void play() {
        curInstruction = INSTRUCTION_SINGLE_PLAY;
        if (audioFocusHelper.requestAudioFocus()) {
            registerAudioNoisyReceiver();
            onPlay();
        }
    }

    protected void stopAll() {
        // Example: two STOP_ALL in a row: the second is logged and skipped. Any other command in
        // between re-arms it. Unlike stop, focus and the unplug receiver are kept.
        if (curInstruction == INSTRUCTION_STOP_ALL) {
            Logger.d(TAG + "::发送重复指令，不执行");
            return;
        }
        curInstruction = INSTRUCTION_STOP_ALL;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop(false);
        }
    }

    /**
     * Focus is abandoned and the receiver unregistered before onStop, so a later focus change or
     * unplug does not act on a stopped player.
     */
    public final void stop() {
        curInstruction = INSTRUCTION_SINGLE_STOP;
        audioFocusHelper.abandonAudioFocus();
        unregisterAudioNoisyReceiver();
        onStop();
    }

    /**
     * manual maps to the force-pause instruction, otherwise to plain pause. While playOnAudioFocus
     * is set after a transient focus loss, only the instruction changes: focus is kept and onPause
     * is not called, so the pending resume stays possible.
     */
    public final void pause(boolean manual) {
        if (manual) {
            curInstruction = INSTRUCTION_SINGLE_FORCE_PAUSE;
        } else {
            curInstruction = INSTRUCTION_SINGLE_PAUSE;
        }
        if (!playOnAudioFocus) {
            audioFocusHelper.abandonAudioFocus();
            onPause(manual);
        }
    }

    public abstract void setVolume(float volume);

    protected abstract void onPlay();

    protected abstract void onStop();

    /**
     * 强制暂停所有音频
     */
    protected abstract void forcePauseAll();

    protected abstract void onPause(boolean manual);

    protected abstract boolean isPlaying();

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract long getDuration();

    public abstract long[] getDurationAndTime();

    public abstract void playFromAudioListIndex(int playIndex);

    protected abstract void restartCurrentPlay();

    private void registerAudioNoisyReceiver() {
        if (!audioNoisyReceiverRegistered) {
            applicationContext.registerReceiver(audioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            audioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (audioNoisyReceiverRegistered) {
            applicationContext.unregisterReceiver(audioNoisyReceiver);
            audioNoisyReceiverRegistered = false;
        }
    }

    /**
     * No range check here; the service passes only values above zero.
     */
    public void setUpdatePositionTime(int time) {
        this.updatePositionTime = time;
        Logger.d(TAG + "::setUpdatePositionTime::updatePositionTime = " + updatePositionTime);
    }

    public int getUpdatePositionTime() {
        return updatePositionTime;
    }

    private final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        /**
         * 请求永久音频焦点（AudioManager.AUDIOFOCUS_GAIN），播放不中断
         */
        private boolean requestAudioFocus() {
            Logger.i(TAG + "::AudioFocusHelper::requestAudioFocus");
            // Asks for long-term focus on the music stream with this helper as listener; any
            // result other than granted makes play() do nothing.
            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        private void abandonAudioFocus() {
            // On API 26 and up, focus is abandoned through an AudioFocusRequest built with GAIN
            // and this listener; older releases use the listener-based call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest.Builder builder = new
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(this);
                audioManager.abandonAudioFocusRequest(builder.build());

            } else {
                audioManager.abandonAudioFocus(this);
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.d(TAG + "::AudioFocusHelper onAudioFocusChange");
            switch (focusChange) {
                //long-term loss of audio focus
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss: focus is given up and the resume flag cleared, so no later
                    // GAIN restarts playback and later pause calls run normally.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AudioFocusRequest.Builder builder = new
                                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setOnAudioFocusChangeListener(this);
                        audioManager.abandonAudioFocusRequest(builder.build());
                    } else {
                        audioManager.abandonAudioFocus(this);
                    }
                    playOnAudioFocus = false;
                    forcePauseAll();
                    break;
                //短暂的失去焦点
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // The resume flag is set before forcePauseAll and only if something was
                    // playing, so a player that was already paused is not started when focus
                    // returns.
                    if (isPlaying()) {
                        playOnAudioFocus = true;
                        forcePauseAll();
                    }
                    break;
                //降低音量
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking only lowers the volume; playback continues.
                    setVolume(MEDIA_VOLUME_DUCK);
                    break;
                //重新获得焦点
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes through play(), which requests focus again and sets the single-play
                    // instruction; if already playing it undoes any duck, e.g. 0.3 back to 1.0.
                    // The flag is cleared either way.
                    if (playOnAudioFocus && !isPlaying()) {
                        play();
                    } else if (isPlaying()) {
                        setVolume(MEDIA_VOLUME_DEFAULT);
                    }
                    playOnAudioFocus = false;
                    break;
                default:
                    break;
            }
        }
    }


}
