/*
 * Shows the signed-in user's coin balance, switching between a buyer layout with a recharge action
 * and a seller layout with withdrawable and pending-settlement amounts. initData reads the current
 * user once, hides the other role's views, tells the presenter which role applies and asks it for
 * the balance; the presenter then calls back into showUserBalance, showSellerBalance or
 * checkBalanceFailed. The shared action button opens the withdraw or recharge screen for a result,
 * and a successful return triggers another balance fetch. A help icon pops up the settlement
 * description, which starts as a local string and is replaced by any non-empty text the server
 * sends.
 */
package com.zentano.pcpay.balance;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.R;
import com.zentano.pcpay.coinslog.CoinsLogsActivity;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.activity.BaseActivity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

/**
 * Acts as its own MVP view: createView returns this, so presenter callbacks land directly on the
 * methods below.
 */
public class BalanceActivity extends BasePresenterActivity<BalancePresenter, BalanceContract.IView> implements BalanceContract.IView {

    /**
     * Request codes for the two result-returning screens; onActivityResult refreshes the balance
     * only for these.
     */
    private static final int REQUEST_WITHDRAW_CODE = 10010;
    private static final int REQUEST_RECHARGE_CODE = 10011;
    private ViewGroup vHeadLayout;
    private ImageView vHeadBack;
    private TextView vGoToBill;
    private ImageView vPlate;
    private ImageView vCoinIcon;
    private TextView vBalanceText;
    private TextView vBalance;
    private TextView vCurrency;
    private TextView vRecharge;
    private TextView vRule;

    private ViewGroup vRoleLayout;
    private TextView vIncome;
    private TextView vSellerBalance;
    private TextView vSellerCurrency;
    private TextView vWithdrawCountText;
    private TextView vPendingSettle;
    private TextView vWithdrawCount;
    private TextView vPendingSettleCount;
    private ImageView vHelp;

    /**
     * Read once in initData; when null the screen shows the buyer layout and the bill and action
     * buttons do nothing.
     */
    private UserEntity mCurrentUser;
    /**
     * Text for the help popup; starts as a local string and is overwritten in showSellerBalance
     * when the response carries a non-empty description.
     */
    private String mDescription;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BalanceActivity.class);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_balance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so any base-class setup during creation already sees
        // false; the translucent status bar is applied afterwards instead.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected BalancePresenter initPresenter() {
        return new BalancePresenter();
    }

    @Override
    protected BalanceContract.IView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The shared header is hidden because this layout draws its own head bar, vHeadLayout.
        headerLayout.setVisibility(View.GONE);

        vHeadLayout = this.findViewById(R.id.vHeadLayout);
        vHeadBack = this.findViewById(R.id.vHeadBack);
        vGoToBill = this.findViewById(R.id.vGoToBill);
        vPlate = this.findViewById(R.id.vPlate);
        vCoinIcon = this.findViewById(R.id.vCoinIcon);
        vBalanceText = this.findViewById(R.id.vBalanceText);
        vBalance = this.findViewById(R.id.vBalance);
        vCurrency = this.findViewById(R.id.vCurrency);
        vRecharge = this.findViewById(R.id.vRecharge);
        vRule = this.findViewById(R.id.vRule);
        vRoleLayout = this.findViewById(R.id.vRoleLayout);
        vIncome = this.findViewById(R.id.vIncome);
        vSellerBalance = this.findViewById(R.id.vSellerBalance);
        vSellerCurrency = this.findViewById(R.id.vSellerCurrency);
        vWithdrawCountText = this.findViewById(R.id.vWithdrawCountText);
        vPendingSettle = this.findViewById(R.id.vPendingSettle);
        vWithdrawCount = this.findViewById(R.id.vWithdrawCount);
        vPendingSettleCount = this.findViewById(R.id.vPendingSettleCount);
        vHelp = this.findViewById(R.id.vCoinsHelp);

        // Scales the plate image to full screen width with height at the 1125:1161 ratio, e.g. a
        // 1080 px wide screen gives 1080 * 1161 / 1125 = 1114.56, truncated to 1114 px; the head
        // bar is then pushed down by the status bar height so it clears the translucent status
        // bar.
        ImageLoader.getInstance().load(R.drawable.common_recharge_bg_plate).resize(ScreenUtils.getScreenSize().x, (int) (ScreenUtils.getScreenSize().x * 1161 / 1125f)).into(vPlate);
        ((ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams()).topMargin =
                StatusBarUtils.getStatusBarHeight(this);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        mDescription = getString(R.string.next_month_withdraw);
        mCurrentUser = PcUserManager.getInstance().getCurrentUser();
        vHeadBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        // A null user falls into the buyer branch, so exactly one set of role views is hidden.
        if (null != mCurrentUser && mCurrentUser.isSeller()) {
            showSellerUi();
        } else {
            showBuyerUi();
        }
        // The role flag must be set before getUserBalance, which reads it to choose between the
        // withdraw-info and recharge-balance requests.
        if (null != presenter) {
            presenter.setSeller(null != mCurrentUser && mCurrentUser.isSeller());
            presenter.getUserBalance();
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        getClickObservable(vHeadBack).subscribe(new BaseObserver<Object>(this) {
            @Override
            public void onNext(Object o) {
                exitActivity();
            }
        });
        vGoToBill.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null == mCurrentUser) {
                    return;
                }
                startActivity(CoinsLogsActivity.newIntent(BalanceActivity.this));
            }
        });
        vRecharge.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null == mCurrentUser) {
                    return;
                }
                // Sellers withdraw and buyers recharge from the same button; both screens are
                // started for a result so onActivityResult can refresh the balance.
                if (mCurrentUser.isSeller()) {
                    startActivityForResult(WithdrawActivity.newIntent(BalanceActivity.this, 0), REQUEST_WITHDRAW_CODE);
                } else {
                    startActivityForResult(RechargeCenterActivity.newIntent(BalanceActivity.this,
                            0, BaseActivity.class.getSimpleName()), REQUEST_RECHARGE_CODE);
                }
            }
        });
        vRule.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Picks the rule page by role, treating a null user as a buyer.
                String url = (null != mCurrentUser && mCurrentUser.isSeller())
                        ? "https://www.paycompany.example/app/withdraw.html"
                        : "https://www.paycompany.example/app/recharge.html";
                onPrivacyClick(url);
            }
        });
        vHelp.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The popup is anchored under the pending-settlement count and shows whatever
                // description is current.
                showWithdrawTip(vPendingSettleCount, mDescription);
            }
        });
    }

    @Override
    public void showUserBalance(long count) {
        // Buyer path: the count is the recharge figure the presenter extracts, formatted by
        // CoinUtil.
        vBalance.setText(CoinUtil.numberConvertToStr(count));

    }

    @Override
    public void showSellerBalance(PcWithdraw.GetWithdrawInfoResponse getWithdrawInfoResponse) {
        Logger.i(TAG + "::UnlockedCoins = " + getWithdrawInfoResponse.getUnlockedCoins() + " lockedCoins = " + getWithdrawInfoResponse.getLockedCoins());
        // Seller path: total coins fill the main figure, while unlocked and locked coins fill the
        // withdrawable and pending counts as plain formatted text, replacing the spanned
        // placeholders set by showSellerUi.
        vSellerBalance.setText(CoinUtil.numberConvertToStr(getWithdrawInfoResponse.getCoins()));
        if (!TextUtils.isEmpty(getWithdrawInfoResponse.getDescription())) {
            mDescription = getWithdrawInfoResponse.getDescription();
        }
        vWithdrawCount.setText(getString(R.string.withdraw_coins_count, CoinUtil.numberConvertToStr(getWithdrawInfoResponse.getUnlockedCoins())));
        vPendingSettleCount.setText(getString(R.string.withdraw_coins_count, CoinUtil.numberConvertToStr(getWithdrawInfoResponse.getLockedCoins())));
        // With nothing unlocked the withdraw button is disabled; this method only ever disables
        // it.
        if (getWithdrawInfoResponse.getUnlockedCoins() <= 0) {
            vRecharge.setEnabled(false);
        }
    }

    @Override
    public void checkBalanceFailed(int code) {
        // Failures are only logged; the displayed values stay as they were.
        Logger.i(TAG + "::checkBalanceFailed code = " + code);
    }

    private void showSellerUi() {
        hideBuyerUi();
        vRecharge.setText(getString(R.string.withdraw));
        vRule.setText(getString(R.string.understand_withdrawal_rule));
        // Zero placeholders are shown until showSellerBalance overwrites them.
        updateCoinsTextUi(vWithdrawCount, 0);
        updateCoinsTextUi(vPendingSettleCount, 0);
    }

    private void showBuyerUi() {
        hideSellerUi();
        vRecharge.setText(getString(R.string.recharge));
        vRule.setText(getString(R.string.understand_recharge_rule));
    }


    private void showWithdrawTip(View v, String title) {
        View contentView = View.inflate(this, R.layout.layout_popup_window, null);
        TextView tvTip = contentView.findViewById(R.id.vTip);
        tvTip.setText(title);
        PopupWindow popupWindow = new PopupWindow(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);

        // measure(0, 0) passes UNSPECIFIED specs, so the measured width is the content's natural
        // width, which then sizes the popup.
        contentView.measure(0, 0);
        int popupWidth = contentView.getMeasuredWidth();

        popupWindow.setWidth(popupWidth);
        // The x offset puts the popup's right edge 55 dp right of the anchor's center: with a 300
        // px popup, 55 dp = 165 px and a 200 px anchor, -300 + 165 + 100 = -35, so the popup spans
        // from 35 px left of the anchor to 265 px past its left edge, 4 dp below it.
        popupWindow.showAsDropDown(v, -popupWidth + ScreenUtils.dp2Px(55) + v.getWidth() / 2, ScreenUtils.dp2Px(4));
    }


    private void updateCoinsTextUi(@NonNull TextView textView, long coinCount) {
        String coinStr = CoinUtil.numberConvertToStr(coinCount);
        SpannableString spannableString = new SpannableString(getString(R.string.withdraw_coins_count, coinStr));
        // The span starts one character past the number and covers tang's length: for coinStr
        // "120" it starts at index 4, so the format must put the number first.
        String tang = "\u7cd6";
        // Smaller text for the unit that follows the number and a separator
        spannableString.setSpan(new AbsoluteSizeSpan(12, true), coinStr.length() + 1, coinStr.length() + 1 + tang.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    private void hideSellerUi() {
        vIncome.setVisibility(View.GONE);
        vSellerBalance.setVisibility(View.GONE);
        vSellerCurrency.setVisibility(View.GONE);
        vWithdrawCountText.setVisibility(View.GONE);
        vPendingSettle.setVisibility(View.GONE);
        vWithdrawCount.setVisibility(View.GONE);
        vPendingSettleCount.setVisibility(View.GONE);
        vHelp.setVisibility(View.GONE);
    }

    private void hideBuyerUi() {
        vCoinIcon.setVisibility(View.GONE);
        vBalanceText.setVisibility(View.GONE);
        vBalance.setVisibility(View.GONE);
        vCurrency.setVisibility(View.GONE);
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; a failure such as no handler being
     * installed is logged and the screen stays put.
     */
    private void onPrivacyClick(String url) {
        Uri uri = Uri.parse(url);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
            Logger.w(TAG + "::onPrivacyClick e = " + e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two request codes this screen issues trigger a refresh, and only on RESULT_OK,
        // so a cancelled withdraw or recharge leaves the shown balance unchanged.
        if (requestCode == REQUEST_WITHDRAW_CODE || requestCode == REQUEST_RECHARGE_CODE) {
            if (resultCode == RESULT_OK && null != presenter) {
                presenter.getUserBalance();
            }
        }
    }
}
