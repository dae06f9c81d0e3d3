/*
 * Shows one page of invited-person logs for a single type, read from its arguments. loadData and
 * swipe-to-refresh both go through refresh, which sets mPageIndex to 0 and asks the presenter for
 * page 0. The presenter answers through the IView callbacks: a first page fills the header totals
 * and replaces the adapter contents, and later pages are appended. mPageIndex counts the pages
 * delivered and is used as the next page number. The fragment gives itself to the adapter as the
 * load-more callback only when hasMore is true, and the adapter then calls loadMore near the end
 * of the list. Empty and failure tips are placed inside the root ConstraintLayout below the reward
 * text.
 */
package com.zentano.sutang.invite.invitedperson;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.List;

public class InvitedPersonLogsFragment extends BasePresenterFragment<InvitedPersonLogsPresenter, InvitedPersonContract.IView>
        implements SwipeRefreshLayout.OnRefreshListener, InvitedPersonAdapter.IInvitedPersonLoadMore, InvitedPersonContract.IView {

    private static final String TAG = "InvitedPersonLogsFragment";
    private static final String KEY_INVITED_PERSON_TYPE = "invited_person_type";
    private ConstraintLayout vRootLayout;
    private View vTopBg;
    private TextView vInvitedSuccess;
    private TextView vInvitedNum;
    private TextView vRewardNum;
    private TextView vInvitedPersonType;
    private TextView vRewardText;
    private SwipeRefreshLayout vRefreshLayout;
    private RecyclerView vRecycler;
    private InvitedPersonAdapter mAdapter;
    /**
     * Pages delivered since the last refresh, which is also the index of the next page to request.
     * After page 0 is shown it is 1, so loadMore asks for page 1.
     */
    private int mPageIndex = 0;
    /**
     * Stays -1 if the fragment has no arguments. initContentView treats any value other than
     * TYPE_LOCAL_TYCONN as anchor.
     */
    private int mPersonType = -1;

    /**
     * The type is stored in the arguments bundle, so it is still there when the system re-creates
     * the fragment.
     */
    public static InvitedPersonLogsFragment newInstance(int type) {

        InvitedPersonLogsFragment fragment = new InvitedPersonLogsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_INVITED_PERSON_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_person_logs;
    }

    @Override
    protected InvitedPersonLogsPresenter initPresenter() {
        return new InvitedPersonLogsPresenter();
    }

    @Override
    protected InvitedPersonContract.IView createView() {
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mPersonType = bundle.getInt(KEY_INVITED_PERSON_TYPE, InvitedPersonContract.TYPE_LOCAL_TYCONN);
        }
    }

    @Override
    protected void loadData() {
        refresh();
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vRootLayout = view.findViewById(R.id.vRootLayout);
        vTopBg = view.findViewById(R.id.vTopBg);
        vInvitedSuccess = view.findViewById(R.id.vInvitedSuccess);
        vInvitedNum = view.findViewById(R.id.vInvitedNum);
        vRewardNum = view.findViewById(R.id.vRewardNum);
        vInvitedPersonType = view.findViewById(R.id.vInvitedPersonType);
        vRewardText = view.findViewById(R.id.vRewardText);
        vRefreshLayout = view.findViewById(R.id.vRefreshLayout);
        vRecycler = view.findViewById(R.id.vRecycler);
        vRecycler.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false));
        // Starts with an empty list. Data arrives only through the presenter callbacks after
        // refresh.
        mAdapter = new InvitedPersonAdapter(mActivity, new ArrayList<PcTypes.BountyLogItem>());
        vRecycler.setAdapter(mAdapter);

        if (mPersonType == InvitedPersonContract.TYPE_LOCAL_TYCONN) {
            vTopBg.setBackgroundResource(R.drawable.common_bg_invited_local_tycoon);
            vInvitedPersonType.setText("邀请的土豪");
        } else {

            vTopBg.setBackgroundResource(R.drawable.common_bg_invited_anchor);
            vInvitedPersonType.setText("邀请的主播");
        }

    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);
        vRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void showInvitedCustomerLogs(List<PcTypes.BountyLogItem> logsList, int totalInvited, long totalAmount, boolean hasMore) {
        Logger.i(TAG + "::mType = " + mPersonType + " showInvitedCustomerLogs inviteNum = " + totalInvited + " totalMoney = " + totalAmount);

        // Nothing is updated when the fragment has no activity.
        if (mActivity == null) {
            return;
        }

        if (vRefreshLayout.isRefreshing()) {
            vRefreshLayout.setRefreshing(false);
        }
        // A first page counts as one delivered page, so mPageIndex becomes 1 after a refresh.
        mPageIndex++;
        vInvitedNum.setText(totalInvited + "");
        vRewardNum.setText(CoinUtil.numberConvertToIntStr(totalAmount));
        if (mAdapter == null) {
            mAdapter = new InvitedPersonAdapter(mActivity, new ArrayList<PcTypes.BountyLogItem>());
            vRecycler.setAdapter(mAdapter);
        }
        // Passing null when there is no more data leaves nothing in the adapter queue, so
        // scrolling to the end makes no further requests.
        mAdapter.setlogs(logsList, hasMore ? this : null);
    }

    @Override
    public void showInvitedCustomerLogsEmpty() {
        Logger.i(TAG + "::mType = " + mPersonType + " showInvitedCustomerLogsEmpty");

        if (vRefreshLayout.isRefreshing()) {
            vRefreshLayout.setRefreshing(false);
        }
        // Resets the page count and clears the list, then shows the empty tip in its place.
        mPageIndex = 0;
        if (mAdapter != null) {
            mAdapter.setlogs(new ArrayList<PcTypes.BountyLogItem>(), null);
        }
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(getString(R.string.no_invites));
    }

    @Override
    public void getInvitedCustomerLogsFailed(int code) {
        Logger.i(TAG + "::mType = " + mPersonType + " getInvitedCustomerLogsFailed code = " + code);

        if (vRefreshLayout.isRefreshing()) {
            vRefreshLayout.setRefreshing(false);
        }
        // A first-page failure shows the same empty tip. The list is left as it was.
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(getString(R.string.no_invites));
    }

    @Override
    public void showInvitedCustomerLogsMore(List<PcTypes.BountyLogItem> logsList, boolean hasMore) {
        // A later page can arrive only after the adapter exists, so a missing adapter means the
        // view is gone and the page is dropped.
        if (mAdapter == null) {
            return;
        }

        Logger.i(TAG + "::showInvitedCustomerLogsMore currentSize = " + mAdapter.getItemCount());
        // Moves the next-page index on before appending, so the next loadMore asks for the page
        // after this one.
        mPageIndex++;
        mAdapter.addDatas(logsList, hasMore ? this : null);
    }

    @Override
    public void getInvitedCustomerLogsMoreFailed(int code) {
        Logger.i(TAG + "::mType = " + mPersonType + " getInvitedCustomerLogsMoreFailed code = " + code);
        // The failed request already used up its queued callback and nothing new is queued, so
        // scrolling alone does not retry. A refresh starts again from page 0.
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(getString(R.string.no_invites));
    }

    @Override
    public void onRefresh() {
        Logger.i(TAG + "::mType = " + mPersonType + " onRefresh");
        refresh();
    }


    private void refresh() {

        // Without a presenter, neither the page index nor the tips change.
        if (presenter == null) {
            return;
        }

        // Posted so the tip is removed on the main thread whatever thread refresh is called from.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                removeExceptionView();
            }
        });

        // Page 0 always restarts the list. showInvitedCustomerLogs then replaces the contents
        // instead of appending.
        mPageIndex = 0;
        presenter.getInvitedCustomerLogs(mPersonType, mPageIndex);
    }

    @Override
    protected void showExceptionView(int resLayout) {
        Context context = getContext();
        // No tip is shown before the context and the base container view exist.
        if (context == null || containerView == null) {
            return;
        }

        // Removing the previous tip first keeps at most one tip attached to the root layout.
        removeExceptionView();
        exceptionView = View.inflate(context, resLayout, null);
        if (exceptionView == null) {
            return;
        }
        // Centers the tip horizontally and places it between the reward text and the bottom of the
        // root layout.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = vRewardText.getId();
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        vRootLayout.addView(exceptionView, params);

        Logger.d("showExceptionView view " + exceptionView + " , containerView " + containerView.getWidth() + "    " + containerView.getHeight());

        exceptionView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onExceptionViewClicked();
            }
        });
    }

    @Override
    protected void removeExceptionView() {
        // Covers calls made before the view exists or before any tip has been shown.
        if (vRootLayout == null || exceptionView == null) {
            return;
        }
        vRootLayout.removeView(exceptionView);
    }

    @Override
    public void loadMore() {
        // Clears any tip left from an earlier failure, then requests page mPageIndex, the count of
        // pages delivered so far.
        removeExceptionView();
        Logger.i(TAG + "::mPersonType = " + mPersonType + " loadMore mPageIndex = " + mPageIndex);
        if (presenter != null) {
            presenter.getInvitedCustomerLogs(mPersonType, mPageIndex);
        }
    }
}
