/*
 * Runs the security-token request as a task on the shared thread service. beforeExecute signals
 * the start to the callback. onExecute performs the blocking HTTPS call and turns each outcome
 * into a result code: -1 when offline, -2 when there is no response, the server's code when
 * rejected, and 0 on success. onFinish always reports the code and message first. Only on success
 * does it then pass the callback a map of the four token fields.
 */
package com.zentano.ossloaderbase.oss;

import android.support.annotation.NonNull;

import com.zentano.ossloaderbase.Constants;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcOss;

import java.util.HashMap;
import java.util.Map;

public class OssImpl implements IOssInterface{
    @Override
    public void asyncGetSecurityToken(@NonNull OnOperationCallback callback) {
        IThreadService asyncThread = CommonServiceManager.getService(
                CommonServiceManager.ServiceType.THREAD);
        // ThreadTask runs beforeExecute, then onExecute, then onFinish with the ThreadResult that
        // onExecute returned.
        asyncThread.execute(new ThreadTask<PcOss.GetSecurityTokenResponse>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<PcOss.GetSecurityTokenResponse> onExecute() {
                if (!ApiUtil.isNetworkConnected()) {
                    return new ThreadResult<>(-1, null, null);
                }

                PcOss.GetSecurityTokenRequest.Builder builder = PcOss.GetSecurityTokenRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest());

                PcOss.GetSecurityTokenResponse httpsResponse = ApiUtil.requestHttps(builder.build(),
                        PcOss.GetSecurityTokenResponse.class);
                if (httpsResponse == null) {
                    // A null response from requestHttps gets its own code, -2, distinct from the
                    // offline code -1.
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = httpsResponse.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    // A server rejection passes the server's own code and message through
                    // unchanged to the callback.
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }

                return new ThreadResult<>(0, null, httpsResponse);
            }

            @Override
            public void onFinish(ThreadResult<PcOss.GetSecurityTokenResponse> result) {
                // Called for every outcome, so callers see failure codes here and never receive
                // onSuccessResult for them.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);

                if (!result.isRetSuccess()) {
                    return;
                }
                // The map keys are the Constants names; callers must read the four values under
                // those keys.
                Map<String, Object> map = new HashMap<>();
                map.put(Constants.OSS_ACCESS_KEY_ID, result.getResult().getAccessKeyId());
                map.put(Constants.OSS_ACCESS_KEY_SECRET, result.getResult().getAccessKeySecret());
                map.put(Constants.OSS_EXPIRATION, result.getResult().getExpiration());
                map.put(Constants.OSS_SECRITY_TOKEN, result.getResult().getSecurityToken());
                callback.onSuccessResult(map);
            }
        });
    }
}
