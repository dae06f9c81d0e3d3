/*
 * Per-channel contract behind RechargeStrategy. It has the same order and result calls as the
 * center interface, but without PayType, because each implementation serves a single channel.
 */
package com.zentano.paybase.recharge;

import com.zentano.pccommon.param.OnOperationCallback;

import java.util.HashMap;

public interface IRechargeInterface {

    void asyncNewPayOrder( long money, long coins, String clientOrderId, int coinsType,
                          String page, long touid, long activityId, long add, OnOperationCallback callback);

    public void asyncGetPayResult(HashMap<String, Object> params, OnOperationCallback callback);
}
