/*
 * Shows a two-tab record screen: an indicator row of tab titles over a ViewPager that holds two
 * CoinsLogsFragment pages, created with type 0 and type 1. The base activity drives setup:
 * onCreate makes the status bar translucent, initContentView replaces the stock header with this
 * layout's own header and builds the tabs and pages, and initViewListener wires the back button.
 * ViewPagerHelper links the indicator and the pager, so swiping moves the tab highlight, and
 * tapping a title sets the pager's current page.
 */
package com.zentano.pcpay.coinslog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pcpay.R;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * 酥糖币/钻石记录
 */

public class CoinsLogsActivity extends BaseUiActivity {


    private ViewGroup vHeadLayout;
    private View vHeadBack;
    private TextView vGoToBill;
    private MagicIndicator vIndicator;
    private ViewPager vPager;

    /**
     * Page 0 of the pager, created with type 0 and shown under the first title.
     */
    private CoinsLogsFragment coinsFragment;
    /**
     * Page 1 of the pager, created with type 1 and shown under the second title.
     */
    private CoinsLogsFragment diamonFragment;

    private static final String TAG = "CoinsLogsActivity";


    @Override
    protected int getLayoutId() {
        return R.layout.activity_coins_logs;
    }


    /**
     * Builds a plain launch intent for this screen with no extras, so the pages always open on the
     * first tab.
     */
    public static Intent newIntent(@NonNull Context context){
        return new Intent(context, CoinsLogsActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag already holds false while the base class's
        // creation code runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The base header is hidden because this layout supplies its own header row, vHeadLayout.
        headerLayout.setVisibility(View.GONE);

        vHeadLayout = (ViewGroup) findViewById(R.id.vHeadLayout);
        vHeadBack = findViewById(R.id.vHeadBack);
        vGoToBill = (TextView) findViewById(R.id.vGoToBill);
        vIndicator = (MagicIndicator) findViewById(R.id.vIndicator);
        vPager = (ViewPager) findViewById(R.id.vPager);



        // 加上状态栏
        ((ViewGroup.MarginLayoutParams)vHeadLayout.getLayoutParams()).topMargin = StatusBarUtils.getStatusBarHeight(this);


        // The indicator is built before the pager because ViewPagerHelper.bind, at the end of
        // initViewPager, needs both to be set up.
        initIndicator();
        initViewPager();
    }


    private void initIndicator() {
        // The order of these titles must match the pager positions: index 0 pairs with
        // coinsFragment and index 1 with diamonFragment. The list size of 2 must equal the pager
        // adapter's count of 2.
        final List<String> titles = new ArrayList<>();
        titles.add("酥糖币");
        titles.add("钻石");

        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView title = new ColorTransitionPagerTitleView(context);
                title.setNormalColor(getResources().getColor(R.color.sutang_color_1_20));
                title.setSelectedColor(getResources().getColor(R.color.sutang_color_1_80));
                title.setText(titles.get(index));
                title.setTextSize(14);
                title.setPadding(ScreenUtils.dp2Px(8), 0, ScreenUtils.dp2Px(8), 0);

                title.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Maps the tapped title to a page. Index 0 selects page 0, and any other
                        // index selects page 1, so a third title would also open page 1.
                        vPager.setCurrentItem(index == 0 ? 0 : 1);
                    }
                });
                return title;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // With MODE_EXACTLY the underline keeps the fixed 20dp width set here under every
                // title, whatever the title's text width.
                indicator.setLineWidth(ScreenUtils.dp2Px(20));
                indicator.setLineHeight(ScreenUtils.dp2Px(3));
                indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                return indicator;
            }
        });
        vIndicator.setNavigator(navigator);
    }

    private void initViewPager() {
        coinsFragment = CoinsLogsFragment.newInstance(0);
        diamonFragment = CoinsLogsFragment.newInstance(1);

        vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the fragments created above rather than new ones, so each position is
                // backed by the same instance for as long as the activity lives.
                return position == 0 ? coinsFragment : diamonFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Forwards the pager's scroll and selection events to the navigator, so the title colors
        // and the underline follow a swipe as well as a tap.
        ViewPagerHelper.bind(vIndicator, vPager);
    }


    @Override
    protected void initViewListener() {
        super.initViewListener();

        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The back arrow in the custom header closes the screen through the base class's
                // exitActivity.
                exitActivity();
            }
        });
    }


}
