/*
 * Hosts two InvitedPersonLogsFragment pages in a ViewPager, one for TYPE_LOCAL_TYCONN and one for
 * TYPE_ANCHOR, under a MagicIndicator tab strip bound to the pager. onCreate turns off the base
 * class status bar handling and makes the status bar translucent, so initContentView hides the
 * inherited header and pushes the custom header down by the status bar height before it builds the
 * indicator and then the pager. Title order in initIndicator must match page order in
 * initViewPager, because a tab click selects the page at the same index. The custom back view
 * closes the activity.
 */
package com.zentano.sutang.invite.invitedperson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;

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

public class InvitedPersonActivity extends BaseUiActivity {

    private View vHeadBack;
    private ViewGroup vHeadLayout;
    private MagicIndicator vIndicator;
    private ViewPager vPager;
    private InvitedPersonLogsFragment localTycoonFragment;
    private InvitedPersonLogsFragment anchorFragment;

    public static Intent newIntent(@NonNull Context context) {
        return new Intent(context, InvitedPersonActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_person;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the base class already sees false while it creates the
        // activity; the translucent status bar is then set up here instead.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vHeadLayout = findViewById(R.id.vHeadLayout);
        vHeadBack = findViewById(R.id.vHeadBack);
        vIndicator = findViewById(R.id.vIndicator);
        vPager = findViewById(R.id.vPager);

        // The cast requires vHeadLayout's parent to give it margin layout params. The top margin
        // keeps the header below the translucent status bar, which content would otherwise draw
        // under.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams();
        params.topMargin = StatusBarUtils.getStatusBarHeight(this);

        initIndicator();
        initViewPager();
    }

    private void initIndicator() {
        // Index 0 is the TYPE_LOCAL_TYCONN page and index 1 is the TYPE_ANCHOR page, matching
        // getItem in initViewPager.
        final List<String> titles = new ArrayList<>();
        titles.add("土豪");
        titles.add("主播");
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(final Context context, final int index) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(getResources().getColor(R.color.sutang_color_1_20));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(R.color.sutang_color_1_80));
                colorTransitionPagerTitleView.setText(titles.get(index));
                colorTransitionPagerTitleView.setTextSize(14);
                colorTransitionPagerTitleView.setPadding(ScreenUtils.dp2Px(8), 0, ScreenUtils.dp2Px(8), 0);
                colorTransitionPagerTitleView.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Index 0 selects page 0 and any other index selects page 1; with two
                        // titles this is the same as using the index.
                        vPager.setCurrentItem(index == 0 ? 0 : 1);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(final Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setLineWidth(ScreenUtils.dp2Px(20));
                indicator.setLineHeight(ScreenUtils.dp2Px(3));
                indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                // MODE_EXACTLY draws the line at the fixed 20dp width set above instead of
                // stretching it to the title width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                return indicator;
            }
        });
        vIndicator.setNavigator(commonNavigator);
    }

    private void initViewPager() {

        // Both fragments are created once and kept in fields, so getItem hands back the same
        // instance for a position each time it is asked.
        localTycoonFragment = InvitedPersonLogsFragment.newInstance(InvitedPersonContract.TYPE_LOCAL_TYCONN);
        anchorFragment = InvitedPersonLogsFragment.newInstance(InvitedPersonContract.TYPE_ANCHOR);
        vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? localTycoonFragment : anchorFragment;
            }

            @Override
            public int getCount() {
                // Must stay equal to the number of titles, or the tab strip and the pages no
                // longer line up.
                return 2;
            }
        });
        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Forwards the pager's scroll and selection events to the indicator, so title colors and
        // the line follow swipes as well as clicks.
        ViewPagerHelper.bind(vIndicator, vPager);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Tapping the custom back view closes the activity through exitActivity.
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
    }
}
