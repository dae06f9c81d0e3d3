/*
 * Pairs the complaint presenter's single entry point with the view callbacks for success and
 * failure, plus a getter for reading the description.
 */
package com.zentano.sutang.complaint;

import android.content.Context;

import com.zentano.sutang.skillaudit.media.IBaseSetupMediaView;

import java.util.List;

/**
 * 投诉
 */

public interface ComplaintContract {
    interface IComplaintPresenter {
        void complaint(Context context, String text, List<String> pathList);
    }

    interface IComplaintView extends IBaseSetupMediaView{
        void onReportSuccess();

        void onReportFailed();

        String getDesc();

    }
}
