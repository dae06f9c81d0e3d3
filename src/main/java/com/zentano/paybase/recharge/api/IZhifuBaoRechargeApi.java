/*
 * Blocking calls used by ZhifuBaoRechargeImpl to create an order and fetch its result, each
 * returning the matching response.
 */
package com.zentano.paybase.recharge.api;

import com.zentano.pcproto.PcRecharge;

public interface IZhifuBaoRechargeApi {

    PcRecharge.NewRechargeAliOrderResponse newAliPayOrder(PcRecharge.NewRechargeAliOrderRequest request);

    PcRecharge.GetRechargeAliOrderResultResponse getAliPayResult(PcRecharge.GetRechargeAliOrderResultRequest request);

}
