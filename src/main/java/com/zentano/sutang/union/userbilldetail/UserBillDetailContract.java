/*
 * Pairs the bill detail screen with its presenter: the presenter fetches pages and reports them
 * through the view's callbacks.
 */
package com.zentano.sutang.union.userbilldetail;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface UserBillDetailContract {

    interface IUserBillDetailView extends IBaseView{
        /**
         * First page; hasMore tells whether another page exists.
         */
        void onGetBillDetail(List<PcProfile.IncomeDetailStatement> coinList, List<PcProfile.DiamondIncomeDetailStatement> diamondList, boolean hasMore);
        void onGetBillListError(boolean isRefresh);

        void unionIsNull();
        void errorNetwork();

        /**
         * Later pages, with the same arguments as onGetBillDetail.
         */
        void onLoadmore(List<PcProfile.IncomeDetailStatement> coinsList,  List<PcProfile.DiamondIncomeDetailStatement> diamondList, boolean hasMore);
    }

    interface IUserBillDetailPresenter{

        /**
         * Type 0 asks for coin statements and 1 for diamond statements.
         */
        void fetchBillDetail(long userId, int date, int type);

        void loadmoreBillDetail(long userId, int date, int type);
    }

}
