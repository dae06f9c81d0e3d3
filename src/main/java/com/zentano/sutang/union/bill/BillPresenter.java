/*
 * Fetches a union's bill data for one type and routes each result or failure to the view.
 * getBillDatas starts the total request and the first-page list request as two separate
 * subscriptions, so the fragment must not rely on which callback arrives first. loadmoreBill
 * requests only a list page. Both read the union id from UnionManager and send nothing when it is
 * not positive. Errors whose BaseError code is -1 go to errorNetwork, and all other errors go to
 * the error callback for that request.
 */
package com.zentano.sutang.union.bill;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.base.union.IUnionInterface;
import com.zentano.sutang.base.union.UnionInterfaceImpl;
import com.zentano.sutang.union.UnionManager;

import java.util.List;
import java.util.Map;

public class BillPresenter extends BasePresenter<BillContract.IBillView> implements BillContract.IBillPresenter {

    private IUnionInterface unionInterface;

    public BillPresenter() {
        // schedulerProvider is inherited from BasePresenter and used by both requests, so it must
        // be set before either one runs.
        unionInterface = new UnionInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void getBillDatas(int coinsType) {
        long unionId = UnionManager.getInstance().getUnionId();
        // With no positive union id, neither request is sent and the view gets no callback, so its
        // screen stays as it was.
        if (unionId <= 0) {
            return;
        }
        getTotalBill(unionId, coinsType);
        // The first page passes Integer.MAX_VALUE as the month key, where load-more passes the
        // last shown row's key, and isInit true routes the result to onGetMonthlyBill.
        getBillList(unionId, Integer.MAX_VALUE, coinsType, true);
    }

    @Override
    public void loadmoreBill(int monthKey, int coinsType) {
        long unionId = UnionManager.getInstance().getUnionId();
        if (unionId <= 0) {
            return;
        }
        getBillList(unionId, monthKey, coinsType, false);
    }

    private void getTotalBill(long unionId, int coinsType) {
        unionInterface.getTotalIncome(unionId, coinsType)
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Long>(view) {
                    @Override
                    public void onNext(Long totalIncome) {
                        // The result is dropped when the presenter holds no view.
                        if (view != null) {
                            view.onGetTotalBill(totalIncome);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Runs the base observer's error handling before the view-specific routing
                        // below.
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            // Code -1 is reported as a network failure through a dialog instead of
                            // the empty-tips state.
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                                return;
                            }
                            view.onGetTotalBillError();
                        } else {
                            view.onGetTotalBillError();
                        }
                    }
                });
    }

    private void getBillList(long unionId, int monthKey, int coinsType, boolean isInit) {
        unionInterface.getUnionStatement(unionId, monthKey, coinsType)
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Map<String, Object>>(view) {
                    @Override
                    public void onNext(Map<String, Object> map) {
                        // The response map carries the rows under "data" and the paging flag under
                        // "hasMore". A missing "data" leaves datas null, which both view callbacks
                        // treat as no rows, and a missing "hasMore" means no further pages.
                        Object obj = map.get("data");
                        List<PcProfile.IncomeStatement> datas = null;
                        if (obj != null) {
                            datas = (List<PcProfile.IncomeStatement>) obj;
                        }
                        boolean hasMore = false;
                        obj = map.get("hasMore");
                        if (obj != null) {
                            hasMore = (boolean) obj;
                        }
                        if (view == null) {
                            return;
                        }
                        // isInit is captured from the call, so each response reaches the callback
                        // that matches its request; for example, a load-more response always goes
                        // to onLoadmore.
                        if (isInit) {
                            view.onGetMonthlyBill(datas, hasMore);
                        } else {
                            view.onLoadmore(datas, hasMore);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                                return;
                            }
                            // isInit is passed as firstPage, so the view can tell a failed first
                            // page from a failed load-more.
                            view.onGetBillListError(isInit);
                        } else {
                            view.onGetBillListError(isInit);
                        }
                    }
                });
    }
}
