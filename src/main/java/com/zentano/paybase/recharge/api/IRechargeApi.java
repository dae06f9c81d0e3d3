/*
 * Blocking request-to-response calls for the recharge coin configs and the coins balance check.
 */
package com.zentano.paybase.recharge.api;

import com.zentano.pcproto.PcCoins;
import com.zentano.pcproto.PcRecharge;

public interface IRechargeApi {

    PcRecharge.GetRechargeCoinsConfigsResponse getPayCoinsConfig(PcRecharge.GetRechargeCoinsConfigsRequest request);

    PcCoins.CheckBalanceResponse checkBalance(PcCoins.CheckBalanceRequest request);
}
