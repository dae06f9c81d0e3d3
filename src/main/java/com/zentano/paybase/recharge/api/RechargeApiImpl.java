/*
 * Implements IRechargeApi by passing each request to ApiUtil.requestHttps together with the
 * expected response class, and returns what comes back unchanged.
 */
package com.zentano.paybase.recharge.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRecharge;

public class RechargeApiImpl implements IRechargeApi {

    /**
     * The class argument tells requestHttps which response type to produce for this request.
     */
    @Override
    public PcRecharge.GetRechargeCoinsConfigsResponse getPayCoinsConfig(PcRecharge.GetRechargeCoinsConfigsRequest request) {
        return ApiUtil.requestHttps(request, PcRecharge.GetRechargeCoinsConfigsResponse.class);
    }

    @Override
    public PcCoins.CheckBalanceResponse checkBalance(PcCoins.CheckBalanceRequest request) {
        return ApiUtil.requestHttps(request, PcCoins.CheckBalanceResponse.class);
    }
}
