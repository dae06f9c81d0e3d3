package com.zentano.sutang.base.report;

import io.reactivex.Observable;

import java.util.List;

/**
 * 举报接口
 */

public interface IReportInterface {

    /**
     * 举报
     */
    Observable<Boolean> complaint(long userId, int type, String description, List<String> screenShots);
}
