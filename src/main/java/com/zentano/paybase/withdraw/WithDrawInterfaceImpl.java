/*
 * Facade for IWithDrawInterface that forwards each call, with its arguments unchanged, to a
 * WithDrawStrategy created in its constructor, so channel selection happens there.
 */
package com.zentano.paybase.withdraw;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.param.OnOperationCallback;

public class WithDrawInterfaceImpl implements IWithDrawInterface {

    /**
     * Each facade gets its own strategy, and with it its own channel instances.
     */
    private WithDrawStrategy strategy;

    public WithDrawInterfaceImpl() {
        strategy = new WithDrawStrategy();
    }

    @Override
    public void asyncWithDrawMoney(IRechargeCenterInterface.PayType type, long money, long coins, OnOperationCallback callback) {
        strategy.asyncWithDrawMoney(type, money, coins, callback);
    }

    @Override
    public void asyncGetWithDrawResult(IRechargeCenterInterface.PayType type, long orderId, OnOperationCallback callback) {
        strategy.asyncGetWithDrawResult(type, orderId, callback);
    }
}
