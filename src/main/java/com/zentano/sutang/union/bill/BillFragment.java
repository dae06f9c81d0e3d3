/*
 * Shows the income for one bill type: a total at the top and a paged list of monthly statements
 * below. The type is read from the fragment's arguments in onCreate, handed to the adapter in
 * initContentView, and passed to every presenter request. loadData asks for the total and the
 * first page together, and reaching the end of the list asks for the page after the last loaded
 * row's month key. Results and failures come back through the IBillView callbacks, which switch
 * between the list and an empty-tips exception view.
 */
package com.zentano.sutang.union.bill;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.sutang.R;

import java.util.List;

public class BillFragment extends BasePresenterFragment<BillPresenter, BillContract.IBillView> implements BillContract.IBillView{

    private TextView vTotalIncome;
    private RecyclerView vBillList;
    private BillAdapter mAdapter;
    private int coinsType = 0; // 0:金币，1:钻石

    /**
     * The type goes into the arguments rather than a field, so it survives the system recreating
     * the fragment.
     */
    public static BillFragment newInstance(int coinsType) {
        BillFragment fragment =  new BillFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("coins_type", coinsType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to 0, the coin type.
            coinsType = bundle.getInt("coins_type", 0);
        }
    }

    @Override
    protected BillPresenter initPresenter() {
        return new BillPresenter();
    }

    @Override
    protected BillContract.IBillView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bill;
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vTotalIncome = view.findViewById(R.id.vTotalIncome);
        vBillList = view.findViewById(R.id.vBillList);

        vBillList.setLayoutManager(new LinearLayoutManager(mActivity));
        // Starts with no rows; data arrives later through setNewData and addData.
        mAdapter = new BillAdapter(null);
        // Must come before any row is bound, because the adapter picks the unit label from this
        // value.
        mAdapter.setCoinsType(coinsType);
        vBillList.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);
        // This listener reads mAdapter, so initContentView must have run first.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if (presenter != null) {
                    List<PcProfile.IncomeStatement> datas = mAdapter.getDatas();
                    if (datas == null || datas.size() == 0) {
                        return;
                    }
                    // The last loaded row's month key is the cursor for the next page; with no
                    // rows or a null last row there is no cursor, so no request is made.
                    PcProfile.IncomeStatement data = datas.get(datas.size() - 1);
                    if (data == null) {
                        return;
                    }
                    presenter.loadmoreBill(data.getMonthKey(), coinsType);
                }
            }
        });

    }

    @Override
    protected void loadData() {
        if (presenter != null) {
            presenter.getBillDatas(coinsType);
        }
    }

    @Override
    public void onGetTotalBill(long totalIncome) {
        // Type 0 uses the coins text and type 1 the diamond text; any other type leaves the total
        // unchanged.
        if (coinsType == 0) {
            vTotalIncome.setText(getString(R.string.income_coins, CoinUtil.numberConvertToStr(totalIncome)));
        } else if (coinsType == 1){
            vTotalIncome.setText(getString(R.string.income_diamond, CoinUtil.numberConvertToStr(totalIncome)));
        }
    }

    @Override
    public void onGetMonthlyBill(List<PcProfile.IncomeStatement> monthBills, boolean hasMore) {
        if (monthBills == null || monthBills.isEmpty()) {
            // A null or empty first page replaces the list with the empty-tips view.
            showExceptionView(R.layout.empty_tips);
            ((TextView) exceptionView).setText(R.string.tips_no_bill_data);
            vBillList.setVisibility(View.GONE);
            return;
        }
        // Clears any empty-tips view left by an earlier error callback before the rows are shown.
        removeExceptionView();
        vBillList.setVisibility(View.VISIBLE);
        // hasMore tells the adapter whether load-more should keep firing when the end of the list
        // is reached.
        mAdapter.setNewData(monthBills, hasMore);
    }

    @Override
    public void errorNetwork() {
        // No dialog is shown while mActivity is null.
        if (mActivity != null) {
            CommonDialogUtils.showOperationFailedDialog(mActivity);
        }
    }

    @Override
    public void onGetTotalBillError() {
        // On a total failure, the total shows zero through the same CoinUtil formatting, and the
        // list is hidden, including rows already shown by an earlier successful list response.
        vTotalIncome.setText(getString(R.string.income_money, CoinUtil.numberConvertToStr(0L)));
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(R.string.tips_no_bill_data);
        vBillList.setVisibility(View.GONE);
    }

    @Override
    public void onGetBillListError(boolean firstPage) {
        // A failed load-more keeps the rows that are already loaded.
        if (!firstPage) {
            return;
        }
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(R.string.tips_no_bill_data);
        vBillList.setVisibility(View.GONE);
    }

    @Override
    public void onLoadmore(List<PcProfile.IncomeStatement> monthBills, boolean hasMore) {
        // A null or empty next page keeps the rows loaded earlier and ends load-more.
        if (monthBills == null || monthBills.isEmpty()) {
            mAdapter.addData(monthBills, false);
            return;
        }
        // Restores the list in case an error callback hid it after the first page loaded.
        removeExceptionView();
        vBillList.setVisibility(View.VISIBLE);
        mAdapter.addData(monthBills, hasMore);
    }
}
