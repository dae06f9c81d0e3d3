/*
 * Reports device data through a ReportApiImp instance; reportImei checks its input and the thread
 * service, answering the callback with ErrorTaskExecute and a message when either check fails.
 */
package com.zentano.loginbase.report;

import android.text.TextUtils;

import com.zentano.loginbase.report.api.IReportApi;
import com.zentano.loginbase.report.api.ReportApiImp;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcErrorcode;

public class ReportInterfaceImp implements IReportInterface {

    private IReportApi reportApi = new ReportApiImp();


    @Override
    public void reportImei(String imei, String androidId, String mac, OnOperationCallback callback) {
        // The call is rejected only when all three ids are null or empty; one value with content,
        // such as just mac, passes.
        if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(androidId) && TextUtils.isEmpty(mac)){
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute_VALUE, "数据为空", callback);
            return;
        }
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        // A missing thread service is logged as well as reported to the callback.
        if (threadService == null) {
            ApiUtil.callbackFinishOperation(PcErrorcode.ErrorCode.ErrorTaskExecute_VALUE, "无法开启线程", callback);
            Logger.i("无法开启线程");
            return;
        }
    }



    @Override
    public void reportPageBehavior(String behavior, OnOperationCallback callback) {

    }
}
