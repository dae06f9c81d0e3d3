/*
 * Fetches one page of recommended customers at a given offset through HomeModel and reports the
 * result to the bound view. The request runs on the provider's schedulers and is tied to the
 * view's lifecycle. On success, customers are converted to UserEntity, stored in the shared
 * PcUserManager, then shown along with the response's hasMore flag. A negative offset is rejected
 * before any request, an empty first page shows the empty state, and BaseError failures pass their
 * code to the view.
 */
package com.zentano.sutang.recommendcustomer;

import com.zentano.pccommon.utils.RxLifeCycleHelper;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerTestProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.error.BaseError;
import com.zentano.pcyinboentity.rxentity.BaseObserver;
import com.zentano.sutang.home.HomeModel;

import java.util.List;

public class RecommendCustomerPresenter extends BasePresenter<RecommendCustomerContract.RecommendCustomerView> implements RecommendCustomerContract.IPresenter {

    private final static String TAG = RecommendCustomerPresenter.class.getSimpleName();
    private HomeModel mHomeModel;

    public RecommendCustomerPresenter() {
        schedulerProvider = new SchedulerProvider();
        mHomeModel = new HomeModel();
    }

    /**
     * Uses the given model with SchedulerTestProvider instead of SchedulerProvider; the
     * no-argument constructor creates its own HomeModel.
     */
    public RecommendCustomerPresenter(HomeModel homeModel) {
        mHomeModel = homeModel;
        schedulerProvider = new SchedulerTestProvider();
    }


    @Override
    public void getRecommendCustomer(final int offset) {
        // Negative offsets end here without calling the model; the view is null-checked because
        // none may be attached.
        if (offset < 0) {
            if (view != null) {
                // -2: invalid offset
                view.getRecommendCustomerFailed(-2);
            }
            return;
        }
        mHomeModel.getRecommendCustomer(offset)
                .compose(schedulerProvider.<PcUserrec.GetRecommendCustomerResponse>applySchedulers())
                .compose(RxLifeCycleHelper.<PcUserrec.GetRecommendCustomerResponse>bindLifecycle(view))
                .subscribe(new BaseObserver<PcUserrec.GetRecommendCustomerResponse>(view) {

                    @Override
                    public void onNext(PcUserrec.GetRecommendCustomerResponse response) {
                        Logger.i(RecommendCustomerPresenter.TAG + "::onNext");
                        final List<PcTypes.Customer> customersList = response.getCustomersList();
                        // Only an empty first page shows the empty state; an empty later page,
                        // e.g. offset 20 with no customers, still goes to showRecommendCustomer
                        // with the response's hasMore.
                        if (offset == 0 && (customersList == null || customersList.isEmpty())) {
                            RecommendCustomerPresenter.this.view.showEmptyRecommendCustomer();
                            return;
                        }

                        List<UserEntity> entityList = UserEntity.createFromCustomerList(response.getCustomersList());
                        // Each page's entities are stored in PcUserManager before the view
                        // receives them.
                        PcUserManager.getInstance().updateUserList(entityList);
                        RecommendCustomerPresenter.this.view.showRecommendCustomer(entityList, response.getHasMore());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The base observer handles the error first; only BaseError carries a
                        // code, so other throwable types are not passed to
                        // getRecommendCustomerFailed.
                        super.onError(throwable);
                        if (RecommendCustomerPresenter.this.view != null && (throwable instanceof BaseError)) {
                            Logger.i(RecommendCustomerPresenter.TAG + "::onError code = " + ((BaseError) throwable).code);
                            RecommendCustomerPresenter.this.view.getRecommendCustomerFailed(((BaseError) throwable).code);
                        }
                    }
                });
    }
}
