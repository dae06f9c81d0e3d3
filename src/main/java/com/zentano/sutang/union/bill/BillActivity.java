/*
 * Hosts a two-tab monthly income bill screen: a MagicIndicator tab strip sits above a ViewPager
 * whose pages are two BillFragment instances, built with type 0 and type 1. initContentView looks
 * up both views and then calls initIndicator and initViewPager, since each of those uses the
 * fields it sets. The tab strip and the pager stay in step in both directions. Tapping a title
 * sets the pager's current item, and ViewPagerHelper.bind feeds the pager's scroll and selection
 * back into the indicator.
 */
package com.zentano.sutang.union.bill;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.util.ScreenUtils;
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

public class BillActivity extends BaseUiActivity {
    private MagicIndicator vIndicator;
    private ViewPager vPager;
    private BillFragment coinsFragment;
    private BillFragment diamonFragment;

    /**
     * Opens the screen with no extras; each page gets its bill type from the arguments given in
     * initViewPager.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BillActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bill;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // headerCenter comes from BaseUiActivity, so this line must follow super.initContentView.
        headerCenter.setText(R.string.monthly_bill_detail);

        vIndicator = findViewById(R.id.vIndicator);
        vPager = findViewById(R.id.vPager);

        // Both helpers read vIndicator and vPager, so the two lookups above must come first.
        initIndicator();
        initViewPager();
    }

    private void initIndicator() {
        // Title order must match the pager's page order: index 0 sits over the type 0 fragment and
        // index 1 over the type 1 fragment.
        final List<String> titles = new ArrayList<>();
        titles.add("视频聊天收益");
        titles.add("礼物收益");
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title fades between the normal and selected colors as the pager scrolls
                // between pages.
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(getResources().getColor(R.color.sutang_color_1_20));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(R.color.sutang_color_1_80));
                colorTransitionPagerTitleView.setText(titles.get(index));
                colorTransitionPagerTitleView.setTextSize(14);
                colorTransitionPagerTitleView.setPadding(ScreenUtils.dp2Px(8f), 0, ScreenUtils.dp2Px(8f), 0);
                colorTransitionPagerTitleView.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Any index other than 0 goes to page 1, which covers both titles because
                        // the list holds only two.
                        vPager.setCurrentItem(index == 0 ? 0: 1);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setLineWidth(ScreenUtils.dp2Px(42));
                indicator.setLineHeight(ScreenUtils.dp2Px(3));
                indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                // MODE_EXACTLY keeps the underline at the fixed 42dp width set above instead of
                // sizing it to the title text.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                return indicator;
            }
        });
        vIndicator.setNavigator(commonNavigator);
    }

    private void initViewPager() {
        // Both fragments are created once here, and the adapter hands back these same instances,
        // so position 0 always shows type 0 and position 1 always shows type 1.
        coinsFragment = BillFragment.newInstance(0);
        diamonFragment = BillFragment.newInstance(1);
        vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only positions 0 and 1 occur because getCount returns 2; any other position
                // would get the type 1 fragment.
                return position == 0 ? coinsFragment : diamonFragment;
            }

            @Override
            public int getCount() {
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

        // Binding after the adapter is set lets the indicator follow swipes as well as taps.
        ViewPagerHelper.bind(vIndicator, vPager);
    }

}
