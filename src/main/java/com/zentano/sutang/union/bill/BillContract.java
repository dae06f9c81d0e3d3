/*
 * Pairs the bill presenter's requests with the view callbacks that carry results back. These cover
 * a first page with a total, later pages keyed by month, and separate callbacks for network and
 * other failures.
 */
package com.zentano.sutang.union.bill;

import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.mvp.IBaseView;

import java.util.List;

public interface BillContract {

    interface IBillPresenter {
        void getBillDatas(int coinsType);

        /**
         * monthKey is the month key of the last row already shown, used as the paging cursor.
         */
        void loadmoreBill(int monthKey, int coinsType);
    }

    interface IBillView extends IBaseView {
        void onGetTotalBill(long totalIncome);

        void onGetMonthlyBill(List<PcProfile.IncomeStatement> datas, boolean hasMore);

        void errorNetwork();

        void onGetTotalBillError();

        /**
         * firstPage is true for the initial request and false for a load-more request.
         */
        void onGetBillListError(boolean firstPage);

        void onLoadmore(List<PcProfile.IncomeStatement> datas, boolean hasMore);
    }

}
