/*
 * Implements the report call by passing the request and the expected response class to
 * ApiUtil.requestHttps.
 */
package com.zentano.sutang.base.report;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcReport;

/**
 * 举报实现
 */

public class ReportApiImpl implements IReportApi {

    @Override
    public PcReport.ReportResponse complaint(PcReport.ReportRequest request) {
        return ApiUtil.requestHttps(request, PcReport.ReportResponse.class);
    }
}
