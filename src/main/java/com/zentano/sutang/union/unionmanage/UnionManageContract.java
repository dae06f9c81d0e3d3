/*
 * Declares the union management screen's single request, loading union data, and the view callback
 * that receives it.
 */
package com.zentano.sutang.union.unionmanage;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UnionEntity;

public interface UnionManageContract {
    interface IUnionManagePresenter {
        void getUnionData();
    }

    interface IUnionManageView extends IBaseView{
        void onGetUnionData(UnionEntity entity);
    }
}
