/*
 * Declares the two sides of a model-view-presenter pair for a one-to-one video call. IView lists
 * what a presenter can tell the screen to do, such as tips, dialogs, video setup, timers and
 * leaving the channel. IPresenter lists the call operations a screen can request, covering engine
 * setup, joining and leaving channels, media controls, tokens, balance and call-state reporting.
 * All behavior comes from the implementing classes.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserEntity;

public interface IP2PVideoCallContract {
    /**
     * Every method is a command aimed at the screen. All return void except setupLocalVideo, which
     * returns a boolean result.
     */
    interface IView extends IBaseView {
        // 开启controlPanel
        void showControlPanel(boolean hadJoinedChannel, boolean cancel);

        void visibleControlPanel();

        // 显示加入频道的提示
        void showJoinChannelTips(boolean isSuccess, boolean isLeaveAndRejoin);

        // 通知对方相应视频结果
        void showUserAnswerTips();

        // 更新买家余额
        void updateBuyerBalance(long coins);

        // loadBuyerBalance error
        void getBuyerBalanceFailed(int errorCode);

        // 显示注册的弹框
        void showRegisterDialog();

        // 设置是否开启初始化本地视频采集
        void muteLocalVideoStream(boolean mute);

        boolean setupLocalVideo(int uid);

        void setupRemoteVideo(int uid);

        /**
         * The re-notice timer has a start here and a matching cancel in
         * cancelTimingReNoticeNewDial.
         */
        void startTimingReNoticeNewDial();

        void startCheckAnswerResultCountDown();

        void cancelTimingReNoticeNewDial();

        // 退出频道
        void stopTimerAndLeaveChannel(String toastTips);

        // 移除远端视频
        void removeRemoveVideo();

        // 显示初始化引擎的错误
        void showInitEngineTips(int res);

        // 初始化开启mute采集
        void initMuteLocalVideo();

        // 重新初始化引擎并创建频道
        void reInitAndCreateChannel();

        void toastTips(int res);

        void showUserOfflineTips();

        // 显示离开频道的提示事件
        void showLeaveChannelTips(boolean leaveSuccess);

        // 切换视频模式
        void switchAudioMuteUi(boolean isSuccess, boolean isMute);

        // 显示切换摄像头
        void switchCameraUi(boolean isSuccess);

        void showSwitchCameraTips(boolean isSuccess);

        // 显示充值弹框
        void showRechargeDialog(int type);

        void otherOffline();

        void perJoinChannel();

        /**
         * Receives the token state and the token of a token request; renew tells whether the token
         * renews the current one (true) or is for a first join (false).
         */
        void processToken(boolean renew, int state, String token);
    }

    interface IPresenter {
        // 获取买家的余额
        void getBuyerBalance();

        void receiptVideoCallState(@NonNull PcMsg.VideoCallState videoCallState);

        /**
         * Takes the whole call setup in one call: a Context, the app id, the own user, the peer
         * id, the channel name and four boolean flags.
         */
        void initializeAgoraEngine(Context context, String appId, UserEntity myUser, long toUserId, String channelName, boolean isInvited, boolean isBuyer, boolean isBuyerCoinsNone, boolean isVirtual);

        void joinChannel(String token);

        void initMuteLocalVideoStream(boolean mute);

        void muteLocalVideoStream(boolean mute);

        void showControlPanel();

        void leaveChannel();

        void destroy();

        void switchCamera();

        void audioMute(boolean mute);

        // 开关美颜
        void switchBeautyEffect(boolean enable);

        void cancelChannel(@NonNull PcRtc.RtcCancelType reason);

        void reportVideoDuration(int duration);

        void getRtcToken(boolean renew);

        void renewToken(String token);

        // 重置对焦
        void setCameraFocusPosition(float x, float y);

        // 重新上报新呼叫
        void reNoticeUpdateNewDial(long toUserId, int unit, int price, long balance);

        void answerRtcChannel();

        /**
         * Carries a peer id, a call state, a duration and a coin type with an amount.
         */
        void noticeVideoCallState(long toId, PcMsg.VideoCallState state, long duration, PcTypes.CoinsType type, long depleteNum);

        void createRtcChannel(long toUserId);

        void closeOrCancelRtcChannel(long interval, int deplete);

        void tryConnectAfterRechared();
    }
}
