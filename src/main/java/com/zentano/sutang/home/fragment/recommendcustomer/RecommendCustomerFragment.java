/*
 * Hosts one list of recommended customers, rich or new depending on the type argument, with
 * pull-to-refresh and paging. refresh resets mCurrentPage to 0 and asks the presenter for that
 * page. Each page delivered increments the counter, so page 0 replaces the adapter's rows and
 * later pages, requested through loadMore, are appended. Tapping a row looks up that user's chat
 * and opens the message detail screen for a result. On return with RESULT_OK, the stored user id
 * is used to reload that user and update its row.
 */
package com.zentano.sutang.home.fragment.recommendcustomer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.msgdetail.MsgDetailActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RecommendCustomerFragment extends BasePresenterFragment<RecommendCustomerPresenter, RecommendCustomerContract
        .RecommendCustomerView> implements SwipeRefreshLayout.OnRefreshListener, RecommendCustomerAdapter.ILoadMore,
        RecommendCustomerAdapter.ItemClickListener, RecommendCustomerContract.RecommendCustomerView {
    private static final String TAG = RecommendCustomerFragment.class.getSimpleName();
    private static final String ARG_TYPE = "type";
    private static final int REQUEST_UPDATE_USER = 10022;

    /**
     * Values for the type argument; REGAL_TYPE maps to CustomerTypeRich and any other value maps
     * to CustomerTypeNew.
     */
    public static final int REGAL_TYPE = 0;
    public static final int NEW_USER_TYPE = 1;

    private SwipeRefreshLayout vSwipeRefreshLayout;
    private RecyclerView vRecycler;

    private int mType;
    private RecommendCustomerAdapter mAdapter;
    private PcUserrec.CustomerType mCustomerType;
    /**
     * Next page number to request; refresh resets it to 0 and showRecommendCustomer advances it
     * once per page delivered.
     */
    private AtomicInteger mCurrentPage = new AtomicInteger(0);
    private long mClickUserId = 0;
    /**
     * Set by a pull-down and cleared when page 0 arrives, so the spinner is stopped only for
     * refreshes the user started.
     */
    private boolean mRefreshing = false;

    public static RecommendCustomerFragment getNewInstance(int type) {
        RecommendCustomerFragment fragment = new RecommendCustomerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected RecommendCustomerPresenter initPresenter() {
        return new RecommendCustomerPresenter(mCustomerType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the type defaults to REGAL_TYPE but mCustomerType stays null, so the
        // adapter shows no label image.
        if (bundle == null) {
            mType = REGAL_TYPE;
            return;
        }
        mType = bundle.getInt(ARG_TYPE, REGAL_TYPE);
        mCustomerType = mType == REGAL_TYPE ? PcUserrec.CustomerType.CustomerTypeRich : PcUserrec.CustomerType
                .CustomerTypeNew;
        Logger.i(TAG + "::onCreate mType = " + mType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_recommend_customer;
    }

    @Override
    protected void loadData() {
        // mAdapter must already exist here, because it is used without a null check.
        mAdapter.setClickListener(this);
        refresh();
    }

    @Override
    protected void initContentView(View contentView) {
        super.initContentView(contentView);
        vSwipeRefreshLayout = contentView.findViewById(R.id.vSwipeRefreshLayout);
        vRecycler = contentView.findViewById(R.id.vRecycler);

        vSwipeRefreshLayout.setOnRefreshListener(this);
        vRecycler.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        vRecycler.setItemAnimator(null);

        mAdapter = new RecommendCustomerAdapter(mActivity, mCustomerType);
        mAdapter.setLoadMore(RecommendCustomerFragment.this);
        vRecycler.setAdapter(mAdapter);
    }

    @Override
    protected RecommendCustomerContract.RecommendCustomerView createView() {
        return this;
    }

    @Override
    public void showEmptyRecommendCustomer() {
        Logger.i(TAG + "::showEmptyRecommendCustomer");
        if (mRefreshing) {
            vSwipeRefreshLayout.setRefreshing(false);
        }
        vRecycler.setVisibility(View.GONE);
        showExceptionView(R.layout.empty_tips);
    }

    @Override
    public void showRecommendCustomer(List<UserEntity> customerList, boolean hasNext) {
        if (mAdapter == null) return;
        vRecycler.setVisibility(View.VISIBLE);
        Logger.i(TAG + "::showRecommendCustomer hasMore = " + hasNext);
        // getAndIncrement returns the page just delivered. After a refresh, the first response
        // sees 0, replaces the rows and leaves 1 for the next loadMore.
        int currentPageNum = mCurrentPage.getAndIncrement();
        if (currentPageNum == 0) {
            if (mRefreshing) {
                vSwipeRefreshLayout.setRefreshing(false);
                mRefreshing = false;
            }
            mAdapter.setDatas(customerList);
        } else {
            mAdapter.addDatas(customerList);
        }
        // Decides whether binding the last row may request another page.
        mAdapter.setHasMore(hasNext);
    }

    @Override
    public void getRecommendCustomerFailed(int code) {
        Logger.i(TAG + "::getRecommendCustomerFailed code = " + code);
        // A failure on the first page replaces the list with the empty tips view; failures on
        // later pages leave the rows already shown untouched.
        if (mCurrentPage.get() == 0) {
            if (mRefreshing) {
                vSwipeRefreshLayout.setRefreshing(false);
            }
            vRecycler.setVisibility(View.GONE);
            showExceptionView(R.layout.empty_tips);
        }
    }

    @Override
    public void onRefresh() {
        mRefreshing = true;
        refresh();
    }

    private void refresh() {
        if (presenter == null) return;
        // Only removeExceptionView goes through MainThreadRunner; the counter reset and the
        // request run on the calling thread.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                removeExceptionView();
            }
        });
        // Restarts paging so the response is treated as page 0 and replaces the current rows.
        mCurrentPage.set(0);
        presenter.getRecommendCustomer(mCurrentPage.get());
    }

    @Override
    public void onClick(int position, @NonNull final UserEntity user) {
        // remembered so the entry can be refreshed when the detail screen returns
        mClickUserId = user.userId;
        long chatId = user.userId;
        PcChatManager.getInstance().getChatInterface().getChatByUser(chatId, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (result == null) return;
                // A missing code is read as 0; any nonzero code opens the detail screen without a
                // chat.
                int ret = result.get("code") != null ? (Integer) result.get("code") : 0;
                if (ret != 0) {
                    openMsgDetail(user, null);
                } else {
                    Object obj = result.get("data");
                    if (obj == null) {
                        openMsgDetail(user, null);
                        return;
                    }
                    ChatEntity chat = (ChatEntity) obj;
                    // The unread count is cleared on the chat object passed to the detail screen.
                    chat.unReadMsgCount = 0;
                    openMsgDetail(user, chat);
                }
            }

            @Override
            public void onOperationFinish(int ret, String errInfo) {
                // A failed lookup still opens the detail screen, without a chat.
                if (ret != 0) {
                    openMsgDetail(user, null);
                }
            }
        });
    }

    private void openMsgDetail(@NonNull final UserEntity user, ChatEntity chat) {
        // Does nothing once the fragment has no activity.
        if (mActivity == null) return;
        if (chat == null) {
            startActivityForResult(MsgDetailActivity.newIntent(mActivity, user, null), REQUEST_UPDATE_USER);
        } else {
            startActivityForResult(MsgDetailActivity.newIntent(mActivity, user, chat), REQUEST_UPDATE_USER);
        }
    }

    @Override
    public void loadMore() {
        if (presenter == null) return;
        Logger.i(TAG + "::loadMore");
        // Requests the page number left by the last showRecommendCustomer, which is already one
        // past the page shown.
        presenter.getRecommendCustomer(mCurrentPage.get());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_UPDATE_USER) {
                // Reloads the last tapped user and lets the adapter redraw that row;
                // notifyUserChange ignores a null result.
                UserEntity target = PcUserManager.getInstance().getUserById(mClickUserId, false);
                if (mAdapter != null) {
                    mAdapter.notifyUserChange(target);
                }
            }
        }
    }
}
