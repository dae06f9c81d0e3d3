/*
 * Keeps one process-wide queue object that owns the active list of AudioInfo entries (an
 * AudioData) and a map of other lists cached by id. Switching lists with setAudioList shifts the
 * current id into mLastAudioList, stamps the outgoing list's position with the given time and
 * stores it in the map under that id, so setAudioListByKey can bring it back later. Insert, size
 * and URL lookups all work on the active list and treat a null list or a null entry list as empty.
 */
package com.zentano.pcmusicplayer.service;

import android.text.TextUtils;

import com.zentano.pclogger.Logger;
import com.zentano.pcmusicplayer.model.AudioData;
import com.zentano.pcmusicplayer.model.AudioInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioQueue {
    private static final String TAG = "AudioQueue";
    public static final String QUEUE_DEFAULT = "QUEUE_DEFAULT";
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile AudioQueue instance;
    //当前音频列表
    public String mCurrentAudioList = QUEUE_DEFAULT;
    /**
     * Id of the list that was active before the latest setAudioList call; it is the key the
     * outgoing list is cached under.
     */
    public String mLastAudioList = QUEUE_DEFAULT;
    //当前的音频队列
    private AudioData mAudioList = new AudioData();
    //音频列表缓存
    private Map<String, AudioData> mAudioMap = new HashMap<String, AudioData>();

    private AudioQueue() {
    }

    /**
     * Double-checked locking: the unlocked null test skips the monitor once the instance exists,
     * and the second test inside the lock stops two racing threads from each creating one.
     */
    public static AudioQueue getInstance() {
        if (instance == null) {
            synchronized (AudioQueue.class) {
                if (instance == null) {
                    instance = new AudioQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Passes an empty id, which the three-argument overload turns into QUEUE_DEFAULT.
     */
    public void setAudioList(long time, AudioData audioData) {
        setAudioList("", time, audioData);
    }

    /**
     * The id shift must come before caching, because setLastAudioList keys the outgoing list by
     * mLastAudioList. Example: current "A", call with "B" and time 30: last becomes "A", current
     * becomes "B", and the old list gets position 30 and is stored under "A".
     */
    public void setAudioList(String audioListId, long time, AudioData audioData) {
        mLastAudioList = mCurrentAudioList;
        mCurrentAudioList = TextUtils.isEmpty(audioListId) ? AudioQueue.QUEUE_DEFAULT : audioListId;
        //缓存上一个音频列表
        setLastAudioList(time);
        //音频列表缺省情况
        if (mAudioList == null) {
            mAudioList = new AudioData();
        }
        // A null audioData leaves the previous list active, so the same object is both active and
        // cached under the old id.
        if (audioData != null) {
            mAudioList = audioData;
        }
    }

    /**
     * 缓存上一个音频列表及其播放位置
     */
    private void setLastAudioList(long time) {
        if (mAudioMap == null) {
            mAudioMap = new HashMap<String, AudioData>();    //初始化
        }
        // The position is written onto the list object itself, and the map keeps that reference
        // rather than a copy.
        if (mAudioList != null) {
            mAudioList.position = time;
            mAudioMap.put(mLastAudioList, mAudioList);
        }
    }

    /**
     * 根据key 切换到缓存的音频列表
     *
     * @param audioListKey
     */
    public AudioData setAudioListByKey(String audioListKey, long time) {
        if (mAudioMap == null) {
            return null;
        }
        // On a hit, the two-argument overload is used, so mCurrentAudioList becomes QUEUE_DEFAULT
        // rather than audioListKey, and the list that was active is cached under the previous
        // current id.
        AudioData audioData = mAudioMap.get(audioListKey);
        if (audioData != null) {
            setAudioList(time, audioData);
        }
        return audioData;
    }

    //音频队列操作
    public boolean insertAudio(int index, AudioInfo audioInfo) {
        Logger.d("audioListPlayer::index = " + index + ", url = " + audioInfo);
        // Valid indexes run from 0 to size inclusive, so index equal to size appends. Example:
        // with 3 entries, index 3 adds at the end and index 4 returns false with nothing changed.
        if (index >= 0 && audioInfo != null && index <= getAudioListSize()) {
            Logger.d("audioListPlayer::insert");
            if (mAudioList == null) {
                mAudioList = new AudioData();
            }
            if (mAudioList.audioInfos == null) {
                mAudioList.audioInfos = new ArrayList<AudioInfo>();
            }
            mAudioList.audioInfos.add(index, audioInfo);
            return true;
        }
        return false;
    }

    public boolean insertAudioUrl(int index, List<AudioInfo> audioInfos) {
        // Same range as insertAudio; the whole list goes in, in order, starting at index, and an
        // empty list still returns true.
        if (index >= 0 && audioInfos != null && index <= getAudioListSize()) {
            //插入到队列
            if (mAudioList == null) {
                mAudioList = new AudioData();
            }
            if (mAudioList.audioInfos == null) {
                mAudioList.audioInfos = new ArrayList<AudioInfo>();
            }
            //添加音乐到队列index
            mAudioList.audioInfos.addAll(index, audioInfos);
            return true;
        }
        return false;
    }

    public List<AudioInfo> getAudioList() {
        // Dereferences mAudioList without the null check getAudioListSize makes, and returns the
        // live backing list, so a caller's changes alter the queue.
        if (mAudioList.audioInfos == null)
            return null;

        return mAudioList.audioInfos;
    }

    /**
     * A negative index, an index at or past the size, or a null entry all give "" instead of null.
     */
    public String getAudioUrl(int index) {
        if (index < 0) {
            return "";
        }
        if (mAudioList != null && mAudioList.audioInfos != null && mAudioList.audioInfos.size() > index) {
            AudioInfo audioInfo = mAudioList.audioInfos.get(index);
            if (audioInfo == null) {
                return "";
            }
            return audioInfo.songUrl;
        }
        return "";
    }

    //获取当前音频列表大小
    public int getAudioListSize() {
        if (mAudioList == null) {
            return 0;
        }
        if (null == mAudioList.audioInfos) {
            return 0;
        }
        return mAudioList.audioInfos.size();
    }

    //清空当前音频列表
    public void clearAudioUrlList() {
        // Works only on the active list; lists cached in mAudioMap stay as they are.
        mAudioList.clear();
    }

    public void clearAudioListMap() {
        if (mAudioMap != null) {
            mAudioMap.clear();
        }
    }

    //放入当前的audioList队列
    public void putAudioList(String audioLit, AudioData audioData, long time) {
        if (mAudioMap == null) {
            mAudioMap = new HashMap<String, AudioData>();    //初始化
        }
        // The list is stored under its key before switching, and setAudioList then also caches the
        // previously active list under the previous current id. An empty key is stored as "" while
        // the current id becomes QUEUE_DEFAULT.
        mAudioMap.put(audioLit, audioData);
        setAudioList(audioLit, time, audioData);
    }

    //获取当前的audioList队列
    public AudioData getAudioList(String audioLit) {
        if (mAudioMap == null) {
            return null;
        }
        return mAudioMap.get(audioLit);
    }

    //移除某个audioList队列
    public void removeAudioList(String audioLit) {
        if (mAudioMap == null) {
            return;
        }
        mAudioMap.remove(audioLit);
    }

    /**
     * Resets the last id and both list stores, but leaves mCurrentAudioList unchanged.
     */
    private void clearAll() {
        clearAudioUrlList();
        mLastAudioList = QUEUE_DEFAULT;
        clearAudioListMap();
    }
}
