/*
 * Lists one member's monthly bills for a single coins type and pages in earlier months as the user
 * scrolls. newInstance stores the member and the type in the arguments, onCreate reads them back,
 * and loadData asks this fragment's own presenter for the first page. The load-more listener then
 * passes the month key of the last row shown to fetch the next page. Results return through
 * onGetMonthlyBill, which replaces the rows or shows an empty view, and through onLoadmore, which
 * appends rows; tapping a row opens that month's detail screen.
 */
package com.zentano.sutang.union.userbill;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.adapter.BaseQuickAdapter;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.union.bill.BillAdapter;
import com.zentano.sutang.union.userbilldetail.UserBillDetailActivity;

import java.util.List;

public class UserBillFragment extends BasePresenterFragment<UserBillPresenter, UserBillContract.IUserBillView> implements UserBillContract.IUserBillView {

    private RecyclerView vBillList;
    private BillAdapter mAdapter;
    /**
     * Coins type used for every request, for the adapter and for the detail screen; it stays 0
     * unless the arguments carry another value.
     */
    private int coinsType = 0;
    private UserEntity mUser;

    @Override
    protected UserBillPresenter initPresenter() {
        return new UserBillPresenter();
    }

    public static UserBillFragment newInstance(UserEntity user, int coinsType) {
        UserBillFragment fragment = new UserBillFragment();
        Bundle bundle = new Bundle();
        // Keeping these in the arguments rather than only in fields lets onCreate read them back
        // when the system recreates the fragment.
        bundle.putParcelable("user_entity", user);
        bundle.putInt("coins_type", coinsType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUser = args.getParcelable("user_entity");
            coinsType = args.getInt("coins_type", 0);
        }
    }

    @Override
    protected void initContentView(View contentView) {
        super.initContentView(contentView);
        vBillList = (RecyclerView) contentView.findViewById(R.id.vBillList);
        vBillList.setLayoutManager(new LinearLayoutManager(mActivity));
        // Starts with no rows; the first page arrives through onGetMonthlyBill.
        mAdapter = new BillAdapter(null);
        mAdapter.showArrow(true);
        mAdapter.setCoinsType(coinsType);
        vBillList.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener(View contentView) {
        super.initViewListener(contentView);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<PcProfile.IncomeStatement>() {
            @Override
            public void onItemClick(View view, int postion, PcProfile.IncomeStatement data) {
                if (mUser == null || mActivity == null) {
                    return;
                }
                // Opens the detail screen for the tapped row's month, with the same member and
                // coins type.
                UserBillDetailActivity.start(mActivity, data.getMonthKey(), mUser, coinsType);
            }
        });
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if (presenter != null) {
                    if (mUser == null) {
                        return;
                    }
                    // With no rows there is no month to continue from, so no request is made.
                    List<PcProfile.IncomeStatement> datas = mAdapter.getDatas();
                    if (datas == null || datas.size() == 0) {
                        return;
                    }
                    // 获取上月日期
                    PcProfile.IncomeStatement dateItem = datas.get(datas.size() - 1);
                    if (dateItem == null) {
                        return;
                    }
                    // The last row's month key is the paging cursor: the next request passes the
                    // key of the month the list currently ends at, and onLoadmore appends the rows
                    // that come back.
                    presenter.loadmoreBill(mUser.userId, dateItem.getMonthKey(), coinsType);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // Skips loading when no member came in the arguments.
        if (presenter == null || mUser == null) {
            return;
        }
        presenter.getMonthlyBill(mUser.userId, coinsType);
    }

    @Override
    public void errorNetwork() {
        if (mActivity != null)
            CommonDialogUtils.showOperationFailedDialog(mActivity);
    }

    @Override
    public void unionIsNull() {
        // Shown when the presenter finds no union id.
        ToastUtils.toastSuccess("公会不存在");
    }

    @Override
    public void onGetMonthlyBill(List<PcProfile.IncomeStatement> billList, boolean hasMore) {
        // A null or empty first page shows the no-bill empty view and hides the list. The cast
        // requires the root of the empty_tips layout to be a TextView.
        if (billList == null || billList.isEmpty()) {
            showExceptionView(R.layout.empty_tips);
            ((TextView) exceptionView).setText(R.string.tips_no_bill_data);
            vBillList.setVisibility(View.GONE);
        } else {
            removeExceptionView();
            vBillList.setVisibility(View.VISIBLE);
            // Replaces any earlier rows, so a repeated first-page load does not duplicate them;
            // hasMore is handed to the adapter with the rows.
            mAdapter.setNewData(billList, hasMore);
        }
    }

    @Override
    public void onLoadmore(List<PcProfile.IncomeStatement> moreBillList, boolean hasMore) {
        // Appends to the rows already shown and hands the presenter's hasMore to the adapter.
        mAdapter.addData(moreBillList, hasMore);
    }

    @Override
    public void onGetBillListError(boolean firstPage) {
        // A failed load-more keeps the rows that are already loaded.
        if (!firstPage) {
            return;
        }
        // A failed first page shows the same empty view as an empty result.
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(R.string.tips_no_bill_data);
        vBillList.setVisibility(View.GONE);
    }

    /**
     * This fragment's presenter is only asked for bills, so the removal callbacks have nothing to
     * do here.
     */
    @Override
    public void onRemoveMemberSuccess() {

    }

    @Override
    public void onRemoveMemberError() {

    }

    @Override
    protected UserBillContract.IUserBillView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_bill;
    }
}
