/*
 * Pairs the presenter's requests for a member's bills and for member removal with the view
 * callbacks that report each outcome.
 */
package com.zentano.sutang.union.userbill;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface UserBillContract {
    interface IUserBillPresenter {

        // 获取完整月账单页面
        void getMonthlyBill(long userId, int coinsType);

        // 分页加载账单页面
        void loadmoreBill(long userId, int monthKey, int coinsType);

        void removeMember(long userId);
    }

    interface IUserBillView extends IBaseView {
        // 获取账单
        void onGetMonthlyBill(List<PcProfile.IncomeStatement> billList, boolean hasMore);

        // 分页加载账单
        void onLoadmore(List<PcProfile.IncomeStatement> moreBillList, boolean hasMore);

        // 无公会
        void unionIsNull();

        /**
         * firstPage tells whether the failed request was the first page or a load-more.
         */
        void onGetBillListError(boolean firstPage);

        void onRemoveMemberSuccess();

        /**
         * Reported for errors carrying code -1.
         */
        void errorNetwork();

        void onRemoveMemberError();
    }
}
