/*
 * Shows two RecommendCustomerFragment pages in a ViewPager under a MagicIndicator tab strip, one
 * built with REGAL_TYPE and one with NEW_USER_TYPE. initContentView only looks up the indicator
 * and the pager. initViewListener then builds the navigator and the pager, so those steps rely on
 * the views already being found. ViewPagerHelper.bind keeps the tab highlight in step with paging,
 * and tapping a title moves the pager. Styling is fixed, since this fragment takes no type
 * argument, and loadData does nothing here.
 */
package com.zentano.sutang.home.fragment.malegod;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.fragment.BaseUiFragment;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;
import com.zentano.sutang.home.fragment.SizeFlipPagerTitleView;
import com.zentano.sutang.home.fragment.recommendcustomer.CustomLinePagerIndicator;
import com.zentano.sutang.home.fragment.recommendcustomer.RecommendCustomerFragment;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

public class CustomerListFragment extends BaseUiFragment {


    private MagicIndicator vMaleGodIndicator;
    private ViewPager vMaleGodPager;

    /**
     * Page 0 of the pager, recreated each time initFragment runs.
     */
    private RecommendCustomerFragment mRegalCustomerFragment;

    /**
     * Page 1 of the pager, recreated together with mRegalCustomerFragment.
     */
    private RecommendCustomerFragment mNewUserFragment;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_male_god;
    }

    @Override
    protected void initContentView(View rootView) {
        super.initContentView(rootView);

        vMaleGodIndicator = (MagicIndicator) rootView.findViewById(R.id.vMaleGodIndicator);
        vMaleGodPager = (ViewPager) rootView.findViewById(R.id.vMaleGodPager);


    }

    @Override
    protected void initViewListener(View rootView) {
        super.initViewListener(rootView);

        // Both steps use views found in initContentView, so that method must have run before this
        // one.
        initIndicator();
        initViewPager();
    }

    @Override
    protected void loadData() {
    }

    //初始化indicator
    private void initIndicator() {
        vMaleGodIndicator.setVisibility(View.VISIBLE);
        vMaleGodPager.setVisibility(View.VISIBLE);

        // Title order matches pager positions: 0 for the REGAL_TYPE page and 1 for the
        // NEW_USER_TYPE page.
        final List<String> titles = new ArrayList<>();
        titles.add("土豪");
        titles.add("新人");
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
                // Normal and selected sizes are both 14, so tabs differ only by the two alpha
                // values, not by size.
                simplePagerTitleView.setNormalSize(14);
                simplePagerTitleView.setSelectedSize(14);
                simplePagerTitleView.setNormalAlpha(0.2f);
                simplePagerTitleView.setSelectedAlpha(0.8f);
                simplePagerTitleView.setText(titles.get(index));
                simplePagerTitleView.setTextColor(getResources().getColor(R.color.sutang_color_1));
                simplePagerTitleView.setTypeface(Typeface.DEFAULT_BOLD);
                simplePagerTitleView.setTextSize(14);
                simplePagerTitleView.setPadding(ScreenUtils.dp2Px(8), 0, ScreenUtils.dp2Px(8), ScreenUtils.dp2Px(3));
                simplePagerTitleView.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Index 0 goes to page 0 and any other index to page 1, which with two
                        // titles is the tapped tab's page.
                        vMaleGodPager.setCurrentItem(index == 0 ? 0 : 1);
                    }
                });

                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                CustomLinePagerIndicator indicator = new CustomLinePagerIndicator(context);
                // MODE_EXACTLY keeps the line at a fixed 14dp, whatever the title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(ScreenUtils.dp2Px(3));
                indicator.setLineWidth(ScreenUtils.dp2Px(14));
                indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                return indicator;
            }
        });
        vMaleGodIndicator.setNavigator(recommendCustomerNavigator);

    }

    private void initViewPager() {
        initFragment();

        // Clears views left by a previous adapter before the new one is attached.
        vMaleGodPager.removeAllViews();
        vMaleGodPager.removeAllViewsInLayout();
        vMaleGodPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return mRegalCustomerFragment;
                }
                return mNewUserFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes the pager drop every page and request it again through
                // getItem on notifyDataSetChanged.
                return PagerAdapter.POSITION_NONE;
            }
        });

        // Clears earlier listeners so the listener added by bind does not stack up if this method
        // runs again.
        vMaleGodPager.clearOnPageChangeListeners();
        ViewPagerHelper.bind(vMaleGodIndicator, vMaleGodPager);
        vMaleGodPager.setCurrentItem(0);
    }

    /**
     * Creates new instances on every call. Unlike AnchorListFragment, no online callback is
     * attached to these pages.
     */
    private void initFragment() {
        mRegalCustomerFragment = RecommendCustomerFragment.getNewInstance(RecommendCustomerFragment.REGAL_TYPE);
        mNewUserFragment = RecommendCustomerFragment.getNewInstance(RecommendCustomerFragment.NEW_USER_TYPE);
    }
}
