/*
 * Sends each SMS request over HTTPS through ApiUtil, passing the expected response class so the
 * reply is returned as that type.
 */
package com.zentano.loginbase.sms.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcSms;

public class SmsApiImp implements ISmsApi {
    @Override
    public PcSms.SendCodeResponse sendSmsCode(PcSms.SendCodeRequest request) {
        // A null return here becomes code -2 in SmsInterfaceImp.
        return ApiUtil.requestHttps(request, PcSms.SendCodeResponse.class);
    }

    @Override
    public PcSms.CompareVerificationCodeResponse verifySmsCode(PcSms.CompareVerificationCodeRequest request) {
        return ApiUtil.requestHttps(request, PcSms.CompareVerificationCodeResponse.class);
    }
}
