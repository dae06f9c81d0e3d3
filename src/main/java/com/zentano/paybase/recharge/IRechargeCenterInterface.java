/*
 * Declares the recharge center API. The four queries return RxJava Observables. Order creation and
 * result polling report through an OnOperationCallback instead. Those two calls pick the payment
 * channel with PayType.
 */
package com.zentano.paybase.recharge;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRecharge;

import io.reactivex.Observable;

import java.util.HashMap;

public interface IRechargeCenterInterface {

    /**
     * RechargeStrategy maps only WeiXin and ZhiFuBao to a handler. A call made with Brank runs
     * nothing and never invokes its callback.
     */
    enum PayType {
        WeiXin,
        ZhiFuBao,
        Brank
    }

    /**
     * 支付币的支付项
     *
     * @param coinsType
     * @return
     */
    Observable<PcRecharge.GetRechargeCoinsConfigsResponse> asyncRechargeCoinsCfg(int coinsType);

    /**
     * 获取支付币的日志
     *
     * @param page
     * @return
     */
    Observable<PcCoins.GetNewCoinsLogsResponse> asyncGetCoinsLogs(int page);

    /**
     * 获取糖果币的日志
     *
     * @param page
     * @return
     */
    Observable<PcCoins.GetDiamondLogsResponse> asyncGetDiamonLogs(int page);

    /**
     * 检查余额
     *
     * @return
     */
    Observable<PcCoins.CheckBalanceResponse> asyncCheckBalance();

    /**
     * 获取订单号
     *
     * @param money        价格
     */
    public void asyncNewPayOrder(long money, long coins, String clientOrderId, int coinsType, PayType payType,
                                 String page, long touid, long activityId, long add,
                                 OnOperationCallback callback);

    /**
     * 轮询查询结果
     *
     * @param payType
     * @param params
     * @param callback
     */
    public void asyncGetPayResult(PayType payType, HashMap<String, Object> params, OnOperationCallback callback);

}
