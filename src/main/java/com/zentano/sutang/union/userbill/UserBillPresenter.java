/*
 * Fetches a union member's bills page by page and removes members from the union, reporting each
 * result to the attached view. Every request first reads the current union id from UnionManager
 * and reports unionIsNull when that id is zero or negative. Requests go through IUnionInterface,
 * run on the schedulers from SchedulerProvider, and are bound to the view's lifecycle. Results and
 * errors are then mapped to the view callbacks, and error code -1 is reported as a network error.
 */
package com.zentano.sutang.union.userbill;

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

public class UserBillPresenter extends BasePresenter<UserBillContract.IUserBillView> implements UserBillContract.IUserBillPresenter {

    /**
     * Source of the union requests; the constructor creates it along with the scheduler provider
     * that every call uses.
     */
    private IUnionInterface unionInterface;

    public UserBillPresenter() {
        unionInterface = new UnionInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    @Override
    public void removeMember(long userId) {
        long unionId = UnionManager.getInstance().getUnionId();
        if (unionId <= 0) {
            if (view != null) {
                view.unionIsNull();
            }
            return;
        }
        unionInterface.removeMember(unionId, userId)
                .compose(schedulerProvider.<Boolean>applySchedulers())
                .compose(RxLifeCycleHelper.<Boolean>bindLifecycle(view))
                .subscribe(new BaseObserver<Boolean>(view) {
                    @Override
                    public void onNext(Boolean isRemoved) {
                        // Any emitted value counts as success; the Boolean itself is not checked.
                        if (view != null) {
                            view.onRemoveMemberSuccess();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }
                        // -1 marks a network failure
                        if (e instanceof BaseError) {
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                            } else {
                                view.onRemoveMemberError();
                            }
                        } else {
                            view.onRemoveMemberError();
                        }
                    }
                });
    }

    @Override
    public void getMonthlyBill(long userId, int coinsType) {
        long unionId = UnionManager.getInstance().getUnionId();
        if (unionId <= 0) {
            if (view != null) {
                view.unionIsNull();
            }
            return;
        }
        // The first page has no earlier row to continue from, so it passes Integer.MAX_VALUE as
        // the month key; load-more passes the key of the last row shown instead.
        getBillList(userId, Integer.MAX_VALUE, coinsType, true);
    }

    @Override
    public void loadmoreBill(long userId, int monthKey, int coinsType) {
        getBillList(userId, monthKey, coinsType, false);
    }

    /**
     * firstPage picks the success callback, onGetMonthlyBill or onLoadmore, and is passed to
     * onGetBillListError so the view can keep its loaded rows when a load-more fails. The union
     * check here also covers load-more, which calls this method directly.
     */
    private void getBillList(long userId, int monthKey, int coinsType, final boolean firstPage) {
        long unionId = UnionManager.getInstance().getUnionId();
        if (unionId <= 0) {
            if (view != null) {
                view.unionIsNull();
            }
            return;
        }

        unionInterface.getUnionMemberStatement(userId, unionId, monthKey, coinsType)
                .compose(schedulerProvider.<Map<String, Object>>applySchedulers())
                .compose(RxLifeCycleHelper.<Map<String, Object>>bindLifecycle(view))
                .subscribe(new BaseObserver<Map<String, Object>>(view) {
                    @Override
                    public void onNext(Map<String, Object> result) {
                        Object dataObj = result.get("data");
                        // The response is a map in which "data" holds the rows and "hasMore" holds
                        // the paging flag. A missing "data" gives null, which the first page shows
                        // as empty, and a missing "hasMore" counts as false.
                        List<PcProfile.IncomeStatement> billList = dataObj != null ? (List<PcProfile.IncomeStatement>) dataObj : null;
                        Object hasMoreObj = result.get("hasMore");
                        boolean hasMore = hasMoreObj == null ? false : (boolean) hasMoreObj;

                        if (view == null) {
                            return;
                        }
                        if (firstPage) {
                            view.onGetMonthlyBill(billList, hasMore);
                        } else {
                            view.onLoadmore(billList, hasMore);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (view == null) {
                            return;
                        }

                        // Same mapping as removal: code -1 goes to errorNetwork, and any other
                        // BaseError code or other throwable goes to onGetBillListError.
                        if (e instanceof BaseError) {
                            if (-1 == ((BaseError) e).code) {
                                view.errorNetwork();
                            } else {
                                view.onGetBillListError(firstPage);
                            }
                        } else {
                            view.onGetBillListError(firstPage);
                        }
                    }
                });
    }
}
