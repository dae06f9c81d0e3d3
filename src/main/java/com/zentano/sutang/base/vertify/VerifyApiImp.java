package com.zentano.sutang.base.vertify;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcVerify;

/**
 * 实名认证实现
 */

public class VerifyApiImp implements IVerifyApi {

    @Override
    public PcVerify.VerifyResponse verifyUser(PcVerify.VerifyRequest request) {
        return ApiUtil.requestHttps(request, PcVerify.VerifyResponse.class);
    }
}
