package com.zentano.loginbase.register.api;

import com.zentano.pcproto.PcLogin;

/**
 * Declares the two signup calls, each mapping a request message to its response.
 */
public interface IRegisterApi {

    PcLogin.SignupByQQResponse registerByQq(PcLogin.SignupByQQRequest request);

    PcLogin.SignupByWeiXinResponse registerByWx(PcLogin.SignupByWeiXinRequest request);
}
