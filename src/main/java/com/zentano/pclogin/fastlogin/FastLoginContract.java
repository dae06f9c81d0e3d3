/*
 * MVP contract pairing a view that receives fast-login success or failure with a presenter that
 * starts a fast login from a phone string.
 */
package com.zentano.pclogin.fastlogin;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserEntity;

public interface FastLoginContract {
    interface IFastLoginView extends IBaseView {
        void onFastLoginSuccess(UserEntity userEntity);

        void onServerError();
    }

    interface IFastLoginPresenter {
        void fastLogin(String phone);
    }
}
