/*
 * Declares the engine events AgoraManager forwards to its registered listener. Each method takes
 * the same arguments as the matching IRtcEngineEventHandler callback, and an implementer must
 * handle all ten.
 */
package com.zentano.pcrtc.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

public interface IRtcEngineEventListener {

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onTokenPrivilegeWillExpire(String token);

    void onRequestToken();

    void onConnectionStateChanged(int state, int reason);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserMuteVideo(int uid, boolean muted);
}
