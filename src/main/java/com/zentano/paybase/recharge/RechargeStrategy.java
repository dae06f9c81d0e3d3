/*
 * Maps a PayType to one of two channel handlers, both created with the strategy. It forwards order
 * and result calls to that handler, dropping the PayType argument.
 */
package com.zentano.paybase.recharge;

import com.zentano.pccommon.param.OnOperationCallback;

import java.util.HashMap;

/**
 * 充值中心支付方式的策略
 */
public class RechargeStrategy {

    /**
     * Each handler lives as long as this strategy and is reused for every call of its type.
     */
    private IRechargeInterface zhifubao = new ZhifuBaoRechargeImpl();
    private IRechargeInterface weixin = new WXRechargeImpl();

    /**
     * 根据不同的支付类型，派发获取订单号的请求
     *
     * @param coinsType 购买的币种
     * @param payType 支付方式
     */
    /** package */
    void dispatchNewPayOrder(long money, long coins, String clientOrderId, int coinsType,
                             IRechargeCenterInterface.PayType payType,
                             String page, long touid, long activityId, long add, OnOperationCallback callback) {
        IRechargeInterface recharge = getRechargeByType(payType);
        // With no handler, for example Brank, the call ends here and the callback is never told
        // anything.
        if (recharge != null) {
            recharge.asyncNewPayOrder(money, coins, clientOrderId,
                    coinsType, page, touid, activityId, add, callback);

        }
    }

    /**
     * 根据支付方式的不同，派发轮询支付结果
     *
     * @param payType
     * @param callback
     */
    /** package */
    void dispatchPayResult(IRechargeCenterInterface.PayType payType, HashMap<String, Object> params,
                           OnOperationCallback callback) {
        IRechargeInterface recharge = getRechargeByType(payType);
        if (recharge != null) {
            recharge.asyncGetPayResult(params, callback);
        }
    }

    private IRechargeInterface getRechargeByType(IRechargeCenterInterface.PayType payType) {
        IRechargeInterface recharge = null;
        // Switching on a null payType throws NullPointerException, so callers must always pass a
        // value.
        switch (payType) {
            case WeiXin:
                recharge = weixin;
                break;
            case ZhiFuBao:
                recharge = zhifubao;
                break;
        }
        return recharge;
    }


}
