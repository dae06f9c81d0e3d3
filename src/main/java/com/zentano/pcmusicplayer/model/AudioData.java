/*
 * A playlist of AudioInfo items with the current index, position and repeat mode, all public
 * mutable fields.
 */
package com.zentano.pcmusicplayer.model;

import java.util.ArrayList;
import java.util.List;

public class AudioData {

    public List<AudioInfo> audioInfos = new ArrayList<>();
    public int index;
    public long position;
    public int repeatMode;

    public AudioData() {

    }

    public AudioData(List<AudioInfo> audioInfos, int index) {
        this.audioInfos = audioInfos;
        this.index = index;
    }

    /**
     * Keeps repeatMode and empties the list in place, so any other holder of that list sees it
     * cleared.
     */
    public void clear() {
        index = 0;
        position = 0;
        if (null != audioInfos) {
            audioInfos.clear();
        }
    }
}
