/*
 * Screen listing one member's income statements for a date, either coin or diamond by type. start
 * packs the date, user and type into the intent, and parseIntent reads them back. initData titles
 * the screen with the user's name and asks the presenter for the first page. Results arrive
 * through the view callbacks and are appended to the adapter. The activity also serves as the
 * adapter's load-more callback, passing itself only while the server reports more pages.
 */
package com.zentano.sutang.union.userbilldetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;

import java.util.List;

public class UserBillDetailActivity extends BasePresenterActivity<UserBillDetailPresenter, UserBillDetailContract.IUserBillDetailView>
        implements BillDetailAdapter.ILoadMore, UserBillDetailContract.IUserBillDetailView {

    private static final String INTENT_DATE = "intent_date";
    private static final String INTENT_USER_ENTITY = "intent_user_entity";

    private RecyclerView vBillList;
    private int mDate;
    private UserEntity toUser;

    private BillDetailAdapter mAdapter;

    /**
     * 0 requests coin statements and 1 diamond statements; passed unchanged to every presenter
     * call.
     */
    private int coinsType = 0;

    public static void start(Context context, int date, UserEntity userEntity, int type) {
        Intent intent = new Intent(context, UserBillDetailActivity.class);
        intent.putExtra(INTENT_DATE, date);
        intent.putExtra(INTENT_USER_ENTITY, userEntity);
        // This literal key must match the one read in parseIntent.
        intent.putExtra("coins_type", type);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_bill_detail;
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Missing extras default to 0 for both date and type.
        mDate = intent.getIntExtra(INTENT_DATE, 0);
        toUser = intent.getParcelableExtra(INTENT_USER_ENTITY);
        coinsType = intent.getIntExtra("coins_type", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected UserBillDetailContract.IUserBillDetailView createView() {
        return this;
    }

    @Override
    protected UserBillDetailPresenter initPresenter() {
        return new UserBillDetailPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        vBillList = findViewById(R.id.vBillList);
        vBillList.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new BillDetailAdapter();
        vBillList.setAdapter(mAdapter);


    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Relies on toUser having been read in parseIntent.
        headerCenter.setText(toUser.getDisplayName());
        if (presenter != null) {
            presenter.fetchBillDetail(toUser.userId, mDate, coinsType);
        }

    }

    @Override
    public void onGetBillDetail(List<PcProfile.IncomeDetailStatement> coinsList, List<PcProfile.DiamondIncomeDetailStatement> diamondList, boolean hasMore) {
        // Passing null instead of this when hasMore is false leaves the adapter nothing to poll,
        // which ends paging.
        mAdapter.setDataList(coinsList, diamondList, hasMore ? this : null);
    }

    @Override
    public void onGetBillListError(boolean isRefresh) {

    }

    @Override
    public void unionIsNull() {

    }

    @Override
    public void onLoadmore(List<PcProfile.IncomeDetailStatement> coinsList, List<PcProfile.DiamondIncomeDetailStatement> diamondList, boolean hasMore) {
        // Same rule for later pages: each page that has more queues exactly one callback.
        mAdapter.addDataList(coinsList, diamondList, hasMore ? this : null);
    }

    @Override
    public void errorNetwork() {
        // Reached when the presenter sees error code -1.
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void loadMore() {
        if (presenter != null) {
            // Uses the same user, date and type as the first fetch; the presenter advances the
            // page itself.
            presenter.loadmoreBillDetail(toUser.userId, mDate, coinsType);
        }
    }
}
