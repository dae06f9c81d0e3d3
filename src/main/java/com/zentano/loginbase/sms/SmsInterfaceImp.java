/*
 * Hands each SMS operation to the common thread service as a task. The task builds a protobuf
 * request stamped with the shared base request and sends it through the SMS API. It then turns the
 * outcome into a return code and message for the caller's callback. In each task, beforeExecute
 * reports the start, onExecute does the network work and returns a ThreadResult, and onFinish
 * reports that result's code and message. Both operations share one SmsApiImp held in a field.
 */
package com.zentano.loginbase.sms;

import com.zentano.loginbase.sms.api.ISmsApi;
import com.zentano.loginbase.sms.api.SmsApiImp;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcErrorcode;
import com.zentano.pcproto.PcSms;

public class SmsInterfaceImp implements ISmsInterface {
    /**
     * Created once per instance and used by both operations.
     */
    private ISmsApi smsApi = new SmsApiImp();

    @Override
    public void sendSmsCode(final String phone, final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        // Without a thread service nothing runs. The callback gets ErrorTaskExecute with the
        // "unable to start thread" message, and no request is sent.
        if (threadService == null) {
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute.getNumber(), "无法开启线程", callback);
            Logger.i("无法开启线程");
            return;
        }

        threadService.execute(new ThreadTask<PcSms.SendCodeResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcSms.SendCodeResponse> onExecute() {
                // Code -1 means no network, so no request is built and the message and response
                // stay null.
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }

                PcSms.SendCodeRequest.Builder builder = PcSms.SendCodeRequest.newBuilder();
                // The common base request from ApiUtil is attached before the phone number.
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPhone(phone);
                PcSms.SendCodeRequest request = builder.build();
                PcSms.SendCodeResponse response = smsApi.sendSmsCode(request);
                // A null response from the API yields code -2, distinct from the no-network -1.
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }

                PcBase.BaseResponse baseResponse = response.getBaseResponse();

                // When the base response fails the check, the server's own code and message pass
                // through unchanged, so callers can see server codes as well as the local -1 and
                // -2.
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                // Code 0 marks success. The response is kept in the result, but onFinish hands
                // only the code and message to the callback.
                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcSms.SendCodeResponse> result) {
                // Nothing is reported when no callback was supplied.
                if (callback == null) {
                    return;
                }

                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
            }
        });
    }

    @Override
    public void verifySmsCode(final String phone, final String code, final OnOperationCallback callback) {
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (threadService == null) {
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute.getNumber(), "无法开启线程", callback);
            Logger.i("无法开启线程");
            return;
        }

        threadService.execute(new ThreadTask<PcSms.CompareVerificationCodeResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcSms.CompareVerificationCodeResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }

                PcSms.CompareVerificationCodeRequest.Builder builder = PcSms.CompareVerificationCodeRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                builder.setPhone(phone);
                builder.setCode(code);

                PcSms.CompareVerificationCodeRequest request = builder.build();
                PcSms.CompareVerificationCodeResponse response = smsApi.verifySmsCode(request);
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();

                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                return new ThreadResult<>(0, null, response);
            }

            @Override
            public void onFinish(ThreadResult<PcSms.CompareVerificationCodeResponse> result) {
                if (callback == null) {
                    return;
                }

                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
            }
        });
    }

}
