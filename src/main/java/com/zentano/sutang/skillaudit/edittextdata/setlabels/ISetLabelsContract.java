/*
 * Contract for picking labels: the presenter fetches every label, and the view gets back the list,
 * a failure code with its message, or a boolean save result.
 */
package com.zentano.sutang.skillaudit.edittextdata.setlabels;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.LabelEntity;

import java.util.List;

public interface ISetLabelsContract {
    /**
     * SetLabelsActivity implements this view; SetLabelsPresenter reports a non-BaseError failure
     * as code -2 with a null message.
     */
    interface ISetLabelsView extends IBaseView {
        /**
         * 成功回调
         * @param data
         */
        void getAllLablesSuccess(List<LabelEntity> data);

        /**
         * 错误回调
         *
         * @param code
         */
        void getAllLablesFail(int code, String message);

        /**
         * 成功回调
         * @param result
         */
        void setLabelResult(boolean result);
    }

    interface ISetLabelsPresenter {
        /**
         * 获取所有的标签
         */
        void getAllLables();
    }
}
