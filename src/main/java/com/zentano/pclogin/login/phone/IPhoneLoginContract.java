/*
 * Declares both sides of phone login: the view that receives a login outcome, and the presenter
 * that starts password or SMS login.
 */
package com.zentano.pclogin.login.phone;

import com.zentano.pclogin.common.base.IBaseLoginView;
import com.zentano.pcyinboentity.entity.UserEntity;

public interface IPhoneLoginContract {
    interface IPhoneLoginView extends IBaseLoginView {
        void onLoginSuccess(UserEntity entity);

        void onServerError();

        /**
         * 密码登陆的时候，密码不对
         */
        void onPasswordError();
    }

    interface IPhoneLoginPresenter {
        void pwdLogin(String phone, String password);

        void smsLogin(String phone);
    }
}
