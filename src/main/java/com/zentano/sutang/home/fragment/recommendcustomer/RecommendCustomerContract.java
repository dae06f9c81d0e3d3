/*
 * Links the recommended-customer presenter, which fetches one page by number, to the view, which
 * shows an empty state, a page of customers with a more-pages flag, or a failure code.
 */
package com.zentano.sutang.home.fragment.recommendcustomer;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;

public interface RecommendCustomerContract {
    interface IPresenter {
        void getRecommendCustomer(int currentPage);
    }

    interface RecommendCustomerView extends IBaseView {
        void showEmptyRecommendCustomer();

        void showRecommendCustomer(List<UserEntity> customerList, boolean hasNext);

        void getRecommendCustomerFailed(int code);
    }
}
