package com.zentano.sutang.base.vertify;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcVerify;

/**
 * Asks the backend whether the current user passed the real-name check (/api/checkverify). On
 * success the map's "data" holds a Boolean.
 */
public class UserVerifyImpl {

    public void checkVerifyUser(final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(true, true, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult superResult = super.onExecute();
                if (superResult != null) {
                    return superResult;
                }
                PcVerify.CheckVerifyRequest.Builder builder = PcVerify.CheckVerifyRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcVerify.CheckVerifyResponse response = ApiUtil.requestHttps(builder.build(),
                        PcVerify.CheckVerifyResponse.class);
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseRes = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseRes)) {
                    return new ThreadResult<>(baseRes.getCodeValue(), baseRes.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response.getVerified());
            }
        });
    }
}
