package com.zentano.loginbase.login;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcyinboentity.entity.UserEntity;

import io.reactivex.Observable;

/**
 * Callback methods report through OnOperationCallback. Observable methods do their work only when
 * subscribed, on the subscriber's thread unless a scheduler is applied. The logout type is sent as
 * is in LogoutRequest.
 */
public interface ILoginInterface {
    /**
     * phone login
     *
     * @param phone    phone number
     * @param password 秘钥
     * @param authCode authCode
     * @param callback callback
     */
    void phoneLogin(String phone, String password, String authCode, OnOperationCallback callback);

    /**
     * phone login
     *
     * @param phone    phone number
     * @param password 秘钥
     * @param authCode authCode
     * @return observable<UserEntity> observable
     */
    Observable<UserEntity> phoneLogin(String phone, String password, String authCode);

    /**
     * QQ登陆
     *
     * @param openId      openId
     * @param accessToken accessToken
     * @param callback    callback
     */
    void qqLogin(String openId, String accessToken, OnOperationCallback callback);

    /**
     * login wechat
     *
     * @param wxAuthCode wx authCode
     * @param callback   callback
     */
    void wxLogin(String wxAuthCode, OnOperationCallback callback);

    /**
     * login out
     *
     * @param type     退出类型
     * @param callback callback
     */
    void logout(int type, OnOperationCallback callback);

    /**
     * phone login
     *
     * @param phone phone number
     * @return observable<UserEntity> observable
     */
    Observable<UserEntity> fastLogin(String phone);
}
