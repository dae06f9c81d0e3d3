/*
 * Declares no methods, so it only gives report API implementations a shared type.
 */
package com.zentano.loginbase.report.api;

public interface IReportApi {
}
