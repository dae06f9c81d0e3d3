/*
 * Declares a single shared status constant, STATUS_SUCCESS, as an interface field.
 */
package com.zentano.pcpay.alipay;

public interface AlipayConfig {
    int STATUS_SUCCESS = 9000;
}
