/*
 * A single report call that takes a PcReport request and returns its response.
 */
package com.zentano.sutang.base.report;

import com.zentano.pcproto.PcReport;

/**
 * 举报相关接口
 */

public interface IReportApi {
    PcReport.ReportResponse complaint(PcReport.ReportRequest request);
}
