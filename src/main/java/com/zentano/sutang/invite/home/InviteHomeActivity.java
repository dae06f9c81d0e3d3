/*
 * Invite home screen: a full-bleed page under a translucent status bar. It shows the share detail
 * and the total withdrawn amount fetched through its presenter. It routes taps to withdraw logs,
 * invite details, invited people and withdrawal. Layout happens first: initContentView binds views
 * and shifts the top controls below the status bar. Then initData loads the header images sized to
 * the screen width and fires both presenter requests. Presenter callbacks fill the texts and
 * record whether the phone is verified. That flag decides whether the withdraw button opens the
 * withdraw page or the bind-phone page first; onActivityResult handles the return from either.
 */
package com.zentano.sutang.invite.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcCfg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.sutang.R;
import com.zentano.sutang.invite.bindphone.BindPhoneActivity;
import com.zentano.sutang.invite.bindphone.BindPhonePresenter;
import com.zentano.sutang.invite.detail.InviteDetailActivity;
import com.zentano.sutang.invite.invitedperson.InvitedPersonActivity;
import com.zentano.sutang.invite.withdrawlog.WithdrawLogsActivity;

public class InviteHomeActivity extends BasePresenterActivity<InviteHomePresenter, InviteHomeContract.IView>
        implements InviteHomeContract.IView{

    private static final String TAG = InviteHomeActivity.class.getSimpleName();

    /**
     * Screen height in dp at or above which the taller "long model" bottom margins are used.
     */
    public static final int LONG_MODEL_HEIGHT = 667;
    /**
     * Width-to-height ratios of the two header images, used to derive their heights from the
     * screen width.
     */
    private static final float TOP_PLATE_RATIO = 720 / 750f;
    private static final float WALLET_RATIO = 600 / 390f;
    private ImageView vTopPlate;
    private ImageView vHeadBack;
    private TextView vWithdrawLogs;
    private ImageView vInviteFriendPic;
    private ImageView vWalletPic;
    private ImageView vCommission;
    private ImageView vInvitationRevenue;
    private TextView vWithdrawTotalAmount;
    private ImageView vWithdraw;
    private TextView vInviteAmount;
    private TextView vRewardRule;
    private ImageView vMakeMoneyNow;


    public static Intent newIntent(@NonNull Context context)   {
        Intent intent = new Intent(context, InviteHomeActivity.class);
        return intent;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_home;
    }

    @Override
    protected InviteHomeContract.IView createView() {
        return this;
    }

    @Override
    protected InviteHomePresenter initPresenter() {
        return new InviteHomePresenter();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the value is already in place while the base class's
        // onCreate runs; the translucent status bar is then set up here instead.
        needChangeStatusBar=false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(InviteHomeActivity.this, 0);

    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // The shared header is hidden because this screen draws its own back button over the top
        // image.
        headerLayout.setVisibility(View.GONE);
        vTopPlate = findViewById(R.id.vTopPlate);
        vHeadBack = findViewById(R.id.vHeadBack);
        vWithdrawLogs = findViewById(R.id.vWithdrawLogs);
        vInviteFriendPic = findViewById(R.id.vInviteFriendPic);
        vWalletPic = findViewById(R.id.vWalletPic);
        vCommission = findViewById(R.id.vCommission);
        vInvitationRevenue = findViewById(R.id.vInvitationRevenue);
        vWithdrawTotalAmount = findViewById(R.id.vWithdrawTotalAmount);
        vWithdraw = findViewById(R.id.vWithdraw);
        vInviteAmount = findViewById(R.id.vInviteAmount);
        vRewardRule = findViewById(R.id.vRewardRule);
        vMakeMoneyNow = findViewById(R.id.vMakeMoneyNow);

        //Update margins
        initParams();

    }

    /**
     * Because the status bar is translucent, the content starts under it. The back button and logs
     * link are pushed down by its height, and the invite picture by a further 48dp. The bottom
     * margins of the action button and rule text depend on screen height. At density 3, 667dp is
     * 2001px, so a 2160px-tall screen uses 32dp and 119dp, and shorter ones use 16dp and 103dp.
     */
    private void initParams() {
        int statusHeight = StatusBarUtils.getStatusBarHeight(this);
        ViewGroup.MarginLayoutParams vHeadBackParams = (ViewGroup.MarginLayoutParams) vHeadBack.getLayoutParams();
        vHeadBackParams.topMargin = statusHeight;

        ViewGroup.MarginLayoutParams vWithdrawLogsParams = (ViewGroup.MarginLayoutParams) vWithdrawLogs.getLayoutParams();
        vWithdrawLogsParams.topMargin = statusHeight;

        ViewGroup.MarginLayoutParams finvitedPicParams = (ViewGroup.MarginLayoutParams) vInviteFriendPic.getLayoutParams();
        finvitedPicParams.topMargin = statusHeight + ScreenUtils.dp2Px(48);

        ViewGroup.MarginLayoutParams vMakeMoneyParams = (ViewGroup.MarginLayoutParams) vMakeMoneyNow.getLayoutParams();
        ViewGroup.MarginLayoutParams vRewardRuleParams = (ViewGroup.MarginLayoutParams) vRewardRule.getLayoutParams();
        if (ScreenUtils.dp2Px(LONG_MODEL_HEIGHT) <= ScreenUtils.getScreenSize().y) {
            Logger.d(TAG + "::long model");
            vMakeMoneyParams.bottomMargin = ScreenUtils.dp2Px(32);
            vRewardRuleParams.bottomMargin = ScreenUtils.dp2Px(119);
        } else {
            Logger.d(TAG + "::normal model");
            vMakeMoneyParams.bottomMargin = ScreenUtils.dp2Px(16);
            vRewardRuleParams.bottomMargin = ScreenUtils.dp2Px(103);
        }

    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        // CustomClickListener delivers onSingleClick rather than onClick for each handler below.
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });

        vWithdrawLogs.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                WithdrawLogsActivity.start(mContext);
            }
        });

        vMakeMoneyNow.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(InviteDetailActivity.newIntent(InviteHomeActivity.this));
            }
        });

        vWithdraw.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // With BindPhonePresenter.sTest set, the bind-phone page is always shown.
                // Otherwise the verified flag decides, and it stays false until showShareDetail
                // has run, so a tap before the response also goes to binding.
                if (!BindPhonePresenter.sTest) {
                    if (mVerifyPhone) {
                        openWithdrawPage();
                    } else {
                        openBindPhonePage();
                    }
                } else {
                    openBindPhonePage();
                }

            }
        });

        vInviteAmount.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(InvitedPersonActivity.newIntent(mContext));
            }
        });
    }

    /**
     * Request codes that onActivityResult uses to tell the withdraw and bind-phone results apart.
     */
    private final static int REQUEST_CODE_WITHDRAW = 10010;
    private final static int REQEUST_CODE_BIND_PHONE = 10011;
    /**
     * Whether the user's phone is verified; set from the share detail response or after a
     * successful bind.
     */
    private boolean mVerifyPhone = false;

    private void openWithdrawPage() {
        // Opened for a result so a completed withdrawal can trigger a refresh of the total amount.
        startActivityForResult(WithdrawActivity.newIntent(mContext, 0, WithdrawActivity.DISTRIBUTION_TYPE), REQUEST_CODE_WITHDRAW);
    }
    private void openBindPhonePage() {
        startActivityForResult(BindPhoneActivity.newIntent(InviteHomeActivity.this), REQEUST_CODE_BIND_PHONE);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        int screenX = ScreenUtils.getScreenSize().x;
        // Both header images span the full screen width with height from their ratios; on a 1080px
        // screen the top plate is roughly 1125px tall and the wallet roughly 702px.
        ImageLoader.getInstance().load(R.drawable.common_icon_invite_home_top_plate)
                .resize(screenX, (int)(screenX /TOP_PLATE_RATIO))
                .into(vTopPlate);

        ImageLoader.getInstance().load(R.drawable.common_icon_invite_wallet)
                .resize(screenX, (int)(screenX / WALLET_RATIO))
                .into(vWalletPic);

        // Both requests start here, after initContentView has bound the views that their callbacks
        // write into.
        if (presenter != null) {
            presenter.getShareDetail();
            presenter.getWithdrawBountyInfo();
        }
    }

    @Override
    public void showShareDetail(PcCfg.GetShareDetailResponse response) {
        Logger.i(TAG +"::showShareDetail");

        // The verified flag is stored here before any view updates, so it governs the next
        // withdraw tap.
        mVerifyPhone = response.getHasVerified();
        PcTypes.EventIcon mTitle = response.getTitle();
        if (mTitle != null) {
            // The title icon is drawn only when present, at its own width in dp and a fixed 19dp
            // height.
            ImageLoader.getInstance()
                    .load(mTitle.getIcon())
                    .resize(ScreenUtils.dp2Px(mTitle.getWidth()), ScreenUtils.dp2Px(19))
                    .into(vCommission);
        }
        // The invite count is shown with a "人" suffix and is also the tap target for the
        // invited-people list.
        vInviteAmount.setText(response.getInviteNum() + "人");
        vRewardRule.setText(response.getRule());
    }

    @Override
    public void getShareDetailFailed(int code) {
        // Failures only log the code; the views keep their current content.
        Logger.i(TAG +"::getShareDetailFailed code = " + code);
    }

    @Override
    public void showTotalWithdrawAmount(long money) {
        Logger.i(TAG +"::showTotalWithdrawAmount money = " + money);
        // The raw amount is passed through CoinUtil.numberConvertToStr before display.
        vWithdrawTotalAmount.setText(CoinUtil.numberConvertToStr(money));
    }

    @Override
    public void getTotalWithdrawAmountFailed(int code) {
        Logger.i(TAG +"::getTotalWithdrawAmountFailed code = " + code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed withdrawal refetches the total amount. A successful bind marks the phone
        // verified and goes straight to the withdraw page, so the user does not tap again. Any
        // other result, including cancellation, does nothing.
        if (requestCode == REQUEST_CODE_WITHDRAW && resultCode == RESULT_OK) {
            //update the amount
            if (presenter != null) {
                presenter.getWithdrawBountyInfo();
            }
        } else if (requestCode == REQEUST_CODE_BIND_PHONE && resultCode == RESULT_OK) {

            mVerifyPhone = true;
            openWithdrawPage();
            Logger.i(TAG + "::onActivityResult mVerifyPhone = " + mVerifyPhone);
        }

    }
}
