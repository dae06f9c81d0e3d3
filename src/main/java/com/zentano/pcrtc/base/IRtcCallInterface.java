/*
 * Declares the audio and video call operations: creating, answering, cancelling and closing a
 * channel, fetching its token, reporting call state and duration, re-pricing a dial, and reading
 * price and balance. The channel lifecycle calls report through an OnOperationCallback, while the
 * reporting and lookup calls return Observables.
 */
package com.zentano.pcrtc.base;

import android.support.annotation.NonNull;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcRtc;
import com.zentano.pcproto.PcTypes;

import io.reactivex.Observable;

/**
 * Implemented by RtcCallInterfaceImpl, where the callback methods run as tasks on the common
 * thread service and the Observable methods send their request when subscribed.
 */
public interface IRtcCallInterface {

    /**
     * 创建频道
     *
     * @param toUid 发起或者接受通话的对方用户ID
     */
    Observable<PcRtc.CreateRtcChannelResponse> createRtcChannel(long toUid);

    /**
     * 接通频道
     */
    void answerRtcChannel(String channelName, OnOperationCallback callback);

    /**
     * 关闭频道和通话
     *
     * @param channelName 频道名
     */
    void closeRtcChannel(int duration, String channelName, int deplete, OnOperationCallback callback);

    /**
     * 根据频道Id获取频道Token
     */
    void getRtcToken(String channelName, OnOperationCallback callback);

    /**
     * 上报频道状态
     */
    Observable<Integer> noticeVideoCallState(long toId, String channelName, PcMsg.VideoCallState state, long duration, PcTypes.CoinsType coinsType, long recharge);

    /**
     * 回执频道状态
     */
    Observable<Integer> receiptVideoCallState(@NonNull String channelName, @NonNull PcMsg.VideoCallState state);

    /**
     * 获取通话价格和余额
     */
    Observable<PcRtc.GetPriceAndBalanceResponse> getPriceAndBalance(long toUid);

    /**
     * 重新扣费修改拨号价格
     */
    Observable<Integer> reNoticeUpdateNewDial(long toId, String channelName, int unit, int price, long balance);


    /**
     * 上报通话时长
     */
    Observable<Integer> reportVideoDuration(@NonNull String channelName, int duration);

    /**
     * 取消频道
     *
     * @param channelName 频道Id
     * @param type        取消的类型
     */
    void cancelRtcChannel(@NonNull String channelName, @NonNull PcRtc.RtcCancelType type, OnOperationCallback callback);

    /**
     * 以异步方式获取该用户钱包余额
     */
    Observable<PcCoins.CheckBalanceResponse> getUserBalance(long userId);

}
