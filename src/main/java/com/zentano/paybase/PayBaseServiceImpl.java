/*
 * Holds one recharge implementation and one withdraw implementation, both created with the
 * service. Each getter returns the same instance on every call. The constructor is
 * package-private, so only this package creates the service.
 */
package com.zentano.paybase;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.paybase.recharge.RechargeInterfaceImpl;
import com.zentano.paybase.withdraw.IWithDrawInterface;
import com.zentano.paybase.withdraw.WithDrawInterfaceImpl;

public class PayBaseServiceImpl implements IPayBaseService {

    private IRechargeCenterInterface rechargeInterface =  new RechargeInterfaceImpl();
    private IWithDrawInterface withDrawInterface = new WithDrawInterfaceImpl();

    /** package */
    PayBaseServiceImpl() {

    }

    @Override
    public IRechargeCenterInterface getRechargeInterface() {
        return rechargeInterface;
    }

    /**
     * Not part of IPayBaseService, so this getter is reachable only through the concrete type.
     */
    public IWithDrawInterface getWithDrawInterface() {
        return withDrawInterface;
    }
}
