/*
 * Wraps the report request in an Observable. On each subscription it builds a PcReport request
 * from the arguments, sends it through the held IReportApi, and emits true and then completes when
 * both response checks pass.
 */
package com.zentano.sutang.base.report;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.RxResponseHelper;
import com.zentano.pcproto.PcReport;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

/**
 * 举报接口实现
 */

public class ReportInterfaceImpl implements IReportInterface {

    /**
     * This instance is fixed at construction, and every complaint call goes through it.
     */
    private IReportApi mReportApi = new ReportApiImpl();

    @Override
    public Observable<Boolean> complaint(final long userId, final int type, final String description, final List<String> screenShots) {
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            PcReport.ReportRequest.Builder builder = PcReport.ReportRequest.newBuilder();
            builder.setBaseRequest(ApiUtil.getBaseRequest());
            builder.setUserId(userId);
            // The type is sent as the raw enum number; it is not mapped to a named constant.
            builder.setViolationTypeValue(type);
            PcReport.ReportData.Builder reportDataBuilder = PcReport.ReportData.newBuilder();
            reportDataBuilder.setDescription(description);
            reportDataBuilder.addAllScreenShot(screenShots);
            // Passing the builder builds ReportData at this point, so later changes to
            // reportDataBuilder would not reach the request.
            builder.setReportData(reportDataBuilder);
            PcReport.ReportRequest request = builder.build();
            PcReport.ReportResponse response = mReportApi.complaint(request);
            // If a check fails, nothing is emitted here; the helpers receive the emitter and
            // handle any signal to the subscriber.
            if (RxResponseHelper.checkResponse(response, emitter) && RxResponseHelper.checkBaseResponse(response.getBaseResponse(), emitter)) {
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }
}
