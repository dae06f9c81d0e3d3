/*
 * Declares the two requests the presenter accepts, sending a code and comparing a code, and the
 * success and failure callbacks the view receives; failures carry a numeric error code.
 */
package com.zentano.sutang.invite.bindphone;

import android.support.annotation.NonNull;

import com.zentano.pcuikit.mvp.IBaseView;

public interface BindPhoneContract {

    interface IPresenter {

        void sendCode(@NonNull String phone);

        void compareVerificationCode(@NonNull String phone, @NonNull String code);
    }

    interface IView extends IBaseView {

        void sendCodeSuccess(@NonNull String phone);

        void sendCodeFailed(int error);

        void compareVerificationSuccess();

        void compareVerificationFailed(int error);
    }
}
