/*
 * Withdraw entry points that take a PayType to select the channel, then forward money and coins,
 * or an orderId, to it; WithDrawInterfaceImpl and WithDrawStrategy both implement it.
 */
package com.zentano.paybase.withdraw;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.param.OnOperationCallback;

public interface IWithDrawInterface {
    void asyncWithDrawMoney(IRechargeCenterInterface.PayType type, long money, long coins, OnOperationCallback callback);

    void asyncGetWithDrawResult(IRechargeCenterInterface.PayType type, long orderId, OnOperationCallback callback);
}
