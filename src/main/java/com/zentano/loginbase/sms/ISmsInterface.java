/*
 * Callback-based contract for sending an SMS code to a phone and verifying it.
 */
package com.zentano.loginbase.sms;

import com.zentano.pccommon.param.OnOperationCallback;

public interface ISmsInterface {

    void sendSmsCode(String phone, OnOperationCallback callback);

    void verifySmsCode(String phone, String code, OnOperationCallback callback);
}
