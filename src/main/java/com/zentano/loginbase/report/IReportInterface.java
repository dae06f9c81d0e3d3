package com.zentano.loginbase.report;

import com.zentano.pccommon.param.OnOperationCallback;

/**
 * Declares reporting of device ids and of page behavior, each answering through an operation
 * callback.
 */
public interface IReportInterface {

    void reportImei(String imei, String androidId, String mac, OnOperationCallback callback);

    void reportPageBehavior(String behavior, OnOperationCallback callback);
}
