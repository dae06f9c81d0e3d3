/*
 * Builds a two-tab screen whose header and tab styling depend on an integer type from the fragment
 * arguments, with a ViewPager holding two AnchorFragment pages. getNewInstance stores the type and
 * onCreate reads it back. initContentView then finds the views, styles the header, builds the
 * MagicIndicator navigator and creates the pager, in that order. ViewPagerHelper.bind keeps the
 * tab strip and pager in step. The callback given to setOnlineCallback reaches the child pages
 * only when initFragment runs, and updateListUi forwards a refresh to whichever child pages exist.
 */
package com.zentano.sutang.home.fragment.anchorlist;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;
import com.zentano.sutang.home.fragment.SizeFlipPagerTitleView;
import com.zentano.sutang.home.fragment.UpdateOnlineCallback;
import com.zentano.sutang.home.fragment.anchor.AnchorFragment;
import com.zentano.sutang.home.fragment.recommendcustomer.CustomLinePagerIndicator;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

public class AnchorListFragment extends BaseUiFragment {

    /**
     * Argument key shared by getNewInstance, which writes it, and onCreate, which reads it.
     */
    private static final String ARG_TYPE = "type";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SELLER = 1;


    private ViewGroup vCustomerIndicatorLayout;

    /**
     * Defaults to TYPE_NORMAL. Any value other than TYPE_NORMAL or TYPE_SELLER matches neither
     * branch of the type checks, so header sizing, tab styling, indicator width and vCustomerBg
     * visibility stay as the layout or library leaves them.
     */
    private int mType = TYPE_NORMAL;

    /**
     * Page 0 of the pager; a fresh instance replaces it each time initFragment runs.
     */
    private AnchorFragment mFirstCardFragment;

    /**
     * Page 1 of the pager, replaced together with mFirstCardFragment.
     */
    private AnchorFragment mRookieFragment;

    private MagicIndicator vCustomerIndicator;
    private ViewPager vCustomerPager;
    /**
     * Handed to both child pages in initFragment; changing it later does not reach pages that
     * already exist.
     */
    private UpdateOnlineCallback mOnlineCallback;

    //卖家秀类型的ui
    private View vCustomerBg;

    /**
     * Puts the type in the arguments bundle, which Android keeps when it recreates the fragment,
     * so onCreate can read it back.
     */
    public static AnchorListFragment getNewInstance(int type) {
        AnchorListFragment fragment = new AnchorListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_customer;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments the type falls back to TYPE_NORMAL, and the log line below is skipped.
        if (arguments == null) {
            mType = TYPE_NORMAL;
            return;
        }
        mType = arguments.getInt(ARG_TYPE, TYPE_NORMAL);
        Logger.i(TAG + "::onCreate mType = " + mType);
    }

    @Override
    protected void initContentView(View rootView) {
        super.initContentView(rootView);

        vCustomerIndicatorLayout = (ViewGroup) rootView.findViewById(R.id.vCustomerIndicatorLayout);
        vCustomerIndicator = (MagicIndicator) rootView.findViewById(R.id.vCustomerIndicator);
        vCustomerPager = (ViewPager) rootView.findViewById(R.id.vCustomerPager);

        // initSellerTypeUi must run before initIndicator, because initIndicator shows or hides
        // vCustomerBg and that field would still be null otherwise.
        initSellerTypeUi(rootView);
        initIndicator();
        initViewPager();

    }


    //初始化indicator
    private void initIndicator() {
        Logger.i(TAG + "::initIndicator mType = " + mType);
        vCustomerIndicatorLayout.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams topLayoutParams = (ViewGroup.MarginLayoutParams) vCustomerIndicatorLayout.getLayoutParams();
        ViewGroup.MarginLayoutParams indicatorLayoutParams = (ViewGroup.MarginLayoutParams) vCustomerIndicator.getLayoutParams();
        // Normal type uses a 62dp header pushed down by the status bar height, so the tabs sit
        // just below the status bar; it has no background and hides vCustomerBg.
        if (isNormalType()) {
            topLayoutParams.height = ScreenUtils.dp2Px(62);
            topLayoutParams.topMargin = StatusBarUtils.getStatusBarHeight(mActivity);
            indicatorLayoutParams.height = ScreenUtils.dp2Px(38);
            vCustomerIndicatorLayout.setBackground(null);
            hideSellerTypeUi();
        } else if (isSellerType()) {
            topLayoutParams.height = ScreenUtils.dp2Px(36);
            topLayoutParams.topMargin = 0;
            vCustomerIndicatorLayout.setBackgroundResource(R.drawable.common_bg_anchor);
            indicatorLayoutParams.height = ScreenUtils.dp2Px(36);
            showSellerTypeUi();
        }


        // Reapplies the header params so the new height and top margin take effect.
        vCustomerIndicatorLayout.setLayoutParams(topLayoutParams);

        vCustomerPager.setVisibility(View.VISIBLE);
        // Two fixed titles whose order matches the pager positions: 0 for the first-card page and
        // 1 for the rookie page.
        final List<String> titles = new ArrayList<>();
        titles.add("头牌");
        titles.add("新秀");
        CommonNavigator recommendCustomerNavigator = new CommonNavigator(mActivity);
        recommendCustomerNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                Logger.i(TAG + "::getTitleView index = " + index);
                SizeFlipPagerTitleView simplePagerTitleView = new SizeFlipPagerTitleView(context);

                // Normal type gets larger size-22 bold text; seller type below uses size 14 with
                // separate normal and selected alpha values.
                if (isNormalType()) {
                    simplePagerTitleView.setGravity(Gravity.CENTER_VERTICAL);
                    simplePagerTitleView.setTextColor(getResources().getColor(R.color.sutang_color_2));
                    simplePagerTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                    simplePagerTitleView.setTextSize(22);
                } else if (isSellerType()) {
                    simplePagerTitleView.setTextColor(getResources().getColor(R.color.sutang_color_1));
                    simplePagerTitleView.setNormalSize(14);
                    simplePagerTitleView.setSelectedSize(14);
                    simplePagerTitleView.setSelectedAlpha(0.8f);
                    simplePagerTitleView.setNormalAlpha(0.2f);
                    simplePagerTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                    simplePagerTitleView.setTextSize(14);
                }

                simplePagerTitleView.setText(titles.get(index));


                // The 3dp bottom padding equals the indicator line height set in getIndicator.
                simplePagerTitleView.setPadding(ScreenUtils.dp2Px(8), 0, ScreenUtils.dp2Px(8), ScreenUtils.dp2Px(3));
                simplePagerTitleView.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Index 0 goes to page 0 and any other index to page 1, which with two
                        // titles is always the tapped tab's page.
                        vCustomerPager.setCurrentItem(index == 0 ? 0 : 1);
                    }
                });

                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                CustomLinePagerIndicator indicator = new CustomLinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed width set below rather than at the
                // title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(ScreenUtils.dp2Px(3));
                if (isNormalType()) {
                    indicator.setLineWidth(ScreenUtils.dp2Px(22));
                } else if (isSellerType()) {
                    indicator.setLineWidth(ScreenUtils.dp2Px(14));
                }
                indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                return indicator;
            }
        });
        vCustomerIndicator.setNavigator(recommendCustomerNavigator);

    }

    /**
     * Each call builds fresh child pages and a new adapter.
     */
    private void initViewPager() {
        initFragment();

        // Clears views left by a previous adapter before the new one is attached.
        vCustomerPager.removeAllViews();
        vCustomerPager.removeAllViewsInLayout();
        vCustomerPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return mFirstCardFragment;
                }
                return mRookieFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE reports every item as changed, so on notifyDataSetChanged the
                // pager destroys all pages and requests them again through getItem.
                return PagerAdapter.POSITION_NONE;
            }
        });

        // ViewPagerHelper.bind adds a page change listener, so earlier listeners are cleared first
        // to keep repeated setups from stacking bindings.
        vCustomerPager.clearOnPageChangeListeners();
        // Leaves an 8dp gap between pages while swiping.
        vCustomerPager.setPageMargin(ScreenUtils.dp2Px(8));
        ViewPagerHelper.bind(vCustomerIndicator, vCustomerPager);
        vCustomerPager.setCurrentItem(0);
    }

    /**
     * Replaces both child pages. The callback is cleared on the old instances first, so only the
     * new pair holds it.
     */
    private void initFragment() {
        if (mFirstCardFragment != null) {
            mFirstCardFragment.setOnlineCallback(null);
        }
        mFirstCardFragment = AnchorFragment.getNewInstance(AnchorFragment.TYPE_FIRST_CARD);
        // Receives whatever mOnlineCallback holds now. A callback set after this point is not
        // passed on until initFragment runs again.
        mFirstCardFragment.setOnlineCallback(mOnlineCallback);

        if (mRookieFragment != null) {
            mRookieFragment.setOnlineCallback(null);
        }
        mRookieFragment = AnchorFragment.getNewInstance(AnchorFragment.TYPE_ROOKIE);
        mRookieFragment.setOnlineCallback(mOnlineCallback);
    }

    @Override
    protected void initViewListener(View rootView) {
        super.initViewListener(rootView);
    }

    @Override
    protected void loadData() {
    }

    private boolean isNormalType() {
        return mType == TYPE_NORMAL;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setOnlineCallback(UpdateOnlineCallback callback) {
        mOnlineCallback = callback;
    }

    /**
     * The null checks cover calls made before initViewPager has created the pages.
     */
    public void updateListUi() {
        if (mFirstCardFragment != null) {
            mFirstCardFragment.updateListUI();
        }
        if (mRookieFragment != null) {
            mRookieFragment.updateListUI();
        }
    }


    /**
     * Must run before initIndicator, which reads vCustomerBg.
     */
    private void initSellerTypeUi(View rootView) {
        vCustomerBg = rootView.findViewById(R.id.vCustomerBg);
    }

    private void showSellerTypeUi() {
        vCustomerBg.setVisibility(View.VISIBLE);
    }

    private void hideSellerTypeUi() {
        vCustomerBg.setVisibility(View.GONE);
    }

    private boolean isSellerType() {
        return mType == TYPE_SELLER;
    }
}
