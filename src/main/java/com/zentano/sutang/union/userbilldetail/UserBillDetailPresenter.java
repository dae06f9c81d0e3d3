/*
 * Fetches a member's income statements page by page from the union interface and reports them to
 * the bill detail view. fetchBillDetail resets the page counter and routes its result to
 * onGetBillDetail. loadmoreBillDetail keeps the counter and routes its result to onLoadmore. Each
 * request needs a positive union id from UnionManager, and it uses the current page before
 * advancing it.
 */
package com.zentano.sutang.union.userbilldetail;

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

public class UserBillDetailPresenter extends BasePresenter<UserBillDetailContract.IUserBillDetailView>
    implements UserBillDetailContract.IUserBillDetailPresenter{

    private IUnionInterface unionInterface;
    /**
     * Next page to request. It starts at 0 after fetchBillDetail and rises by one for each request
     * sent, whether or not that request succeeds.
     */
    private int mPage;
    public UserBillDetailPresenter() {
        unionInterface = new UnionInterfaceImpl();
        schedulerProvider = new SchedulerProvider();
    }

    private void getBillDetail(long userId, int date, final int type, final boolean isRefresh){
        final long unionId = UnionManager.getInstance().getUnionId();

        // Without a union, no request is sent and mPage is not advanced.
        if(unionId <= 0){
            if(view!= null){
                view.unionIsNull();
            }
            return;
        }

        // Post-increment: after a fetch, the first call sends page 0 and the next load-more sends
        // page 1.
        unionInterface.getUnionMemberDetailStatement(userId, unionId, date, mPage++, type)
                .compose(schedulerProvider.applySchedulers())
                .compose(RxLifeCycleHelper.bindLifecycle(view))
                .subscribe(new BaseObserver<Map<String, Object>>(view) {
                    @Override
                    public void onNext(Map<String, Object> values) {
                        List<PcProfile.IncomeDetailStatement> coinsList = null;
                        List<PcProfile.DiamondIncomeDetailStatement> diamondList = null;
                        // The data list is cast by type: 0 yields coins and 1 yields diamonds. Any
                        // other type leaves both lists null.
                        Object array =  values.get("data");

                        if(array != null){
                            if (type == 0) {
                                coinsList = (List<PcProfile.IncomeDetailStatement>) array;
                            } else if (type == 1) {
                                diamondList = (List<PcProfile.DiamondIncomeDetailStatement>) array;
                            }

                        }

                        // A missing hasMore counts as no further pages.
                        boolean hasMore = false;
                        Object obj = values.get("hasMore");
                        if(obj != null){
                            hasMore = (Boolean)obj;
                        }

                        if (UserBillDetailPresenter.this.view == null) {
                            return;
                        }

                        // isRefresh picks the first-page callback or the later-page callback.
                        if(isRefresh){
                            UserBillDetailPresenter.this.view.onGetBillDetail(coinsList, diamondList, hasMore);
                        } else {
                            UserBillDetailPresenter.this.view.onLoadmore(coinsList, diamondList, hasMore);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (UserBillDetailPresenter.this.view == null) {
                            return;
                        }
                        if (e instanceof BaseError) {
                            BaseError error = (BaseError) e;

                            // Code -1 is reported as a network failure. Other codes, and
                            // throwables that are not BaseError, go to onGetBillListError with the
                            // same refresh flag.
                            if (-1 == error.code) {
                                UserBillDetailPresenter.this.view.errorNetwork();

                            } else {
                                UserBillDetailPresenter.this.view.onGetBillListError(isRefresh);
                            }
                        } else {
                            UserBillDetailPresenter.this.view.onGetBillListError(isRefresh);
                        }
                    }
                });
    }

    @Override
    public void fetchBillDetail(long userId, int date, int type) {
        mPage = 0;
        getBillDetail(userId, date, type, true);
    }

    @Override
    public void loadmoreBillDetail(long userId, int date, int type) {
        getBillDetail(userId, date, type, false);
    }
}
