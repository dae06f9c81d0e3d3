/*
 * Reads the union cached in UnionManager and hands it straight to the view, synchronously and
 * without a network call. If there is no union or no attached view, nothing is delivered, so the
 * screen keeps its default name text.
 */
package com.zentano.sutang.union.unionmanage;

import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcyinboentity.entity.UnionEntity;
import com.zentano.sutang.union.UnionManager;

public class UnionManagePresenter extends BasePresenter<UnionManageContract.IUnionManageView> implements UnionManageContract.IUnionManagePresenter {

    @Override
    public void getUnionData() {
        UnionEntity entity = UnionManager.getInstance().getUnion();
        if (entity == null){
            return;
        }
        if (view != null){
            view.onGetUnionData(entity);
        }
    }
}
