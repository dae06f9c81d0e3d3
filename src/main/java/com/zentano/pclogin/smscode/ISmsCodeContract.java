/*
 * Pairs the SMS-code screen's view callbacks with the presenter requests that lead to them. The
 * presenter checks registration and sends, resends or verifies codes for a phone number. Each
 * outcome returns through one view method.
 */
package com.zentano.pclogin.smscode;

import com.zentano.pclogin.common.base.IBaseLoginView;

public interface ISmsCodeContract {
    interface ISmsCodeView extends IBaseLoginView {
        void onInvalidPhoneNumber();

        void onLoginSuccess();

        void onOperationFailed();

        void onPhoneRegister();

        void onSendSmsCodeFailed();

        void onSmsCodeError();

        void onSmsCodeExpired();

        void onSmsCodeSendOutLimit();

        void onSmsCodeVerifyOutLimit();
    }

    interface ISmsCodePresenter {
        void checkRegister(String phoneNumber);

        void reSendSmsCode(String phoneNumber);

        void sendSmsCode(String phoneNumber);

        void verifySmsCode(String phoneNumber, String smsCode);
    }
}
