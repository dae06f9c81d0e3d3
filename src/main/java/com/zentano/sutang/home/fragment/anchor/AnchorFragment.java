/*
 * Shows a staggered grid of recommended users of one seller type, fed by an AnchorPresenter
 * through the IHomeView callbacks. loadData starts the presenter. First-load and refresh results
 * reach onLoadSuccess, which rebuilds the list, while paging results reach onLoadMoreSuccess,
 * which appends to it. The adapter gets the load-more hook only while the server reports more
 * pages, and that hook calls presenter.loadMore. Online counts arrive through showAllOnlineCount
 * and are passed, randomly shifted, to an UpdateOnlineCallback set by the host, while a
 * user-update listener registered in initViewListener and removed in onDestroy keeps the adapter's
 * seller data current.
 */
package com.zentano.sutang.home.fragment.anchor;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcUserrec;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.home.fragment.UpdateOnlineCallback;
import com.zentano.sutang.personal.PersonalActivity;
import com.zentano.sutang.personal.UserDetailActivity;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 主播：数据为服务器返回推荐的用户列表
 */
public class AnchorFragment extends BasePresenterFragment<AnchorPresenter, AnchorContract.IHomeView>
        implements PcRtcManager.IRtcListener, AnchorContract.IHomeView {
    private static final String TAG = "AnchorFragment";

    private RecyclerView vContent;
    private SwipeRefreshLayout vRefreshLayout;
    private AnchorAdapter mAdapter;

    /**
     * Rebuilt from scratch on every onLoadSuccess; entries are compared with HomeRecUser.equals,
     * so a user listed twice in one response is kept once.
     */
    private List<HomeRecUser> mDatas = new ArrayList<>();
    /**
     * Given to the adapter only when hasMore is true and replaced by null otherwise; the call goes
     * to the presenter, which fetches the next page.
     */
    private AnchorAdapter.ILoadMore iLoadMore = new AnchorAdapter.ILoadMore() {
        @Override
        public void loadMore() {
            if (presenter != null) {
                presenter.loadMore();
            }
        }
    };
    /**
     * Set through dispose() and disposed in onDestroy; only the latest one is kept.
     */
    private Disposable mDisposable;
    /**
     * Supplied by the host through setOnlineCallback; every use is null-checked, so without it
     * online counts and their visibility changes are dropped.
     */
    private UpdateOnlineCallback mOnlineCallback;

    /**
     * Bundle key read in onCreate; its value is TYPE_FIRST_CARD or TYPE_ROOKIE.
     */
    public static final String ARG_TYPE = "type";
    /**
     * 0: 最热, 1: 最新
     */
    public static final int TYPE_FIRST_CARD = 0;
    public static final int TYPE_ROOKIE = 1;
    //随机增删在线人数
    private static final boolean SUPPORT_RANDOM_ONLINE = true;

    /**
     * Chooses the seller type in initPresenter.
     */
    private int mType;

    public AnchorFragment() {
    }

    /**
     * Creates a fragment without arguments, which onCreate treats as TYPE_FIRST_CARD.
     */
    public static AnchorFragment getInstance() {
        return new AnchorFragment();
    }

    /**
     * Stores type in the arguments Bundle so that onCreate can read it back into mType.
     */
    public static AnchorFragment getNewInstance(int type) {
        AnchorFragment fragment = new AnchorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            //兑底处理
            mType = TYPE_FIRST_CARD;
            return;
        }
        // An argument Bundle without the key also falls back to TYPE_FIRST_CARD.
        mType = bundle.getInt(ARG_TYPE, TYPE_FIRST_CARD);
        Logger.i(TAG + "::onCreate mType = " + mType);
    }

    /**
     * Any value other than TYPE_FIRST_CARD, TYPE_ROOKIE included, maps to SellerTypeNew.
     */
    @Override
    protected AnchorPresenter initPresenter() {
        /**
         * sellerType 新手型 或 最热型
         * use to distinguish FirstCard/RookieCard
         */
        PcUserrec.SellerType sellerType = mType == TYPE_FIRST_CARD ? PcUserrec.SellerType.SellerTypeHot : PcUserrec.SellerType.SellerTypeNew;
        return new AnchorPresenter(sellerType);
    }

    @Override
    protected void loadData() {
        Logger.i(TAG + "::loadData");
        if (presenter != null) {
            presenter.init();
        }
        // Logs the role once per data load; role changes are caught again in mUserUpdateListener.
        checkRole();
    }

    /**
     * Only logs whether the current user is a seller, and logs false when there is no current
     * user.
     */
    private void checkRole() {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        Logger.i(TAG + "::checkRole seller = " + (userEntity == null ? false : userEntity.role));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.vRefreshLayout);
        vContent = (RecyclerView) view.findViewById(R.id.vContent);
        //init content view
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(ConfigurationCenter.SPAN_COUNT, StaggeredGridLayoutManager.VERTICAL);
        vContent.setLayoutManager(staggeredGridLayoutManager);
        //no item animations
        vContent.setItemAnimator(null);
        mAdapter = new AnchorAdapter();
        // Fits SPAN_COUNT columns between 16dp side margins with 8dp gaps. Example: on a 1080px
        // screen at 3x density with two columns, (1080 - 96 - 24) / 2 = 480px per item.
        int itemWidth = (ScreenUtils.getScreenSize().x -
                ScreenUtils.dp2Px(16 * 2) - (ConfigurationCenter.SPAN_COUNT - 1) * ScreenUtils.dp2Px(8)) / ConfigurationCenter.SPAN_COUNT;
        mAdapter.setWidth(itemWidth);
        vContent.setAdapter(mAdapter);
    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);
        // Paired with registerObserver(false) in onDestroy.
        registerObserver(true);

        vContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mActivity == null) {
                    return;
                }
                // isDestroyed exists only from API 17, so the version check must come first and
                // short-circuit on older devices.
                if (mActivity.isFinishing() || Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed()) {
                    return;
                }
                // Image requests pause while the list moves and resume once it settles, so loading
                // does not compete with scrolling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resumeRequests(mActivity, null);
                } else {
                    ImageLoader.getInstance().pauseRequests(mActivity, null);
                }
            }
        });

        vRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refresh();
                }
            }
        });

        mAdapter.setListener(new AnchorAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position, HomeRecUser homeRecUser) {
                // Clicks on a card without a user or with a non-positive user id are ignored.
                if (homeRecUser == null || homeRecUser.recUser == null || homeRecUser.recUser.userId <= 0) {
                    return;
                }
                // The grid layout (more than one column) opens PersonalActivity, and the
                // single-column layout opens UserDetailActivity.
                if (ConfigurationCenter.SPAN_COUNT > 1) {
                    startActivity(PersonalActivity.newIntent(mActivity, homeRecUser.recUser));
                } else {
                    startActivity(UserDetailActivity.newIntent(mActivity, homeRecUser.recUser));
                }
            }

            @Override
            public void videoCall(@NonNull UserEntity seller) {
                if (mActivity == null) {
                    return;
                }
                // The call item carries the current and target users and the background state;
                // this fragment is passed as the listener for the call.
                VideoCallItem.Builder builder = VideoCallItem.newBuilder();
                builder.setContext(mActivity)
                        .setAppId(getString(R.string.video_call_appid))
                        .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                        .setToUser(seller)
                        .setRunInBackground(CustomApplication.isRunInBackground)
                        .setResId(0)
                        .setPageName(mActivity.getLocalClassName());
                PcRtcManager.getInstance().videoInviteUser(builder.build(), AnchorFragment.this);
            }
        });
    }

    /**
     * true adds mUserUpdateListener to PcUserManager, and false removes it.
     */
    private void registerObserver(boolean register) {
        if (register) {
            PcUserManager.getInstance().registerUserUpdateListener(mUserUpdateListener);
        } else {
            PcUserManager.getInstance().unRegisterUserUpdateListener(mUserUpdateListener);
        }
    }

    /**
     * newUser is dereferenced without a check, so callers must pass a non-null user. The role is
     * rechecked only when there was no previous user or the id or role changed, for example on
     * first login.
     */
    private IUserUpdateListener mUserUpdateListener = new IUserUpdateListener() {
        @Override
        public void onUserUpdate(UserEntity oldUser, UserEntity newUser) {
            //update seller UI
            mAdapter.updateSeller(newUser);
            //seller update
            if (oldUser == null || oldUser.userId != newUser.userId || oldUser.role != newUser.role) {
                checkRole();
            }
        }
    };

    @Override
    protected AnchorContract.IHomeView createView() {
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerObserver(false);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        //remove scroll listeners
        if (vContent != null) {
            vContent.clearOnScrollListeners();
        }
    }

    //Contract callback 开始

    @Override
    public void showAllOnlineCount(long onlineCount) {
        Logger.i(TAG + "::showAllOnlineCount count = " + onlineCount);
        // Example: 1000 online gives val 100, so nextInt(100) returns 0 to 99 with a random sign
        // and the result lies between 901 and 1099. Below 10 online, val is 0 and the count is
        // shown unchanged; the val > 0 guard is needed because nextInt(0) throws
        // IllegalArgumentException.
        if (SUPPORT_RANDOM_ONLINE) {
            Random random = new Random();
            //随机增减最多 10%
            int val = (int) (onlineCount * 0.1F);
            long result = val > 0
                    ? onlineCount + random.nextInt(val) * (random.nextBoolean() ? -1 : 1)
                    : onlineCount;
            showOnlineCount(result);
        } else {
            showOnlineCount(onlineCount);
        }
    }

    /**
     * @param onlineCount 随机生成的数值 / 原始值
     */
    private void showOnlineCount(long onlineCount) {
        if (mOnlineCallback != null) {
            mOnlineCallback.updateOnlineCount(onlineCount);
        }
    }

    /**
     * Tells the host that data loaded, so its online-count display can show.
     */
    private void showAllOnlineCountUi() {
        if (mOnlineCallback != null) {
            mOnlineCallback.isGetDataSuccess(true);
        }
    }

    private void hideAllOnlineCountUi() {
        if (mOnlineCallback != null) {
            mOnlineCallback.isGetDataSuccess(false);
        }
    }

    /**
     * Assumes the root view of empty_tips is a TextView, because the cast would fail otherwise.
     */
    private void showEmptyTip() {
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(R.string.tips_no_rec_user);
        vContent.setVisibility(View.GONE);
    }

    /**
     * The reload button reruns presenter.refresh, which returns through onLoadSuccess or
     * loadFailed.
     */
    private void showNetworkTip() {
        showExceptionView(R.layout.no_network_tips);
        exceptionView.findViewById(R.id.vReload).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter != null) {
                    presenter.refresh();
                }
            }
        });
        vContent.setVisibility(View.GONE);
    }

    /**
     * Stops the refresh spinner first because every outcome ends the pull-to-refresh.
     */
    @Override
    public void onLoadSuccess(List<UserEntity> list, boolean hasMore) {
        Logger.i(TAG + "::onLoadSuccess hasMore = " + hasMore);
        vRefreshLayout.setRefreshing(false);
        if (list == null || list.isEmpty()) {
            // An empty list while connected means there are no recommendations, and an empty list
            // while offline shows the network tip.
            if (ApiUtil.isNetworkConnected()) {
                //Network is connected, but list is empty
                showEmptyTip();
            } else {
                showNetworkTip();
            }
            hideAllOnlineCountUi();
        } else {
            showAllOnlineCountUi();
            removeExceptionView();
            vContent.setVisibility(View.VISIBLE);
            // Replaces the previous pages because refresh and first load both start again from
            // page 0.
            mDatas.clear();
            for (UserEntity user : list) {
                HomeRecUser homeRecUser = new HomeRecUser(user);
                if (!mDatas.contains(homeRecUser)) {
                    mDatas.add(homeRecUser);
                }
            }
            mAdapter.setRecUserList(mDatas, hasMore ? iLoadMore : null);
            // Passes the raw UserEntity list, not the wrappers, to PcUserManager.
            PcUserManager.getInstance().updateUserList(list);
        }
    }

    @Override
    public void onLoadMoreSuccess(List<UserEntity> list, boolean hasMore) {
        Logger.i(TAG + "::onLoadMoreSuccess hasMore = " + hasMore);
        vRefreshLayout.setRefreshing(false);
        // An empty page leaves the current list and the adapter's load-more hook unchanged.
        if (list == null || list.size() <= 0) {
            return;
        }
        removeExceptionView();
        vContent.setVisibility(View.VISIBLE);
        // Appends the raw page, and a null hook when hasMore is false.
        mAdapter.addRecUserList(list, hasMore ? iLoadMore : null);
        PcUserManager.getInstance().updateUserList(list);
    }

    @Override
    public void loadFailed(int code) {
        // Code -1 is the presenter's offline code and shows the network tip; any other code,
        // including -2 and server errors, shows the empty tip.
        Logger.i(TAG + "::loadFailed code = " + code);
        vRefreshLayout.setRefreshing(false);
        hideAllOnlineCountUi();
        //UI refresh
        if (code == -1) {
            //network error
            showNetworkTip();
        } else {
            showEmptyTip();
        }
    }

    /**
     * Safe to call before initContentView, because it does nothing until the adapter exists.
     */
    public void updateListUI() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
    }

    //Contract callback 结束

    @Override
    public void dispose(Disposable disposable) {
        mDisposable = disposable;
    }

    @Override
    public void callResult(boolean isSuccess) {
        Logger.i(TAG + "::callResult success = " + isSuccess);
    }

    /**
     * Can be set at any time, since each use reads the current value.
     */
    public void setOnlineCallback(UpdateOnlineCallback onlineCallback) {
        mOnlineCallback = onlineCallback;
    }
}
