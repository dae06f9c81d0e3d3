/*
 * Callback contract for player events, covering state changes, errors, duration and position
 * updates, and spectrum (FFT) byte data.
 */
package com.zentano.pcmusicplayer.client.listener;

public interface OnPlayStateListener {
    void onStarted();

    void onPaused(boolean isManual);

    void onStopped();

    void onCompleted();

    void onError(String errorInfo);

    void onDuration(long duration);

    void onPosition(long position);

    void onPrepared();

    // 频谱数据
    void onFft(byte[] fft);
}
