/*
 * Shows one union member's income bills on two swipeable tabs and lets the viewer remove that
 * member from the union. The member arrives as a parcelable extra set by start, is read in
 * parseIntent, and is handed to two UserBillFragment instances, one per coins type, and each
 * fragment loads its own bills through its own presenter. A pager adapter serves the two fragments
 * and a MagicIndicator title bar is bound to the pager. The header's right button opens a
 * confirmation dialog that asks this activity's presenter to remove the member, and the result
 * returns through onRemoveMemberSuccess, errorNetwork or onRemoveMemberError.
 */
package com.zentano.sutang.union.userbill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcproto.PcProfile;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.pcyinboentity.entity.UserEntity;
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

public class UserBillActivity extends BasePresenterActivity<UserBillPresenter, UserBillContract.IUserBillView> implements UserBillContract.IUserBillView {

    /**
     * Extra key shared by start and parseIntent; both must use the same key for the member to
     * arrive.
     */
    private static final String INTENT_USER_ENTITY = "intent_user";

    private MagicIndicator vIndicator;
    private ViewPager vPager;

    /**
     * 栏目选择 0=金币 1=钻石
     */
    private UserBillFragment coinsFragment;
    private UserBillFragment diamonFragment;

    /**
     * Member whose bills are shown. It is null when the intent or its extra is missing: the title
     * then stays unset, removal is skipped, and the fragments get a null user and load nothing.
     */
    private UserEntity mUser;

    /**
     * Callers must pass a non-null user, and it travels as a Parcelable extra.
     */
    public static void start(Context context, @NonNull UserEntity user) {
        Intent starter = new Intent(context, UserBillActivity.class);
        starter.putExtra(INTENT_USER_ENTITY, user);
        context.startActivity(starter);
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        if (intent == null) {
            Logger.w(TAG + " Intent为空");
            return;
        }
        mUser = intent.getParcelableExtra(INTENT_USER_ENTITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected UserBillPresenter initPresenter() {
        return new UserBillPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // Turns the header's right button into a text-only remove action; clearing the compound
        // drawables drops any icon the base layout gave it.
        headerRight.setText(R.string.remove_member);
        headerRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        headerRight.setVisibility(View.VISIBLE);
        vIndicator = (MagicIndicator) findViewById(R.id.vIndicator);
        vPager = (ViewPager) findViewById(R.id.vPager);
        initIndicator();
        initViewPager();
    }

    private void initIndicator() {
        // Two titles in page order; their count must match the pager adapter's fixed count of 2,
        // or tabs and pages stop lining up.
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
                ColorTransitionPagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setNormalColor(getResources().getColor(R.color.sutang_color_1_20));
                titleView.setSelectedColor(getResources().getColor(R.color.sutang_color_1_80));
                titleView.setText(titles.get(index));
                titleView.setTextSize(14);
                // Adds 8dp of horizontal padding on each side of a tab title.
                titleView.setPadding(ScreenUtils.dp2Px(8), 0, (ScreenUtils.dp2Px(8)), 0);
                titleView.setOnClickListener(new CustomClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Maps the tapped tab to its page: index 0 opens page 0, and any other
                        // index opens page 1.
                        vPager.setCurrentItem(index == 0 ? 0 : 1);
                    }
                });
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setLineWidth(ScreenUtils.dp2Px(42));
                indicator.setLineHeight(ScreenUtils.dp2Px(3));
                indicator.setColors(getResources().getColor(R.color.sutang_color_2));
                // In exact mode the underline keeps the fixed 42dp width instead of following the
                // width of the title.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                return indicator;
            }
        });
        vIndicator.setNavigator(commonNavigator);
    }

    private void initViewPager() {
        // Both fragments are built once here from the member that parseIntent read, so this relies
        // on mUser being set before initContentView runs. The second argument passes coins type 0
        // or 1 to each fragment.
        coinsFragment = UserBillFragment.newInstance(mUser, 0);
        diamonFragment = UserBillFragment.newInstance(mUser, 1);
        vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gives the type-0 fragment, and every other position gives the type-1
                // fragment.
                if (position == 0) {
                    return coinsFragment;
                } else {
                    return diamonFragment;
                }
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
        // Links pager scrolling to the indicator, so the tab colours and the underline follow
        // swipes as well as taps.
        ViewPagerHelper.bind(vIndicator, vPager);
    }

    @Override
    protected void clickHeaderRight(View v) {
        // Removal happens only after the user confirms. The positive button sends mUser's id to
        // this activity's presenter, and nothing is sent if the presenter or the member is
        // missing.
        new BottomTipDialog()
                .setOk(getString(R.string.remove))
                .setState(BottomTipDialog.DialogState.ERROR)
                .setTitle(getString(R.string.remove_member_tip))
                .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (presenter != null && mUser != null) {
                            presenter.removeMember(mUser.userId);
                        }
                    }
                })
                .show(getSupportFragmentManager(), "removeMember");
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Without a member, the header title stays as the base class left it.
        if (mUser == null) {
            return;
        }
        headerCenter.setText(mUser.getDisplayName());
    }

    /**
     * Bill results are shown by the fragments, each with its own presenter. This activity's
     * presenter only removes the member, so these bill callbacks do nothing here.
     */
    @Override
    public void onGetMonthlyBill(List<PcProfile.IncomeStatement> billList, boolean hasMore) {

    }

    @Override
    public void onLoadmore(List<PcProfile.IncomeStatement> moreBillList, boolean hasMore) {

    }

    @Override
    public void unionIsNull() {

    }

    @Override
    public void onGetBillListError(boolean firstPage) {

    }

    /**
     * The member has been removed, so after the toast the activity closes instead of showing that
     * member's bills.
     */
    @Override
    public void onRemoveMemberSuccess() {
        ToastUtils.toastSuccess(R.string.remove_member_success);
        exitActivity();
    }

    /**
     * Reached when the presenter's removal fails with error code -1.
     */
    @Override
    public void errorNetwork() {
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    /**
     * Reached for any other removal failure.
     */
    @Override
    public void onRemoveMemberError() {
        ToastUtils.toastError(R.string.remove_member_failed);
    }

    /**
     * The activity itself is the view its presenter reports to.
     */
    @Override
    protected UserBillContract.IUserBillView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_bill;
    }
}
