/*
 * Shows a paged list of withdrawal records under a custom header, with pull-to-refresh and
 * automatic loading of further pages. refresh resets the page counter to 0 and asks the presenter
 * for the first page. Each successful show callback increments mPage, so the adapter's load-more
 * callback asks for the next page. The adapter receives this activity as its load-more callback
 * only while the server reports more pages, which ends paging when hasMore is false. The empty
 * state is an exception view placed inside the root constraint layout, below the header
 * background.
 */
package com.zentano.sutang.invite.withdrawlog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 提现记录界面
 */
public class WithdrawLogsActivity extends BasePresenterActivity<WithdrawLogsPresenter, WithdrawLogsContract.IView> implements SwipeRefreshLayout.OnRefreshListener, WithdrawLogsAdapter.IWithdrawLogsLoadMore, WithdrawLogsContract.IView {
    private SwipeRefreshLayout vRefreshLayout;
    private ConstraintLayout vRootLayout;
    private RecyclerView vRecycler;
    private View vHeadBg;
    private View vHeadBack;
    private TextView vCumulativeCashWithdrawal;

    private WithdrawLogsAdapter mAdapter;
    /**
     * Index of the next page to request. refresh resets it to 0, and it rises by one after each
     * page the presenter delivers; failures leave it unchanged, so a retry asks for the same page
     * again.
     */
    private int mPage = 0;

    /**
     * Launches the screen from any Context; no extras are passed.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WithdrawLogsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag is already in place while the base class's
        // onCreate runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        // The status bar is made translucent, which is why initContentView moves the back button
        // down and enlarges the header background by the status bar height.
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected WithdrawLogsPresenter initPresenter() {
        return new WithdrawLogsPresenter();
    }

    @Override
    protected WithdrawLogsContract.IView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_withdraw_logs;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The base header is hidden; this layout supplies its own back button and header
        // background.
        headerLayout.setVisibility(View.GONE);
        vRootLayout = (ConstraintLayout) findViewById(R.id.vRootLayout);
        vHeadBg = findViewById(R.id.vHeadBg);
        vHeadBack = findViewById(R.id.vHeadBack);
        vCumulativeCashWithdrawal = (TextView) findViewById(R.id.vCumulativeCashWithdrawal);
        vRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.vRefreshLayout);
        vRecycler = (RecyclerView) findViewById(R.id.vRecycler);
        // The status bar height is read once and used both as the back button's top margin and as
        // extra height for the header background.
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
        //返回键距离顶部间距
        ((ViewGroup.MarginLayoutParams) vHeadBack.getLayoutParams()).topMargin = statusBarHeight;
        //顶部背景高度
        ViewGroup.LayoutParams layoutParams = vHeadBg.getLayoutParams();
        // Example: with a 72 px status bar and 146 dp converting to 438 px, the background is 510
        // px tall, so it reaches up under the translucent status bar.
        layoutParams.height = statusBarHeight + ScreenUtils.dp2Px(146.0F);
        vHeadBg.setLayoutParams(layoutParams);
        initRecyclerView();
    }

    private void initRecyclerView() {
        vRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list and receives the first page through setLogs once
        // the presenter answers.
        mAdapter = new WithdrawLogsAdapter(new ArrayList<PcTypes.BountyLogItem>(), mContext);
        vRecycler.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vRefreshLayout.setOnRefreshListener(this);
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        // The first page is requested as soon as data initialisation runs, with no user action
        // needed.
        refresh();
    }

    //show view methods
    @Override
    public void showBountyLogs(List<PcTypes.BountyLogItem> logList, long totalMoney, boolean hasMore) {
        Logger.i(TAG + "::showBountyLogs totalMoney = " + totalMoney + " hasMore = " + hasMore);
        if (vRefreshLayout.isRefreshing()) {
            // The spinner is stopped only if a pull-to-refresh is in progress; the first load at
            // start-up reaches here without one.
            vRefreshLayout.setRefreshing(false);
        }
        // The total comes only with the first page; later pages leave this text as it is.
        vCumulativeCashWithdrawal.setText(CoinUtil.numberConvertToIntStr(totalMoney));
        // Passing this only when hasMore is true queues one load-more callback; passing null
        // leaves the adapter with nothing to poll, so paging stops.
        mAdapter.setLogs(logList, hasMore ? this : null);
        // After page 0 is shown, mPage becomes 1, and that is the page loadMore requests next.
        mPage++;
    }

    @Override
    public void showBountyLogsMore(List<PcTypes.BountyLogItem> logList, boolean hasMore) {
        Logger.i(TAG + "::showBountyLogsMore hasMore = " + hasMore);
        // addLogs queues this activity again only when the server reports more pages, so each
        // delivered page allows at most one further request.
        mAdapter.addLogs(logList, hasMore ? this : null);
        mPage++;
    }

    @Override
    public void getBountyLogsEmpty() {
        Logger.d(TAG + "::getBountyLogsEmpty");
        if (vRefreshLayout.isRefreshing()) {
            vRefreshLayout.setRefreshing(false);
        }
        // The text is set by casting the inflated root of empty_tips to TextView, so that layout's
        // root must be a TextView.
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText("暂无账单记录");
    }

    @Override
    protected void showExceptionView(int viewLayoutId) {
        if (containerView == null) {
            return;
        }
        removeExceptionView();
        exceptionView = View.inflate(this, viewLayoutId, null);
        if (exceptionView == null) {
            return;
        }
        ConstraintLayout.LayoutParams exceptionParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        exceptionParams.topToBottom = vHeadBg.getId();
        exceptionParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        exceptionParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        exceptionParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        vRootLayout.addView(exceptionView, exceptionParams);
        Logger.d("showExceptionView view " + exceptionView + " , containerView " + containerView.getWidth() + "    " + containerView.getHeight());
        // Tapping the empty view hands over to the base class's onExceptionViewClicked.
        exceptionView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onExceptionViewClicked();
            }
        });
    }

    @Override
    protected void removeExceptionView() {
        if (vRootLayout == null) {
            return;
        }
        if (exceptionView != null) {
            vRootLayout.removeView(exceptionView);
        }
    }

    @Override
    public void getBountyLogsFailed(int errCode) {
        // A first-page failure only stops the spinner and logs; the list and mPage stay as they
        // were.
        if (vRefreshLayout.isRefreshing()) {
            vRefreshLayout.setRefreshing(false);
        }
        Logger.i(TAG + "::getBountyLogsFailed code = " + errCode);
    }

    @Override
    public void getBountyLogsMoreFailed(int errCode) {
        Logger.i(TAG + "::getBountyLogsMoreFailed code = " + errCode);
        // A failed later page keeps the list already loaded and hands the load-more callback
        // back to the adapter, so the same page can be requested again.
        mAdapter.addLoadMore(this);
    }

    //presenter methods
    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // No request is made until the base class has created the presenter.
        if (presenter == null) {
            return;
        }
        // Removal of the empty view is posted through MainThreadRunner here, whereas loadMore
        // removes it directly.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                removeExceptionView();
            }
        });
        // Resetting to 0 makes the presenter treat the answer as a first page, so showBountyLogs
        // replaces the adapter contents instead of appending.
        mPage = 0;
        presenter.getBountyLogs(mPage);
    }

    @Override
    public void loadMore() {
        if (presenter == null) {
            return;
        }
        removeExceptionView();
        presenter.getBountyLogs(mPage);
    }

}
