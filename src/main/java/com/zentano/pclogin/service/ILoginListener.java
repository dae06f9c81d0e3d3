/*
 * Callbacks a login channel uses to report the auth result, a missing app, a cancel, server or
 * login errors, and final success.
 */
package com.zentano.pclogin.service;

public interface ILoginListener {
    void appNotInstall(int loginType);

    boolean onAuthComplete(boolean isSuccess);

    void onAuthLoginFailed();

    void onCancel();

    void onLoginError(int loginType, String errMsg);

    void onLoginSuccess();

    void onServerError(int loginType);
}
