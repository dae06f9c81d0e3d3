/*
 * Subclasses must handle state changes; the completion callback does nothing by default.
 */
package com.zentano.pcmusicplayer.service;

import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackInfoListener {
    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    public void onPlaybackCompleted() {
    }
}
