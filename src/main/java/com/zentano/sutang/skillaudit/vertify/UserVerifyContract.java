/*
 * Declares the four callbacks the verification screen receives and the three requests it makes of
 * its presenter; UserVerifyActivity calls getSmsCode, verificationSmsCode and verifyUser and
 * implements every view callback.
 */
package com.zentano.sutang.skillaudit.vertify;

import com.zentano.pcuikit.mvp.IBaseView;

/**
 * des: 实名认证页面
 */
public interface UserVerifyContract {

    interface UserVerifyView extends IBaseView {

        void onVerifySuccess();

        void onVerifyFailed(String msg);

        void onGetSmsResult(String phoneNumber, int ret, String msg);

        void onVerifySmsResult(int ret, String msg);
    }

    interface IUserVerifyPresenter {
        void verificationSmsCode(String phoneNumber, String smsCode);

        void getSmsCode(String phoneNumber);

        void verifyUser(String phoneNumber,  String idNumber, String username);
    }
}
