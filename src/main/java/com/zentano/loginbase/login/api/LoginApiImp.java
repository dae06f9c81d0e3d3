/*
 * Implements each login call with one ApiUtil.requestHttps call, passing the request and the
 * response class to fill; it holds no state and leaves checking the result to callers.
 */
package com.zentano.loginbase.login.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcLogin;

public class LoginApiImp implements ILoginApi {

    @Override
    public PcLogin.SigninByQQResponse qqLogin(PcLogin.SigninByQQRequest request) {
        // The response class tells requestHttps which message type to return.
        return ApiUtil.requestHttps(request, PcLogin.SigninByQQResponse.class);
    }

    @Override
    public PcLogin.SigninByWeiXinResponse wxLogin(PcLogin.SigninByWeiXinRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.SigninByWeiXinResponse.class);
    }

    @Override
    public PcLogin.LogoutResponse logout(PcLogin.LogoutRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.LogoutResponse.class);
    }

    @Override
    public PcLogin.SigninResponse fastLogin(PcLogin.SigninRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.SigninResponse.class);
    }
}
