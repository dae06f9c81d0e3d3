package com.zentano.pcrtc.base;

import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcCoins;

import io.reactivex.Observable;

/**
 * toId is sent as the request's toUserId. diamonds and number are passed to the request unchanged.
 */
public interface IGiftInterface {

    /**
     * 获取礼物列表
     */
    Observable<PcCfg.GetGiftsResponse> asyncGetGifts();

    /**
     * 购买礼物
     *
     * @param channelName 频道名
     * @param giftId      礼物id
     * @param diamonds    礼物价格
     * @param number      礼物数量
     * @param toId        礼物接收方
     */
    Observable<Integer> asyncTradeDiamonds(String channelName, long giftId, long diamonds, int number, long toId);

    /**
     * 获取钱包余额
     */
    Observable<PcCoins.CheckBalanceResponse> asyncCheckBalance();

}
