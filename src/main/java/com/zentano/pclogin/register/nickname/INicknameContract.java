/*
 * Defines the two sides of the nickname step of registration. The view side is the set of
 * callbacks a screen implements to show results. The presenter side is the set of actions for
 * submitting a phone, WeChat or QQ registration. The screen calls a register method with the
 * nickname, gender and device identifiers, and the presenter answers through the view callbacks.
 */
package com.zentano.pclogin.register.nickname;

import com.zentano.pclogin.common.base.IBaseLoginView;

public interface INicknameContract {
    interface INicknameView extends IBaseLoginView {
        void initNickname(String name);

        /**
         * Reports an account conflict for either QQ or WeChat; loginType says which channel it
         * was, so the screen can name it in the message.
         */
        void onQQBindedOtherUser(int loginType);

        void onOperationFailed();

        void onSmsCodeInvalided();

        void onPhoneExisted();

        void onRegisterSuccess(int loginType);

        void onServerError(int loginType);
    }

    interface INicknamePresenter {
        void registerByPhone(String phone,
                             String smsCode,
                             String avatarUrl,
                             String nickname,
                             int gender,
                             String imei,
                             String androidId,
                             String deviceMacId);

        void registerByWx(String nickname,
                          int gender,
                          String openId,
                          String accessToken,
                          String imei,
                          String androidId,
                          String deviceMacId);

        void registerByQq(String nickname,
                          int gender,
                          String openId,
                          String accessToken,
                          String imei,
                          String androidId,
                          String deviceMacId);

        void initPlatformNickname(int loginType);
    }
}
