/*
 * Blocking calls that create a WX recharge order and fetch its result, each returning the matching
 * response.
 */
package com.zentano.paybase.recharge.api;

import com.zentano.pcproto.PcRecharge;

public interface IWXRechargeApi {

    PcRecharge.NewRechargeWXOrderResponse newWxPayOrder(PcRecharge.NewRechargeWXOrderRequest request);

    PcRecharge.GetRechargeWXOrderResultResponse getWxPayResult(PcRecharge.GetRechargeWXOrderResultRequest request);

}
