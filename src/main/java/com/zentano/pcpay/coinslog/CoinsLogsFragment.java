/*
 * Shows a paged account history of coins or diamonds in a vertical RecyclerView with
 * swipe-to-refresh, chosen once from the "coins_type" argument. Initial load, refresh and
 * load-more all ask CoinsLogsPresenter for the page at mPageIndex. The presenter answers through
 * the IView callbacks, which stop the refresh spinner, fill or extend the adapter, or show the
 * empty-tips view. mPageIndex is the shared cursor: it is reset to 0 before each first-page
 * request and on an empty result, and advanced by one after each successful page.
 */
package com.zentano.pcpay.coinslog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcpay.R;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.fragment.BasePresenterFragment;

import java.util.List;

/**
 * 金币和钻石账户流水
 *
 */
public class CoinsLogsFragment
        extends BasePresenterFragment<CoinsLogsPresenter, CoinsLogsContract.IView>
        implements CoinsLogsAdapter.ICoinsLogLoadMore, CoinsLogsContract.IView {

    private static final String TAG = "CoinsLogsFragment";

    /**
     * Stores the log type under "coins_type"; onCreate reads it back and falls back to 0 when
     * there are no arguments.
     */
    public static CoinsLogsFragment newInstance(int type) {
        CoinsLogsFragment fragment = new CoinsLogsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("coins_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private SwipeRefreshLayout vRefreshLayout;
    private RecyclerView vRecycler;

    private CoinsLogsAdapter mAdapter;

    /**
     * Index of the next page to request. Example: loadData asks for 0 and its success makes it 1;
     * loadMore then asks for 1 and its success makes it 2. A failed load-more leaves it unchanged,
     * so the next attempt asks for the same page again.
     */
    private int mPageIndex = 0;

    /**
     * 0 requests coin logs and 1 requests diamond logs; any other value makes every request path
     * do nothing.
     */
    private int coinsType = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            coinsType = bundle.getInt("coins_type", 0);
        }
    }

    @Override
    protected CoinsLogsPresenter initPresenter() {
        return new CoinsLogsPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_coinslogs;
    }

    @Override
    protected void initContentView(View contentView) {
        super.initContentView(contentView);

        vRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.vRefreshLayout);

        vRecycler = (RecyclerView) contentView.findViewById(R.id.vRecycler);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity,
                LinearLayoutManager.VERTICAL, false);
        vRecycler.setLayoutManager(manager);
    }

    @Override
    protected void initViewListener(View contentView) {
        super.initViewListener(contentView);

        vRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh clears any empty or error view and restarts from page 0, so the
                        // presenter routes the result to the first-page callbacks.
                        removeExceptionView();
                        mPageIndex = 0;
                        if (presenter != null) {
                            if (coinsType == 0) {
                                presenter.getCoinsLogs(mPageIndex);
                            } else if (coinsType == 1) {
                                presenter.getDiamonLogs(mPageIndex);
                            }
                        }
                    }
                }
        );
    }

    @Override
    protected CoinsLogsContract.IView createView() {
        return this;
    }

    @Override
    protected void loadData() {
        mPageIndex = 0;
        if (presenter != null) {
            if (coinsType == 0) {
                presenter.getCoinsLogs(mPageIndex);
            } else if (coinsType == 1) {
                presenter.getDiamonLogs(mPageIndex);
            }
        }
    }

    /**
     * The index is not reset here, so this asks for the next page not yet received. The success
     * callbacks hand this fragment to the adapter as the load-more callback only when hasMore is
     * true.
     */
    @Override
    public void loadMore() {
        removeExceptionView();
        Logger.i(TAG + "::" + "loadMore mPageIndex = " + mPageIndex);
        if (presenter != null) {
            if (coinsType == 0) {
                presenter.getCoinsLogs(mPageIndex);
            } else if (coinsType == 1) {
                presenter.getDiamonLogs(mPageIndex);
            }
        }
    }

    @Override
    public void getCoinsLogsMoreSuccess(
            List<PcTypes.CoinsLogItem> coinsLogItems,
            List<PcTypes.DiamondsLogItem> diamondsLogItems,
            boolean hasMore) {
        // Results for later pages are dropped until a first page has created the adapter.
        if (mAdapter == null) {
            return;
        }
        Logger.i(TAG + "::" + "getCoinsLogsMoreSuccess currentSize = " + mAdapter.getItemCount());
        mPageIndex++;
        // Passes null instead of this once hasMore is false, withholding the load-more callback
        // from the adapter.
        mAdapter.addCoinsLogs(coinsLogItems, diamondsLogItems, hasMore? this : null);
    }

    @Override
    public void getCoinsLogsMoreFailed(int errorCode) {
        Logger.i(TAG + "::getCoinsLogsFailed code = " + errorCode);
        vRefreshLayout.setRefreshing(false);
        showExceptionView(R.layout.empty_tips);
        // The cast requires the root of R.layout.empty_tips to be a TextView.
        TextView tvExceptionTips = (TextView) exceptionView;
        tvExceptionTips.setText("暂无账单记录");
    }

    @Override
    public void getCoinsLogsSuccess(
            List<PcTypes.CoinsLogItem> coinsLogItems,
            List<PcTypes.DiamondsLogItem> diamondsLogItems,
            boolean hasMore) {
        // The adapter is built with the activity, so nothing is updated while the fragment has
        // none.
        if (mActivity == null) {
            return;
        }
        Logger.i(TAG + "::getCoinsLogsSuccess");
        vRefreshLayout.setRefreshing(false);
        mPageIndex++;

        // The adapter is created on the first successful page and reused afterwards; setCoinsLogs
        // is called on every first-page result, including refreshes.
        if (mAdapter == null) {
            mAdapter = new CoinsLogsAdapter(mActivity);
            vRecycler.setAdapter(mAdapter);
        }
        mAdapter.setCoinsLogs(coinsLogItems, diamondsLogItems, hasMore ? this : null);
    }

    @Override
    public void getCoinsLogsEmpty() {
        // Clearing the cursor makes the next refresh or load start from page 0.
        mPageIndex = 0;
        vRefreshLayout.setRefreshing(false);
        showExceptionView(R.layout.empty_tips);
        TextView tvExceptionTips = (TextView) exceptionView;
        tvExceptionTips.setText("暂无账单记录");
    }

    @Override
    public void getCoinsLogsFailed(int errorCode) {
        Logger.i(TAG + "::getCoinsLogsFailed code = " + errorCode);
        vRefreshLayout.setRefreshing(false);
        showExceptionView(R.layout.empty_tips);
        TextView tvExceptionTips = (TextView) exceptionView;
        tvExceptionTips.setText("暂无账单记录");
    }
}
