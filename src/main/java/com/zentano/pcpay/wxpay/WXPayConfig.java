/*
 * Holds the WeChat app id as a shared constant.
 */
package com.zentano.pcpay.wxpay;

public interface WXPayConfig {
    String APP_ID = "YOUR_WECHAT_APP_ID";
}
