/*
 * Declares the login calls: QQ and WeiXin sign-in, fast sign-in and logout, each taking a request
 * message and returning its matching response type.
 */
package com.zentano.loginbase.login.api;

import com.zentano.pcproto.PcLogin;

public interface ILoginApi {

    PcLogin.SigninByQQResponse qqLogin(PcLogin.SigninByQQRequest request);

    PcLogin.SigninByWeiXinResponse wxLogin(PcLogin.SigninByWeiXinRequest request);

    PcLogin.LogoutResponse logout(PcLogin.LogoutRequest request);

    PcLogin.SigninResponse fastLogin(PcLogin.SigninRequest request);
}
