package com.zentano.loginbase.register.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcLogin;

/**
 * Sends each signup request through ApiUtil.requestHttps with the matching response class;
 * RegisterInterfaceImp treats a null result as code -2 and checks the base response itself.
 */
public class RegisterApiImp implements IRegisterApi {

    @Override
    public PcLogin.SignupByQQResponse registerByQq(PcLogin.SignupByQQRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.SignupByQQResponse.class);
    }

    @Override
    public PcLogin.SignupByWeiXinResponse registerByWx(PcLogin.SignupByWeiXinRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.SignupByWeiXinResponse.class);
    }


}
