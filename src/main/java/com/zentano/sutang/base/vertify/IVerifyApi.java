package com.zentano.sutang.base.vertify;

import com.zentano.pcproto.PcVerify;

/**
 * 实名认证相关接口
 */

public interface IVerifyApi {
    /**
     * Blocking call that returns the decoded reply; UserVerifyModel runs it on the thread service.
     */
    PcVerify.VerifyResponse verifyUser(PcVerify.VerifyRequest request);
}
