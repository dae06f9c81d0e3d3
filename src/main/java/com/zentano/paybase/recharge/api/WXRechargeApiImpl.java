/*
 * Sends WX order creation and result queries through ApiUtil.requestHttps and returns its response
 * unchanged.
 */
package com.zentano.paybase.recharge.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcRecharge;

public class WXRechargeApiImpl implements IWXRechargeApi {

    /**
     * The response class passed alongside the request selects the type requestHttps returns.
     */
    @Override
    public PcRecharge.NewRechargeWXOrderResponse newWxPayOrder(PcRecharge.NewRechargeWXOrderRequest request) {
        return ApiUtil.requestHttps(request, PcRecharge.NewRechargeWXOrderResponse.class);
    }

    @Override
    public PcRecharge.GetRechargeWXOrderResultResponse getWxPayResult(PcRecharge.GetRechargeWXOrderResultRequest request) {
        return ApiUtil.requestHttps(request,PcRecharge.GetRechargeWXOrderResultResponse.class);
    }
}
