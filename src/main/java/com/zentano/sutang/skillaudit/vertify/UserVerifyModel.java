/*
 * Sends a real-name verification request off the calling thread and reports the outcome through an
 * OnOperationCallback. verifyUser builds a PcVerify.VerifyRequest from the phone number, ID number
 * and name, and runs it through IVerifyApi inside a PcThreadTask on the common thread service.
 * onFinish then passes the result code and message on and, on success, gives the callback a map of
 * the response fields.
 */
package com.zentano.sutang.skillaudit.vertify;

import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcVerify;
import com.zentano.sutang.base.vertify.IVerifyApi;
import com.zentano.sutang.base.vertify.VerifyApiImp;

import java.util.HashMap;
import java.util.Map;

public class UserVerifyModel {
    private IVerifyApi verifyApi;

    public UserVerifyModel() {
        verifyApi = new VerifyApiImp();
    }

    public void verifyUser(final String phoneNumber, final String realId, final String realName,
                           final OnOperationCallback callback) {
        // With no thread service available, the method returns without building or sending any
        // request.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }

        PcThreadTask threadTask = new PcThreadTask(true, true, callback) {
            @Override
            public ThreadResult onExecute() {
                // A non-null result from the base task is returned as-is, and the request below is
                // skipped.
                ThreadResult superResult = super.onExecute();
                if (superResult != null) {
                    return superResult;
                }

                PcVerify.VerifyRequest.Builder builder = PcVerify.VerifyRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPhone(phoneNumber);
                builder.setIdNumb(realId);
                builder.setRealName(realName);

                PcVerify.VerifyRequest request = builder.build();
                PcVerify.VerifyResponse response = verifyApi.verifyUser(request);

                // A null response is reported as code 0 with no message and no payload, so the
                // callback map gets no data or msg entries.
                if (response == null) {
                    return new ThreadResult<>(0, null, null);
                }

                PcBase.BaseResponse baseRes = response.getBaseResponse();
                // A base response that fails ApiUtil.checkResponse carries its own code and
                // message and no payload.
                if (!ApiUtil.checkResponse(baseRes)) {
                    return new ThreadResult<>(baseRes.getCodeValue(), baseRes.getMessage(), null);
                }
                return new ThreadResult<>(0, null, response);

            }

            @Override
            public void onFinish(ThreadResult result) {
                if (callback == null) {
                    return;
                }
                // Every finished result's code and message go to callbackFinishOperation before
                // the success check; unsuccessful results stop here and never reach
                // onSuccessResult.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(),
                        callback);
                if (!result.isRetSuccess()) {
                    return;
                }
                //Get the result data and call back to operate
                Map<String, Object> map = new HashMap<>(16);
                map.put("code", result.getRetCode());
                String msg = result.getRetMsg();
                if (msg != null) {
                    map.put("message", msg);
                }

                Object voice = result.getResult();
                if (voice != null) {
                    PcVerify.VerifyResponse verifyResponse = (PcVerify.VerifyResponse) voice;
                    map.put("data", verifyResponse.getStateValue());
                    map.put("msg", verifyResponse.getMsg());
                }
                callback.onSuccessResult(map);

            }
        };
        // The task is handed to the thread service, which runs onExecute and then onFinish.
        threadService.execute(threadTask);
    }
}
