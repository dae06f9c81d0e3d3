/*
 * Exposes the recharge operations of the payment module through one accessor.
 */
package com.zentano.paybase;

import com.zentano.paybase.recharge.IRechargeCenterInterface;

public interface IPayBaseService {

    IRechargeCenterInterface getRechargeInterface();

}
