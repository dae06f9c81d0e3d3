/*
 * Loads one page of recommended customers and reports the outcome through callbacks on the
 * attached view. getRecommendCustomer rejects negative pages. Otherwise it either builds local
 * sample users or requests the page from HomeModel with the stored customer type. A reply is
 * converted into UserEntity objects and pushed into the shared PcUserManager before display.
 * Threading comes from the inherited schedulerProvider, and the request is bound to the view's
 * lifecycle.
 */
package com.zentano.sutang.home.fragment.recommendcustomer;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 处理请求回来的数据
 */
public class RecommendCustomerPresenter
        extends BasePresenter<RecommendCustomerContract.RecommendCustomerView>
        implements RecommendCustomerContract.IPresenter {
    private static final String TAG = RecommendCustomerPresenter.class.getSimpleName();

    // 为 true 时使用本地假数据
    private boolean mTest = false;
    private HomeModel mHomeModel;
    private PcUserrec.CustomerType mCustomerType;


    /**
     * Uses SchedulerProvider and a fresh HomeModel; customerType is passed unchanged to every
     * model request made by this presenter.
     */
    public RecommendCustomerPresenter(PcUserrec.CustomerType customerType) {
        this.schedulerProvider = new SchedulerProvider();
        this.mHomeModel = new HomeModel();
        this.mCustomerType = customerType;
        Logger.d(TAG + "::customerType = " + customerType);
    }

    /**
     * Takes the given model and uses SchedulerTestProvider; mCustomerType is never assigned here,
     * so requests from this instance carry a null customer type.
     */
    public RecommendCustomerPresenter(HomeModel homeModel) {
        this.mHomeModel = homeModel;
        this.schedulerProvider = new SchedulerTestProvider();
    }

    @Override
    public void getRecommendCustomer(final int page) {
        // A negative page is reported as failure code -2 without calling the model, and the
        // callback is skipped when no view is set.
        if (page < 0) {
            if (view != null) {
                view.getRecommendCustomerFailed(-2);
            }
            return;
        }

        if (mTest) {
            switch (page) {
                case 0:
                    List<UserEntity> userList = new ArrayList<>();
                    for (int i = 1; i < 10; i++) {
                        UserEntity userEntity = new UserEntity();
                        userEntity.nickName = "测试" + i;
                        userEntity.level = i;
                        userList.add(userEntity);
                    }
                    view.showRecommendCustomer(userList, false);
                    break;
                default:
            }
        } else {
            // Nothing is requested until subscribe; results arrive through the BaseObserver below,
            // which is also given the view.
            mHomeModel.getRecommendCustomer(page, mCustomerType)
                    .compose(schedulerProvider.<PcUserrec.GetRecommendCustomerResponse>applySchedulers())
                    .compose(RxLifeCycleHelper.<PcUserrec.GetRecommendCustomerResponse>bindLifecycle(view))
                    .subscribe(new BaseObserver<PcUserrec.GetRecommendCustomerResponse>(view) {
                        @Override
                        public void onNext(PcUserrec.GetRecommendCustomerResponse response) {
                            Logger.i(TAG + "::onNext");
                            final List<PcTypes.Customer> userList = response.getCustomersList();
                            // Only an empty first page counts as having no customers; an empty
                            // later page, e.g. page 2 with zero entries, still goes to
                            // showRecommendCustomer with an empty list and the server's hasMore
                            // flag.
                            if (page == 0 && (userList == null || userList.isEmpty())) {
                                view.showEmptyRecommendCustomer();
                            } else {
                                List<UserEntity> showList = UserEntity.createFromCustomerList(response.getCustomersList());
                                // 更新本地用户信息
                                PcUserManager.getInstance().updateUserList(showList);
                                view.showRecommendCustomer(showList, response.getHasMore());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The base handling in super.onError runs first; only a BaseError
                            // carries a code, so any other throwable leads to no
                            // getRecommendCustomerFailed call.
                            super.onError(e);
                            if (view != null && e instanceof BaseError) {
                                BaseError baseError = (BaseError) e;
                                Logger.i(TAG + "::onError code = " + baseError.code);
                                view.getRecommendCustomerFailed(baseError.code);
                            }
                        }
                    });
        }
    }
}
