/*
 * Declares what a playback engine offers: playback from a path, transport controls (start, pause,
 * stop, seek, fast forward, rewind), volume, and queries for state, position, duration, buffering
 * and current media id. The control calls return nothing, and results come back through the
 * Callback passed to setCallback.
 */
package com.zentano.pcmusicplayer.playerEngine;

/**
 * A playback engine as the adapters drive it; it reports state changes to its {@link Callback}.
 */
public interface IPlayerEngine {

    void play(String audioListPathName, boolean prepareOnly);

    void onDerailleur(boolean up, float mPlayingProgress);

    void onFastForward();

    void onRewind();

    void seekTo(long position);

    void start();

    void stop(boolean notifyListener);

    boolean isConnected();

    boolean isPlaying();

    int getState();

    long getCurrentPosition();

    long getDuration();

    float getVolume();

    String getCurrentMediaId();

    void setCurrentMediaId(String mediaId);

    long getBufferedPosition();

    void setState(int state);

    void updateLastKnownStreamPosition();

    void pause(boolean isManual);

    void setVolume(float volume);

    void reset();

    void setCallback(Callback callback);

    interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);

        void setCurrentMediaId(String mediaId);
    }
}
