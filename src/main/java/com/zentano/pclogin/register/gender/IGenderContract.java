/*
 * Gender screen's callbacks for registration outcomes, errors, channel-bound conflicts and gender
 * preselection, plus the presenter call that triggers the preselection.
 */
package com.zentano.pclogin.register.gender;

import com.zentano.pclogin.common.base.IBaseLoginView;

public interface IGenderContract {

    interface IGenderView extends IBaseLoginView {

        void onRegisterSuccess(int retCode);

        void onServerError(int errorCode);

        void onQQBindedOtherUser(int channelType);

        void onOperationFailed();

        void initGender(int gender);
    }

    interface IGenderPresenter {

        void initGender();
    }
}
