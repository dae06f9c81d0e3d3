/*
 * Transport behind ZhifuBaoRechargeImpl: each call passes the request and its response class to
 * ApiUtil.requestHttps and returns what comes back. The caller treats a null return as failure.
 */
package com.zentano.paybase.recharge.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcRecharge;

public class ZhifuBaoApiImpl implements IZhifuBaoRechargeApi {
    @Override
    public PcRecharge.NewRechargeAliOrderResponse newAliPayOrder(PcRecharge.NewRechargeAliOrderRequest request) {
        return ApiUtil.requestHttps(request, PcRecharge.NewRechargeAliOrderResponse.class);
    }

    @Override
    public PcRecharge.GetRechargeAliOrderResultResponse getAliPayResult(PcRecharge.GetRechargeAliOrderResultRequest request) {
        return ApiUtil.requestHttps(request, PcRecharge.GetRechargeAliOrderResultResponse.class);
    }
}
