/*
 * Maps each SMS protobuf request directly to its response type, one method per operation.
 */
package com.zentano.loginbase.sms.api;

import com.zentano.pcproto.PcSms;

public interface ISmsApi {
    PcSms.SendCodeResponse sendSmsCode(PcSms.SendCodeRequest request);

    PcSms.CompareVerificationCodeResponse verifySmsCode(PcSms.CompareVerificationCodeRequest request);
}
