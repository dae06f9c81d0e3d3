/*
 * Shows the home screen's list of recommended users, an online-user count banner and an optional
 * recharge-activity icon, and reacts to the presenter's load results. The presenter is created
 * through initPresenter, started from loadData, and calls back into the IHomeView methods below
 * (onLoadSuccess, onLoadMoreSuccess, loadFailed, showAllOnlineCount, dispose). The user-manager
 * and notification listeners are registered in initViewListener and removed in onDestroy. User
 * changes can re-run checkRole, and activity notifications write the static mHasActivity and
 * mActivityIcon before updateActivityUi turns them into the icon. Each list item can open a
 * profile screen or start a video call.
 */
package com.zentano.sutang.home;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.zentano.pccommon.bean.VideoCallItem;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.PcPayManager;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.LoaderOptions;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.R;
import com.zentano.sutang.personal.PersonalActivity;
import com.zentano.sutang.personal.UserDetailActivity;

import io.reactivex.disposables.Disposable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

public class HomeFragment extends BasePresenterFragment<HomePresenter, HomeContract.IHomeView>
        implements PcNotification.PcNotificationListener, PcRtcManager.IRtcListener, HomeContract.IHomeView {
    private static final String TAG = "HomeFragment";
    /**
     * When true, showAllOnlineCount shifts the server count by a random amount before it is
     * displayed.
     */
    private static final boolean SUPPORT_RANDOM_ONLINE = true;

    /**
     * Number of times the SVGA activity animation plays once it has been decoded in
     * updateActivityUi.
     */
    public static final int SVGA_ANIMATION_LOOP_TIMES = 3;
    public static final String SVGA_SUFFIX = ".svga";
    public static final String GIF_SUFFIX = ".gif";

    /**
     * Backing list handed to the adapter on a full load; it is cleared and rebuilt each time, with
     * duplicates dropped through HomeRecUser.equals.
     */
    private List<HomeRecUser> mDatas = new ArrayList<>();
    private HomeAdapter mAdapter;
    private SwipeRefreshLayout vRefreshLayout;
    private RecyclerView vContent;
    private TextView vOnlineCount;
    private TextView vIdleCount;
    private SVGAImageView vActivityIcon;
    private View vCloseActivity;

    private Disposable mDisposable;
    private UpdateOnlineCallback mOnlineCallback;


    /**
     * Column count for the staggered grid. It also sets the item width in initContentView, and it
     * decides which screen an item click opens: PersonalActivity when above 1, UserDetailActivity
     * otherwise.
     */
    public static int SPAN_COUNT = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected HomeContract.IHomeView createView() {
        return this;
    }

    @Override
    protected HomePresenter initPresenter() {
        return new HomePresenter();
    }

    public static HomeFragment getInstance() {
        return new HomeFragment();
    }

    @Override
    protected void loadData() {
        if (null != presenter) {
            presenter.init();
        }

        updateActivityUi();

        checkRole();
    }

    /**
     * Users with role 1 get no online-count app bar and no bottom padding; everyone else sees the
     * bar and gets a 24dp bottom padding on the list. It runs again from mUserUpdateListener when
     * the user or role changes.
     */
    private void checkRole() {
        UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.role == 1) {
            // 网红身份，不显示在线统计
            vAppBar.setVisibility(View.GONE);
            vContent.setPadding(0, 0, 0, 0);
        } else {
            vAppBar.setVisibility(View.VISIBLE);
            vContent.setPadding(0, 0, 0, ScreenUtils.dp2Px(24.0f));
        }

        Logger.i(TAG + "::checkRole seller = " +
                (currentUser == null ? false : currentUser.role));
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vAppBar = (AppBarLayout) view.findViewById(R.id.vAppBar);
        vOnlineCount = (TextView) view.findViewById(R.id.vOnlineCount);
        vIdleCount = (TextView) view.findViewById(R.id.vIdleCount);
        vToolBarLayout = (ViewGroup) view.findViewById(R.id.vToolBarLayout);

        // Pushes the app bar below the status bar by giving it a top margin equal to the status
        // bar height.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vAppBar.getLayoutParams();
        params.topMargin = StatusBarUtils.getStatusBarHeight(mActivity);

        vRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.vRefreshLayout);
        vContent = (RecyclerView) view.findViewById(R.id.vContent);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(SPAN_COUNT, StaggeredGridLayoutManager.VERTICAL);
        vContent.setLayoutManager(manager);
        vContent.setItemAnimator(null);
        mAdapter = new HomeAdapter();
        // Item width is the screen width less 32dp of outer margin, less an 8dp gap between each
        // pair of columns, split over SPAN_COUNT. With one column on a 1080px screen where 32dp is
        // 96px, the width is 984px.
        mAdapter.setWidth((ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(32.0f) - (SPAN_COUNT - 1) * ScreenUtils.dp2Px(8.0f)) / SPAN_COUNT);
        vContent.setAdapter(mAdapter);

        // 活动图标
        vActivityIcon = (SVGAImageView) view.findViewById(R.id.vActivityIcon);

        vCloseActivity = view.findViewById(R.id.vCloseActivity);
    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);
        // Paired with registerObserver(false) in onDestroy; without that call the managers would
        // keep a reference to this fragment.
        registerObserver(true);
        vContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mActivity == null) {
                    return;
                }
                // Image requests are skipped once the host activity is finishing or destroyed.
                // isDestroyed only exists from API 17, hence the version check.
                if (mActivity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && mActivity.isDestroyed())) {
                    // activity被destroy了，不能在显示Glide图片
                    return;
                }
                // Image loading is paused while the list is dragging or settling and resumed when
                // it comes to rest.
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
                if (null != presenter) {
                    presenter.refresh();
                }
            }
        });

        initAppBarListener();
        mAdapter.setListener(new HomeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, HomeRecUser data) {
                // Items without a user or with a non-positive user id are not clickable.
                if (data == null || data.recUser == null || data.recUser.userId <= 0) {
                    return;
                }
                if (SPAN_COUNT > 1) {
                    startActivity(PersonalActivity.newIntent(mActivity, data.recUser));
                } else {
                    startActivity(UserDetailActivity.newIntent(mActivity, data.recUser));
                }
            }

            @Override
            public void videoCall(@NonNull UserEntity entity) {
                if (mActivity == null) {
                    return;
                }
                // The invite carries the current user, the target user, the app id string
                // resource, the background flag and this activity's class name as the page name.
                // This fragment is passed as the RTC listener.
                VideoCallItem.Builder builder = VideoCallItem.newBuilder();
                builder.setContext(mActivity)
                        .setAppId(getString(R.string.video_call_appid))
                        .setCurrentUser(PcUserManager.getInstance().getCurrentUser())
                        .setToUser(entity)
                        .setRunInBackground(CustomApplication.isRunInBackground)
                        .setResId(0)
                        .setPageName(mActivity.getLocalClassName());
                PcRtcManager.getInstance().videoInviteUser(builder.build(), HomeFragment.this);
            }
        });

        initActivityListener();
    }

    /**
     * Last app-bar state seen, so the toolbar visibility is only changed when the state actually
     * moves.
     */
    private CollapsingToolbarLayoutState state;
    private ViewGroup vToolBarLayout;
    private AppBarLayout vAppBar;

    private void initAppBarListener() {
        vAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // An offset of 0 means fully expanded, so the compact toolbar is hidden. A
                // magnitude at or beyond the total scroll range means fully collapsed. Anything
                // between counts as INTERNEDIATE, and the toolbar is shown in both of those cases.
                if (verticalOffset == 0) {
                    if (state != CollapsingToolbarLayoutState.EXPANDED) {
                        state = CollapsingToolbarLayoutState.EXPANDED;
                        vToolBarLayout.setVisibility(View.GONE);
                    }
                } else if (Math.abs(verticalOffset) >= vAppBar.getTotalScrollRange()) {
                    if (state != CollapsingToolbarLayoutState.COLLAPSED) {
                        vToolBarLayout.setVisibility(View.VISIBLE);
                        state = CollapsingToolbarLayoutState.COLLAPSED;
                    }
                } else {
                    if (state != CollapsingToolbarLayoutState.INTERNEDIATE) {
                        if (state == CollapsingToolbarLayoutState.COLLAPSED) {
                        }
                        vToolBarLayout.setVisibility(View.VISIBLE);
                        state = CollapsingToolbarLayoutState.INTERNEDIATE;
                    }
                }
            }
        });
    }

    private void initActivityListener() {
        vActivityIcon.setCallback(new SVGACallback() {
            @Override
            public void onFinished() {
                Logger.i(TAG + "::svga onFinished");
                // After the last loop the icon is parked on frame 0 without playing, so it stays
                // visible as a still image.
                vActivityIcon.stepToFrame(0, false);
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onRepeat() {

            }

            @Override
            public void onStep(int frame, double percentage) {

            }
        });

        // Tapping the activity icon opens the recharge center; nothing happens if the fragment has
        // no activity.
        vActivityIcon.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mActivity == null) {
                    return;
                }
                PcPayManager.getInstance().openRechargeCenter(mActivity);
            }
        });

        vCloseActivity.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Hides the icon and close button only in the view; the stored activity state is
                // untouched, so the next updateActivityUi call can show them again.
                hideActivityUi();
            }
        });
    }

    private void hideActivityUi() {
        vActivityIcon.setVisibility(View.GONE);
        vCloseActivity.setVisibility(View.GONE);
    }

    private void registerObserver(boolean register) {
        if (register) {
            PcUserManager.getInstance().registerUserUpdateListener(mUserUpdateListener);
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcUserManager.getInstance().unRegisterUserUpdateListener(mUserUpdateListener);
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    /**
     * The adapter always receives the new user. The role layout is recomputed only for a first
     * user, a different user id or a changed role; newUser is dereferenced, so it must not be
     * null.
     */
    private IUserUpdateListener mUserUpdateListener = new IUserUpdateListener() {
        @Override
        public void onUserUpdate(UserEntity oldUser, final UserEntity newUser) {
            mAdapter.updateSeller(newUser);
            if (oldUser == null || oldUser.userId != newUser.userId
                    || oldUser.role != newUser.role) {
                checkRole();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listeners added by registerObserver(true) in initViewListener.
        registerObserver(false);

        // Releases the subscription the presenter handed over through dispose().
        if (mDisposable != null) {
            mDisposable.dispose();
        }

        if (vContent != null) {
            vContent.clearOnScrollListeners();
        }
    }

    /**
     * Given to the adapter only when the last page reported more data; it asks the presenter for
     * the next page.
     */
    private HomeAdapter.ILoadMore iLoadMore = new HomeAdapter.ILoadMore() {
        @Override
        public void loadMore() {
            if (null != presenter) {
                presenter.loadMore();
            }
        }
    };

    private enum CollapsingToolbarLayoutState {
        EXPANDED,
        COLLAPSED,
        INTERNEDIATE
    }

    @Override
    public void showAllOnlineCount(long count) {
        // Spreads the count within about ±10%. For 1000 the range is 100, so nextInt gives 0–99
        // with a random sign and the shown value is 901 to 1099. For 9 the range truncates to 0
        // and the count is shown unchanged.
        if (SUPPORT_RANDOM_ONLINE) {
            Random random = new Random();
            // 在 ±10% 范围内随机浮动
            int range = (int) (count * 0.1f);
            if (range > 0) {
                count += random.nextInt(range) * (random.nextBoolean() ? -1 : 1);
            }
        }
        showOnlineCount(count);
    }

    private void showOnlineCount(long count) {
        if (mOnlineCallback != null) {
            mOnlineCallback.updateOnlineCount(count);
        }

        // Both labels use the same total_online_count string with the same value.
        vOnlineCount.setText(getString(R.string.total_online_count, count));
        vIdleCount.setText(getString(R.string.total_online_count, count));
    }

    private void showAllOnlineCountUi() {
        if (mOnlineCallback != null) {
            mOnlineCallback.isGetDataSuccess(true);
        }
        vOnlineCount.setVisibility(View.VISIBLE);
        vIdleCount.setVisibility(View.VISIBLE);
    }

    private void hideAllOnlineCountUi() {
        if (mOnlineCallback != null) {
            mOnlineCallback.isGetDataSuccess(false);
        }
        vOnlineCount.setVisibility(View.GONE);
        vIdleCount.setVisibility(View.GONE);
    }

    private void showEmptyTip() {
        // The cast requires the root of the empty_tips layout to be a TextView.
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText(R.string.tips_no_rec_user);
        vContent.setVisibility(View.GONE);
    }

    private void showNetworkTip() {
        showExceptionView(R.layout.no_network_tips);

        // The reload button on the no-network view runs the same refresh as a swipe.
        exceptionView.findViewById(R.id.vReload).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != presenter) {
                    presenter.refresh();
                }
            }
        });
        vContent.setVisibility(View.GONE);
    }

    @Override
    public void onLoadSuccess(List<UserEntity> list, boolean more) {
        vRefreshLayout.setRefreshing(false);
        // For a null or empty result, the message depends on connectivity: empty tip when
        // connected, network tip otherwise. The count banner is hidden in both cases.
        if (list == null || list.isEmpty()) {
            if (ApiUtil.isNetworkConnected()) {
                showEmptyTip();
            } else {
                showNetworkTip();
            }
            hideAllOnlineCountUi();
            return;
        }
        showAllOnlineCountUi();

        removeExceptionView();
        vContent.setVisibility(View.VISIBLE);

        // Rebuilds from scratch on every full load. A user repeated in the server list is kept
        // once, because contains relies on HomeRecUser.equals.
        mDatas.clear();
        for (UserEntity user : list) {
            HomeRecUser data = new HomeRecUser(user);
            if (!mDatas.contains(data)) {
                mDatas.add(data);
            }
        }
        // A null load-more callback is passed when the server reports no further pages.
        mAdapter.setRecUserList(mDatas, more ? iLoadMore : null);

        // Hands the raw entities to the user manager after every non-empty full load.
        PcUserManager.getInstance().updateUserList(list);
    }

    @Override
    public void onLoadMoreSuccess(List<UserEntity> list, boolean more) {
        vRefreshLayout.setRefreshing(false);
        // An empty or null next page only stops the refresh spinner; the existing list and views
        // are left as they are.
        if (list != null && list.size() > 0) {
            removeExceptionView();
            vContent.setVisibility(View.VISIBLE);

            mAdapter.addRecUserList(list, more ? iLoadMore : null);

            PcUserManager.getInstance().updateUserList(list);
        }
    }

    @Override
    public void loadFailed(int code) {
        vRefreshLayout.setRefreshing(false);
        hideAllOnlineCountUi();
        // -1 is the presenter's code for no network and shows the network tip; any other code
        // shows the empty tip.
        if (code != -1) {
            showEmptyTip();
        } else {
            showNetworkTip();
        }
    }

    /**
     * Redraws every row from the adapter's current data; it does nothing before initContentView
     * has created the adapter.
     */
    public void updateListUI() {
        if (mAdapter == null) {
            return;
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void dispose(Disposable disposable) {
        // Stores the presenter's subscription so onDestroy can dispose it; a later call replaces
        // the earlier one without disposing it.
        mDisposable = disposable;
    }

    @Override
    public void callResult(boolean success) {
        Logger.i(TAG + "::callResult success = " + success);
    }

    /**
     * Lets a host follow the count banner: whether a load produced data, and each count value as
     * it is shown.
     */
    public interface UpdateOnlineCallback {
        void isGetDataSuccess(boolean isSuccess);

        void updateOnlineCount(long count);
    }

    public void setOnlineCallback(UpdateOnlineCallback callback) {
        mOnlineCallback = callback;
    }

    /**
     * Static, so the last activity configuration outlives any single fragment instance and is
     * applied by loadData on a new one.
     */
    public static boolean mHasActivity;
    public static String mActivityIcon;

    @Override
    public void onNotification(PcNotification notification) {
        Logger.i(TAG + "::onNotification notification.type = " + notification.type);
        switch (notification.type) {
            // Clears the stored activity while the configuration is being fetched, without
            // touching the current UI.
            case activityConfigureIniting:
                mHasActivity = false;
                mActivityIcon = null;
                break;
            case activityConfigureInited:
                // Only a HasRechargeActivityResponse payload updates the stored state and redraws
                // the icon; other payloads are ignored.
                if (notification.data instanceof PcRecharge.HasRechargeActivityResponse) {
                    PcRecharge.HasRechargeActivityResponse data =
                            (PcRecharge.HasRechargeActivityResponse) notification.data;
                    mHasActivity = data.getHasActivity();
                    mActivityIcon = data.getIcon();

                    updateActivityUi();
                }
                break;
        }
    }

    private void updateActivityUi() {

        UserEntity currentUser = PcUserManager.getInstance().getCurrentUser();

        Logger.i(TAG + "::hasActivity = " + mHasActivity + " mActivityIcon = " + mActivityIcon);
        // The icon is hidden when no user is logged in or the current user is a seller.
        if (currentUser == null || !currentUser.isLogin() || currentUser.isSeller()) {
            // 没有登录或者是网红
            vActivityIcon.setVisibility(View.GONE);
            vCloseActivity.setVisibility(View.GONE);
            return;
        }

        // It is also hidden when the configuration hides money, no activity is running or the icon
        // address is empty.
        if (ConfigurationCenter.HIDE_MONEY || !mHasActivity || TextUtils.isEmpty(mActivityIcon)) {
            // 隐藏金额或没有活动图标，隐藏
            vActivityIcon.setVisibility(View.GONE);
            vCloseActivity.setVisibility(View.GONE);
            return;
        }

        vActivityIcon.setVisibility(View.VISIBLE);
        vCloseActivity.setVisibility(View.VISIBLE);
        // Addresses ending in .svga are downloaded and parsed as animations. A string that is not
        // a valid URL throws MalformedURLException, which is only printed.
        if (mActivityIcon.endsWith(SVGA_SUFFIX)) {
            SVGAParser parser = new SVGAParser(mActivity);
            try {
                parser.decodeFromURL(new URL(mActivityIcon), new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(@NotNull SVGAVideoEntity svgaVideoEntity) {
                        // Decoding is asynchronous, so the flag is checked again; an
                        // activityConfigureIniting notification in the meantime stops the result
                        // from being shown.
                        if (!mHasActivity) {
                            return;
                        }
                        vActivityIcon.setVideoItem(svgaVideoEntity);
                        vActivityIcon.setVisibility(View.VISIBLE);
                        // Plays SVGA_ANIMATION_LOOP_TIMES loops from frame 0; the callback set in
                        // initActivityListener then parks it on the first frame.
                        vActivityIcon.setLoops(SVGA_ANIMATION_LOOP_TIMES);
                        vActivityIcon.stepToFrame(0, true);
                    }

                    @Override
                    public void onError() {
                        Logger.w(TAG + "::updateActivityUi log svga failed");
                    }
                });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            LoaderOptions options = ImageLoader.getInstance().load(mActivityIcon);
            // GIF addresses are decoded as animated GIFs with every variant kept in the disk
            // cache; other addresses load as plain images.
            if (mActivityIcon.endsWith(GIF_SUFFIX)) {
                options.diskCacheStrategy(LoaderOptions.CacheStrategy.ALL);
                options.asGif();
            }
            options.into(vActivityIcon);
        }
    }
}
