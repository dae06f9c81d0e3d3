/*
 * Routes withdraw calls by PayType. getWithDrawByType maps WeiXin to the WxWithDrawImpl built in
 * the constructor and every other type to null. Both public methods drop the call silently when no
 * channel matches, so the callback is never invoked.
 */
package com.zentano.paybase.withdraw;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.param.OnOperationCallback;

public class WithDrawStrategy implements IWithDrawInterface {

    private IWithDraw weixin;

    public WithDrawStrategy() {
        weixin = new WxWithDrawImpl();
    }

    @Override
    public void asyncWithDrawMoney(IRechargeCenterInterface.PayType type, long money, long coins, OnOperationCallback callback) {
        // type must be non-null, because switching on a null enum throws NullPointerException.
        IWithDraw withDraw = getWithDrawByType(type);
        if (withDraw != null) {
            withDraw.asyncWithDrawMoney(money, coins, callback);
        }
    }

    @Override
    public void asyncGetWithDrawResult(IRechargeCenterInterface.PayType type, long orderId, OnOperationCallback callback) {
        IWithDraw withDraw = getWithDrawByType(type);
        if (withDraw != null) {
            withDraw.asyncGetWithDrawResult(orderId, callback);
        }
    }

    private IWithDraw getWithDrawByType(IRechargeCenterInterface.PayType type) {
        switch (type) {
            case WeiXin: {
                return weixin;
            }
            default:
                return null;
        }
    }
}
