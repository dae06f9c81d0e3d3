/*
 * Implements the empty report interface and holds no state or behaviour.
 */
package com.zentano.loginbase.report.api;

public class ReportApiImp implements IReportApi {
}
