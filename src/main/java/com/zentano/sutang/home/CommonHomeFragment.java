/*
 * Hosts the home screen as a view pager whose layout depends on the current user's role. A user
 * with role 1 gets two pages with a tab indicator: a recommended-customer list, then the home
 * list. Anyone else gets a single home page with the indicator hidden. loadData reads the current
 * user, then rebuilds the indicator, the child fragments and the pager adapter in that order;
 * onUserUpdate repeats this when the identity or role changes. The home fragment reports back
 * through the online callback, and the seller online-count label shows only after a successful
 * load while the second page is selected.
 */
package com.zentano.sutang.home;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.PcPayManager;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.IUserUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.recommendcustomer.CustomLinePagerIndicator;
import com.zentano.sutang.recommendcustomer.RecommendCustomerFragment;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class CommonHomeFragment extends BaseUiFragment implements IUserUpdateListener,
        HomeFragment.UpdateOnlineCallback {
    private static final String TAG = "CommonHomeFragment";
    private ViewGroup vIndicatorLayout;
    private MagicIndicator vIndicator;
    private ViewPager vPager;
    private HomeFragment mHomeFragment;
    private RecommendCustomerFragment mCustomerFragment;
    /**
     * User read at the last loadData; onUserUpdate compares against it to decide whether the
     * layout must be rebuilt.
     */
    private UserEntity currentUser;
    /**
     * True when the user read in loadData has role 1; it picks the two-page layout and gates the
     * online-count label.
     */
    private boolean mSeller;
    private TextView vSellerOnlineCount;
    /**
     * Last load result reported by the home fragment through isGetDataSuccess; combined with
     * mCurrentItemPos to decide whether the count label shows.
     */
    private boolean mGetDataSuccess;
    /**
     * Page last selected in the pager; only page 1, the home page in the two-page layout, can show
     * the online count.
     */
    private int mCurrentItemPos = 0;
    private ViewGroup vActivityLayout;
    private ImageView vClose;
    private ImageView vOpenActivityPage;

    public static CommonHomeFragment getInstance() {
        CommonHomeFragment fragment = new CommonHomeFragment();
        return fragment;
    }

    @Override
    protected synchronized void loadData() {
        currentUser = PcUserManager.getInstance().getCurrentUser();
        // A null user counts as not a seller, which gives the single-page layout.
        mSeller = currentUser != null && currentUser.role == 1;
        Logger.i(TAG + "::loadData seller = " + mSeller);
        initIndicator(mSeller);
        initViewPager(mSeller);
    }

    private void initIndicator(final boolean seller) {
        // Skips all setup while the fragment has no host activity, leaving the indicator as it
        // was.
        if (mActivity == null) return;
        if (seller) {
            vIndicatorLayout.setVisibility(View.VISIBLE);
            vPager.setVisibility(View.VISIBLE);
            // Two titles give two tabs, matching the two pages the seller adapter returns.
            final List<String> titles = new ArrayList<>();
            titles.add("优质男神");
            titles.add("女神");
            final CommonNavigator commonNavigator = new CommonNavigator(mActivity);
            commonNavigator.setAdapter(new CommonNavigatorAdapter() {
                @Override
                public int getCount() {
                    return titles.size();
                }

                @Override
                public IPagerTitleView getTitleView(Context context, final int index) {
                    Logger.i(TAG + "::getTitleView index = " + index);
                    final SizeFlipPagerTitleView touPiao = new SizeFlipPagerTitleView(context);
                    touPiao.setText(titles.get(index));
                    touPiao.setTextColor(getResources().getColor(R.color.sutang_color_2));
                    touPiao.setTypeface(Typeface.DEFAULT_BOLD);
                    touPiao.setTextSize(22);
                    touPiao.setPadding(ScreenUtils.dp2Px(4), 0, ScreenUtils.dp2Px(8),
                            ScreenUtils.dp2Px(3));
                    // Tab 0 selects page 0 and any other index selects page 1; with two titles,
                    // each tab maps to its own page.
                    touPiao.setOnClickListener(new CustomClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            vPager.setCurrentItem(index == 0 ? 0 : 1);
                        }
                    });
                    return touPiao;
                }

                @Override
                public IPagerIndicator getIndicator(Context context) {
                    final CustomLinePagerIndicator indicator = new CustomLinePagerIndicator(context);
                    indicator.setMode(3);
                    indicator.setLineHeight(ScreenUtils.dp2Px(3));
                    indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                    indicator.setXOffset(ScreenUtils.dp2Px(4));
                    return indicator;
                }
            });
            vIndicator.setNavigator(commonNavigator);
        }else{
            vIndicatorLayout.setVisibility(View.GONE);
            vIndicator.setNavigator(null);
        }
    }

    private void initViewPager(final boolean seller) {
        if (mActivity == null) return;
        // New child fragments are created on every rebuild, so a role change never reuses
        // fragments made for the previous layout.
        initFragment(seller);
        vPager.removeAllViews();
        vPager.removeAllViewsInLayout();
        // A fresh adapter replaces the old one on each rebuild and reads mHomeFragment and
        // mCustomerFragment when pages are built, so initFragment must run first.
        vPager.setAdapter(new FragmentStatePagerAdapter(mActivity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    // Seller layout: customer list at position 0 and home at 1; the single-page
                    // layout only asks for position 0, which is home.
                    return seller ? mCustomerFragment : mHomeFragment;
                }
                return mHomeFragment;
            }

            @Override
            public int getCount() {
                return seller ? 2 : 1;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE marks every existing page as out of date when the data set
                // changes, so pages are recreated instead of kept.
                return POSITION_NONE;
            }
        });
        // Cleared first so repeated rebuilds do not stack listeners; this also drops the listener
        // from an earlier ViewPagerHelper.bind, which is added again below for sellers.
        vPager.clearOnPageChangeListeners();
        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentItemPos = position;
                updateOnlineCountVisible();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (seller) {
            ViewPagerHelper.bind(vIndicator, vPager);
        }
        vPager.setCurrentItem(0);

    }

    private void initFragment(boolean seller) {
        if (seller) {
            mHomeFragment = new HomeFragment();
            mHomeFragment.setOnlineCallback(this);
            mCustomerFragment = new RecommendCustomerFragment();
        } else {
            mHomeFragment = new HomeFragment();
            mHomeFragment.setOnlineCallback(this);
            mCustomerFragment = null;
        }
    }

    @Override
    protected void initContentView(View rootView) {
        super.initContentView(rootView);
        vIndicatorLayout = (ViewGroup) rootView.findViewById(R.id.vIndicatorLayout);
        vIndicator = (MagicIndicator) rootView.findViewById(R.id.vIndicator);
        vPager = (ViewPager) rootView.findViewById(R.id.vPager);
        // The indicator row is pushed down by the status bar height so it sits below the status
        // bar.
        int top = StatusBarUtils.getStatusBarHeight(mActivity); //状态栏高度
        ((ViewGroup.MarginLayoutParams) vIndicatorLayout.getLayoutParams()).topMargin = top;
        vSellerOnlineCount = (TextView) rootView.findViewById(R.id.vSellerOnlineCount);
        vActivityLayout = containerView.findViewById(R.id.vActivityLayout);
        vClose = rootView.findViewById(R.id.vClose);
        vOpenActivityPage = rootView.findViewById(R.id.vOpenActivityPage);
    }

    @Override
    protected void initViewListener(View rootView) {
        super.initViewListener(rootView);
        // Both banner buttons use the throttled click stream from getClickObservable; close only
        // hides the banner layout.
        getClickObservable(vClose).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                vActivityLayout.setVisibility(View.GONE);
            }
        });
        getClickObservable(vOpenActivityPage).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                if (mActivity == null) {
                    return;
                }
                PcPayManager.getInstance().openRechargeCenter(mActivity);
            }
        });
        // Registration here is paired with the unregister call in onDestroy.
        PcUserManager.getInstance().registerUserUpdateListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_home;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PcUserManager.getInstance().unRegisterUserUpdateListener(this);
    }

    @Override
    public void onUserUpdate(UserEntity oldUserEntity, UserEntity newUserEntity) {
        // Rebuilds when the new user is null, no user was read yet, the id differs, or the seller
        // flag changed; an update with the same id and role leaves the layout as it is.
        if (newUserEntity == null || currentUser == null
                || newUserEntity.userId != currentUser.userId
                || mSeller != newUserEntity.isSeller()) {
            reloadData();
        }
    }


    private void reloadData() {
        loadData();
    }

    public void updateListUI() {
        // The child fragment is absent until the first loadData; the call is skipped until then.
        if (mHomeFragment != null) {
            mHomeFragment.updateListUI();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards visibility so the home list follows whether this screen is shown.
        if (mHomeFragment != null) {
            mHomeFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void updateOnlineCount(long onlineCount) {
        // Non-sellers get no text update; updateOnlineCountVisible keeps their label hidden.
        if (mSeller) {
            vSellerOnlineCount.setText(getString(R.string.total_online_count, onlineCount));
        }
    }

    @Override
    public void isGetDataSuccess(boolean getDataSuccess) {
        mGetDataSuccess = getDataSuccess;
        updateOnlineCountVisible();
    }

    private void updateOnlineCountVisible() {
        if (mSeller) {
            // Worked case: a seller whose last load succeeded sees the label on page 1 only;
            // swiping to page 0 hides it again through onPageSelected.
            if (mGetDataSuccess && mCurrentItemPos == 1) {
                vSellerOnlineCount.setVisibility(View.VISIBLE);
            } else {
                vSellerOnlineCount.setVisibility(View.GONE);
            }
        } else {
            vSellerOnlineCount.setVisibility(View.GONE);
        }
    }

    public Observable getClickObservable(View view) {
        // throttleFirst passes the first click and drops further clicks within 500 ms, so a double
        // tap opens the recharge center once; bindToLifecycle ties the stream to this fragment's
        // lifecycle.
        return RxView.clicks(view).throttleFirst(500, TimeUnit.MILLISECONDS).compose(bindToLifecycle());
    }
}
