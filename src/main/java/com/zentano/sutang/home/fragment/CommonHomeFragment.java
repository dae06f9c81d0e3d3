/*
 * Builds the home screen for both user roles. loadData reads the current user. For a seller it
 * shows a two-tab header and adds a CustomerListFragment and a seller-type AnchorListFragment to
 * the child fragment manager, switching tabs by hiding one and showing the other. Otherwise it
 * removes those and adds a single AnchorListFragment. Lists given this fragment as
 * UpdateOnlineCallback feed the online count at the top. A recharge activity icon follows
 * ConfigurationCenter and is refreshed on the activityConfigureInited notification. User updates
 * that change the id or seller role rerun loadData, so each add step returns early when its
 * fragment already exists.
 */
package com.zentano.sutang.home.fragment;

import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.ConfigurationCenter;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.PcPayManager;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.imageloader.LoaderOptions;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.home.fragment.anchorlist.AnchorListFragment;
import com.zentano.sutang.home.fragment.malegod.CustomerListFragment;
import com.zentano.sutang.util.SutangVideoUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * 首页男神，主播列表公用
 */
public class CommonHomeFragment extends BaseUiFragment implements
        PcNotification.PcNotificationListener, IUserUpdateListener, UpdateOnlineCallback {
    private static final String TAG = "CommonHomeFragment";
    /**
     * Value of mCurrentIndex while no seller tab is chosen; setTabSelection ignores negative
     * indexes, so passing it selects nothing.
     */
    private static final int INDEX_NONE = -1;
    private static final int INDEX_MALE_GOD = 0;
    private static final int INDEX_ANCHOR = 1;
    /**
     * Tags under which the list fragments are added, so initSellerView can find instances the
     * child manager restored.
     */
    private static final String TAG_CUSTOMER_LIST = "customer_list";
    private static final String TAG_MALE_GOD_LIST = "male_god_list";
    private static final String TAG_ANCHOR_LIST = "anchor_list";
    private Guideline vVerticalGuide;
    private TextView vOnlineCount;
    private View vCloseActivity;
    private SVGAImageView vActivityIcon;
    private UserEntity currentUser;
    private ViewGroup vSellerHeadLayout;
    private View vVerticalLine;
    private TextView vMaleGod;
    private View vMaleGodTriangle;
    private TextView vAnchor;
    private ImageView vAnchorTriangle;
    /**
     * True when the current user's role equals IEntityUtils.ROLE_SELLER; set by loadData and
     * compared in onUserUpdate to detect a role change.
     */
    private boolean mSeller;

    private int mCurrentItemPos = 0; //fragment顺序

    /**
     * Seller tabs: the male-god tab holds a CustomerListFragment and the anchor tab a seller-type
     * AnchorListFragment; both are null while the non-seller list is shown.
     */
    private CustomerListFragment mMaleGodFragment;
    private AnchorListFragment mAnchorFragment;
    /**
     * List shown to non-sellers, added under TAG_CUSTOMER_LIST; null while the seller tabs are
     * active.
     */
    private AnchorListFragment mCustomerFragment;

    /**
     * Child fragment manager, set in initSellerView; every transaction here goes through it.
     */
    private FragmentManager mFragmentManager;
    /**
     * Tab currently shown, compared in setTabSelection to skip reselecting the same tab.
     */
    private int mCurrentIndex = INDEX_NONE;

    public static CommonHomeFragment getInstance() {
        return new CommonHomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_home;
    }

    @Override
    protected synchronized void loadData() {
        currentUser = PcUserManager.getInstance().getCurrentUser();
        // A null user counts as non-seller, so a logged-out state gets the single list.
        mSeller = (currentUser != null && currentUser.role == IEntityUtils.ROLE_SELLER);
        Logger.i(TAG + "::loadData seller = " + mSeller);
        if (mSeller) {
            showSellerView();
        } else {
            hideSellerView();
        }
        updateActivityUi();

        initFragment(mSeller);
    }

    /**
     * Removes the other role's lists before adding this role's, so vContentLayout holds one role's
     * lists at a time.
     */
    private void initFragment(boolean isSeller) {
        if (isSeller) {
            removeNormalFragment();
            addSellerFragment();
        } else {
            removeSellerFragment();
            addNormalFragment();
        }
    }

    private void removeNormalFragment() {
        if (mCustomerFragment == null) {
            return;
        }
        // commitAllowingStateLoss does not throw when the host has already saved its state, but
        // then the change can be lost if that state is restored.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.remove(mCustomerFragment);
        transaction.commitAllowingStateLoss();
        // Detaching the callback stops the removed list from updating this fragment's online
        // count.
        mCustomerFragment.setOnlineCallback(null);
        // Clearing the field lets addNormalFragment create a fresh list on the next switch back.
        mCustomerFragment = null;
    }

    private void addNormalFragment() {
        // Returns early when a list already exists, such as one restored by tag, so a repeated
        // loadData adds no duplicate.
        if (mCustomerFragment != null) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        mCustomerFragment = new AnchorListFragment();
        // Registering this fragment makes the list's online count appear in vOnlineCount.
        mCustomerFragment.setOnlineCallback(this);
        transaction.add(R.id.vContentLayout, mCustomerFragment, TAG_CUSTOMER_LIST);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vVerticalGuide = view.findViewById(R.id.vVerticalGuide);
        vOnlineCount = view.findViewById(R.id.vOnlineCount);
        vActivityIcon = view.findViewById(R.id.vActivityIcon);
        vCloseActivity = view.findViewById(R.id.vCloseActivity);
        //导航栏总高度58dp
        final ConstraintLayout.LayoutParams vVerticalGuideLayoutParams = (ConstraintLayout.LayoutParams) vVerticalGuide
                .getLayoutParams();
        // Adds the status bar height to the 58dp bar; for example, if dp2Px(58) gives 174 and the
        // status bar is 72px, guideBegin becomes 246.
        vVerticalGuideLayoutParams.guideBegin = ScreenUtils.dp2Px(58) + StatusBarUtils
                .getStatusBarHeight(mActivity);
        //初始化服务提供者相关UI布局
        initSellerView(view);
    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);
        // Both registrations made here are undone in onDestroy, otherwise the singleton managers
        // would keep calling this fragment after it is destroyed.
        registerObserver(true);
        initSellerViewListener();
        initActivityListener();
        PcUserManager.getInstance().registerUserUpdateListener(this);
    }

    private void registerObserver(boolean register) {
        if (register) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    private void initActivityListener() {
        vActivityIcon.setCallback(new SVGACallback() {
            @Override
            public void onFinished() {
                // Reached after the three loops set in updateActivityUi end, so the icon rests on
                // its first frame rather than the last.
                Logger.i(TAG + "::svga onFinished");
                // 动画播放一次后重置到第一帧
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
        vActivityIcon.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Clicks arriving while the fragment has no activity are ignored.
                if (mActivity == null) {
                    return;
                }
                PcPayManager.getInstance().openRechargeCenter(mActivity);
            }
        });

        vCloseActivity.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Hides the icon only until updateActivityUi runs again, which can show it after a
                // user change or an activityConfigureInited notification.
                hideActivityUi();
            }
        });
    }

    private void hideActivityUi() {
        vActivityIcon.setVisibility(View.GONE);
        vCloseActivity.setVisibility(View.GONE);
    }

    /**
     * Shows the icon only if two checks pass: the user exists, is logged in and is not a seller;
     * then money is not hidden, an activity exists and the icon URL is non-empty. Failing either
     * hides both views.
     */
    private void updateActivityUi() {
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        Logger.i(TAG + "::hasActivity = " + ConfigurationCenter.mHasActivity
                + " ConfigurationCenter.mActivityIcon = " + ConfigurationCenter.mActivityIcon);
        if (userEntity == null || !userEntity.isLogin() || userEntity.isSeller()) {
            vActivityIcon.setVisibility(View.GONE);
            vCloseActivity.setVisibility(View.GONE);
            return;
        }
        if (ConfigurationCenter.HIDE_MONEY || !ConfigurationCenter.mHasActivity
                || TextUtils.isEmpty(ConfigurationCenter.mActivityIcon)) {
            vActivityIcon.setVisibility(View.GONE);
            vCloseActivity.setVisibility(View.GONE);
        } else {
            vActivityIcon.setVisibility(View.VISIBLE);
            vCloseActivity.setVisibility(View.VISIBLE);
            // An .svga URL is decoded asynchronously by SVGAParser; any other URL goes through
            // ImageLoader.
            if (ConfigurationCenter.mActivityIcon.endsWith(".svga")) {
                SVGAParser parser = new SVGAParser(mActivity);
                try {
                    parser.decodeFromURL(new URL(ConfigurationCenter.mActivityIcon), new SVGAParser
                            .ParseCompletion() {
                        @Override
                        public void onComplete(@NotNull SVGAVideoEntity svgaVideoEntity) {
                            // The configuration can change while decoding, so the result is
                            // dropped if the activity flag has been cleared meanwhile.
                            if (!ConfigurationCenter.mHasActivity) {
                                return;
                            }
                            vActivityIcon.setVideoItem(svgaVideoEntity);
                            vActivityIcon.setVisibility(View.VISIBLE);
                            // Plays three times from frame 0; the callback from
                            // initActivityListener then parks it on frame 0.
                            vActivityIcon.setLoops(3);
                            vActivityIcon.stepToFrame(0, true);
                        }

                        @Override
                        public void onError() {
                            Logger.w(TAG + "::updateActivityUi log svga failed");
                        }
                    });
                } catch (MalformedURLException e) {
                    // A malformed URL is only printed, and no animation is set.
                    e.printStackTrace();
                }
            } else {
                LoaderOptions loaderOptions = ImageLoader.getInstance().load(
                        ConfigurationCenter.mActivityIcon);
                // GIF URLs get full disk caching and are decoded as animated GIFs; other images
                // use the loader's settings as returned by load.
                if (ConfigurationCenter.mActivityIcon.endsWith(SutangVideoUtils.EXTENSION_GIF)) {
                    loaderOptions.diskCacheStrategy(LoaderOptions.CacheStrategy.ALL);
                    loaderOptions.asGif();
                }
                loaderOptions.into(vActivityIcon);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from initViewListener.
        registerObserver(false);
        PcUserManager.getInstance().unRegisterUserUpdateListener(this);
    }

    @Override
    public void onUserUpdate(UserEntity previousUserEntity, UserEntity userEntity) {
        // Skips the reload only when both users exist, share an id and the seller role is
        // unchanged; a login, logout, account switch or role change reruns loadData.
        if (userEntity != null && currentUser != null && userEntity.userId == currentUser.userId
                && mSeller == userEntity.isSeller()) {
            return;
        }
        reloadData();
    }

    /**
     * 用户状态变化重新loadData
     */
    private void reloadData() {
        loadData();
    }

    /**
     * Forwards only to the non-seller list; while the seller tabs are active this does nothing.
     */
    public void updateListUI() {
        if (mCustomerFragment != null) {
            mCustomerFragment.updateListUi();
        }
    }

    /**
     * 将可见状态传递给列表Fragment
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only the non-seller list receives the hint here; the seller tabs get theirs from
        // setTabSelection and hideFragment.
        super.setUserVisibleHint(isVisibleToUser);
        if (mCustomerFragment != null) {
            mCustomerFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    /**
     * 更新在线人数
     */
    @Override
    public void updateOnlineCount(long count) {
        // The count view stays as laid out until a list first reports a count, which fills the
        // total_online_count format string.
        vOnlineCount.setVisibility(View.VISIBLE);
        vOnlineCount.setText(getString(R.string.total_online_count, count));
    }

    @Override
    public void isGetDataSuccess(boolean isSuccess) {
        // The result is only logged; nothing on screen depends on it.
        Logger.i(TAG + "::isGetDataSuccess getDataSuccess");
    }

    private void initSellerView(View contentView) {
        vSellerHeadLayout = contentView.findViewById(R.id.vSellerHeadLayout);
        vMaleGod = contentView.findViewById(R.id.vMaleGod);
        vMaleGodTriangle = contentView.findViewById(R.id.vMaleGodTriangle);
        vVerticalLine = contentView.findViewById(R.id.vVerticalLine);
        vAnchor = contentView.findViewById(R.id.vAnchor);
        vAnchorTriangle = contentView.findViewById(R.id.vAnchorTriangle);
        // Grows the header by the status bar height and pads its top by the same amount, so the
        // tab row keeps its height below the status bar; a 132px header with a 72px status bar
        // becomes 204px with 72px top padding.
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(mActivity);
        ViewGroup.LayoutParams layoutParams = vSellerHeadLayout.getLayoutParams();
        layoutParams.height += statusBarHeight;
        vSellerHeadLayout.setPadding(0, statusBarHeight, 0, 0);
        vSellerHeadLayout.setLayoutParams(layoutParams);

        // The fragments are added to this fragment's child manager, so they are restored along
        // with this fragment's view; restored ones are picked up by tag.
        mFragmentManager = getChildFragmentManager();
        mCustomerFragment = (AnchorListFragment) mFragmentManager.findFragmentByTag(TAG_CUSTOMER_LIST);
        mMaleGodFragment = (CustomerListFragment) mFragmentManager.findFragmentByTag(TAG_MALE_GOD_LIST);
        mAnchorFragment = (AnchorListFragment) mFragmentManager.findFragmentByTag(TAG_ANCHOR_LIST);
        // Restored lists get this fragment as callback again, because the callback was set in code
        // on the earlier instance.
        if (mCustomerFragment != null) {
            mCustomerFragment.setOnlineCallback(this);
        }
        if (mAnchorFragment != null) {
            mAnchorFragment.setOnlineCallback(this);
        }
    }

    /**
     * Shows the seller header; the triangles are left to setTabSelection.
     */
    private void showSellerView() {
        vSellerHeadLayout.setVisibility(View.VISIBLE);
        vMaleGod.setVisibility(View.VISIBLE);
        vVerticalLine.setVisibility(View.VISIBLE);
        vAnchor.setVisibility(View.VISIBLE);
        vAnchor.setVisibility(View.VISIBLE);
    }

    private void hideSellerView() {
        vSellerHeadLayout.setVisibility(View.GONE);
        vMaleGod.setVisibility(View.GONE);
        vVerticalLine.setVisibility(View.GONE);
        vAnchor.setVisibility(View.GONE);
        vAnchor.setVisibility(View.GONE);
    }

    /**
     * Each tab click goes through setTabSelection, which ignores a click on the tab already shown.
     */
    private void initSellerViewListener() {
        vMaleGod.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                setTabSelection(INDEX_MALE_GOD);
            }
        });
        vAnchor.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                setTabSelection(INDEX_ANCHOR);
            }
        });
    }

    /**
     * Builds one transaction that hides both seller tabs and shows the chosen one. The chosen
     * label turns fully opaque with its triangle shown, and the other drops to half alpha without
     * its triangle. Both seller fragments must exist, as addSellerFragment ensures.
     */
    private void setTabSelection(int index) {
        if (index < 0 || index == mCurrentIndex) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragment(transaction);
        switch (index) {
            case INDEX_MALE_GOD: {
                vMaleGod.setAlpha(1.0f);
                vAnchor.setAlpha(0.5f);
                vMaleGodTriangle.setVisibility(View.VISIBLE);
                vAnchorTriangle.setVisibility(View.GONE);
                mMaleGodFragment.setUserVisibleHint(true);
                transaction.show(mMaleGodFragment);
                break;
            }
            case INDEX_ANCHOR: {
                vMaleGod.setAlpha(0.5f);
                vAnchor.setAlpha(1.0f);
                vMaleGodTriangle.setVisibility(View.GONE);
                vAnchorTriangle.setVisibility(View.VISIBLE);
                mAnchorFragment.setUserVisibleHint(true);
                transaction.show(mAnchorFragment);
                break;
            }
            default: {
                Logger.w(TAG + "::setTabSelection index is illegal");
                break;
            }
        }
        // Recorded even for an unknown positive index, in which case the transaction only hides.
        mCurrentIndex = index;
        transaction.commitAllowingStateLoss();
    }

    private void addSellerFragment() {
        // Returns when both tabs exist, so a repeated loadData keeps the current tab; otherwise it
        // adds whichever is missing and opens the male-god tab.
        if (mMaleGodFragment != null && mAnchorFragment != null) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mMaleGodFragment == null) {
            mMaleGodFragment = new CustomerListFragment();
            transaction.add(R.id.vContentLayout, mMaleGodFragment, TAG_MALE_GOD_LIST);
        }
        if (mAnchorFragment == null) {
            mAnchorFragment = AnchorListFragment.getNewInstance(AnchorListFragment.TYPE_SELLER);
            mAnchorFragment.setOnlineCallback(this);
            transaction.add(R.id.vContentLayout, mAnchorFragment, TAG_ANCHOR_LIST);
        }
        transaction.commitAllowingStateLoss();
        // Commits are applied in order, so the hide and show from this call run after the adds
        // just committed.
        setTabSelection(INDEX_MALE_GOD);
    }

    private void removeSellerFragment() {
        // Reset first so that a later addSellerFragment's setTabSelection(INDEX_MALE_GOD) is not
        // skipped as already selected.
        mCurrentIndex = INDEX_NONE;
        if (mMaleGodFragment == null || mAnchorFragment == null) {
            return;
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mMaleGodFragment != null) {
            transaction.remove(mMaleGodFragment);
        }

        if (mAnchorFragment != null) {
            transaction.remove(mAnchorFragment);
            mAnchorFragment.setOnlineCallback(null);
        }

        transaction.commitAllowingStateLoss();
        // Nulling both lets addSellerFragment create new tabs on the next switch to seller.
        mMaleGodFragment = null;
        mAnchorFragment = null;
    }

    private void hideFragment(FragmentTransaction transaction) {
        hideFragment(transaction, mMaleGodFragment);
        hideFragment(transaction, mAnchorFragment);
    }

    /**
     * Marks the hidden list as not visible to the user, matching the setUserVisibleHint(true)
     * given when a tab is shown.
     */
    private void hideFragment(FragmentTransaction transaction, Fragment fragment) {
        if (fragment != null) {
            transaction.hide(fragment);
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    public void onNotification(PcNotification notification) {
        Logger.i(TAG + "::onNotification notification.type = " + notification.type);
        switch (notification.type) {
            // Only this notification type reruns updateActivityUi; every other type is ignored.
            case activityConfigureInited: {
                updateActivityUi();
                break;
            }
            default: {
                break;
            }
        }
    }
}
