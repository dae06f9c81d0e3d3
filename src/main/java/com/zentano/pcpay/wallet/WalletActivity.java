/*
 * Wallet screen that shows a coin balance and a diamond balance, laid out for a seller or a buyer
 * depending on the current user. initData picks the layout, passes the seller flag to the
 * presenter and asks it for the balance; the answer comes back through showUserBalance or
 * showSellerBalance. The two action buttons open withdrawal for sellers or recharge for buyers,
 * each for a result, and a RESULT_OK from either triggers a fresh balance request. The help icons
 * show a tip popup, the rule link opens the matching rule page, and the header's right button
 * opens the bill log.
 */
package com.zentano.pcpay.wallet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.zentano.pcpay.utils.PayConfig;
import com.zentano.pcpay.withdraw.WithdrawActivity;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

public class WalletActivity extends BasePresenterActivity<WalletPresenter, WalletContract.IView> implements WalletContract.IView {

    /**
     * Distinct request codes let onActivityResult recognise returns from the withdraw and recharge
     * screens; both lead to the same refresh.
     */
    private static final int REQUEST_WITHDRAW_CODE = 10010;
    private static final int REQUEST_RECHARGE_CODE = 10011;
    private View vCoinsLayout;
    private ImageView vCoinsTopRightPlate;
    private ImageView vCoinsTopLeftPlate;
    private TextView vCoinsTitle;
    private TextView vCoinsDesc;
    private TextView vCoinsValue;
    private ImageView vCoinsLeftBottomPlate;
    private TextView vCoinsRecharge;
    private TextView vCoinsWithdrawText;
    private View vDetailCoinsLayout, vDetailDiamonLayout;
    private ImageView vCoinsHelp;
    private TextView vCoinsWithdraw1;
    private TextView vCoinsWithdraw2;
    private View vCoinsLine;
    private View vDiamonLine;
    private View vDiamonLayout;
    private ImageView vDiamondTopRightPlate;
    private ImageView vDiamondTopLeftPlate;
    private TextView vDiamonDesc;
    private TextView vDiamonTitle;
    private TextView vDiamonValue;
    private ImageView vDiamondLeftBottomPlate;
    private TextView vDiamonRecharge;
    private TextView vDiamonWithdrawText;
    private ImageView vDiamonHelp;
    private TextView vDiamonWithdraw1;
    private TextView vDiamonWithdraw2;
    private TextView vRule;

    public static Intent newIntent(Context context) {
        return new Intent(context, WalletActivity.class);
    }

    @Nullable
    @Override
    protected WalletPresenter initPresenter() {
        return new WalletPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wallet;
    }

    /**
     * Binds every view field used later; initData and the presenter callbacks dereference these
     * fields, so they rely on this having run first.
     */
    @Override
    protected void initContentView() {
        super.initContentView();
        // The right header button becomes a text-only bill link: its compound drawables are
        // cleared and it is made visible.
        headerCenter.setText(R.string.my_wallet);
        headerRight.setText(R.string.bill);
        headerRight.setCompoundDrawables(null, null, null, null);
        headerRight.setVisibility(View.VISIBLE);

        vCoinsLayout = findViewById(R.id.vCoinsLayout);
        vCoinsTopRightPlate = findViewById(R.id.vCoinsTopRightPlate);
        vCoinsTopLeftPlate = findViewById(R.id.vCoinsTopLeftPlate);
        vCoinsTitle = findViewById(R.id.vCoinsTitle);
        vCoinsDesc = findViewById(R.id.vCoinsDesc);
        vCoinsValue = findViewById(R.id.vCoinsValue);
        vCoinsLeftBottomPlate = findViewById(R.id.vCoinsLeftBottomPlate);
        vCoinsRecharge = findViewById(R.id.vCoinsRecharge);
        vCoinsActivityIcon = findViewById(R.id.vCoinsActivityIcon);
        vCoinsWithdrawText = findViewById(R.id.vCoinsWithdrawText);
        vDetailCoinsLayout = findViewById(R.id.vDetailCoinsLayout);
        vCoinsHelp = findViewById(R.id.vCoinsHelp);
        vCoinsWithdraw1 = findViewById(R.id.vCoinsWithdraw1);
        vCoinsWithdraw2 = findViewById(R.id.vCoinsWithdraw2);

        vCoinsLine = findViewById(R.id.vCoinsLine);
        vDiamonLine = findViewById(R.id.vDiamonLine);
        vDiamonLayout = findViewById(R.id.vDiamonLayout);
        vDiamondTopRightPlate = findViewById(R.id.vDiamondTopRightPlate);
        vDiamondTopLeftPlate = findViewById(R.id.vDiamondTopLeftPlate);
        vDiamonDesc = findViewById(R.id.vDiamonDesc);
        vDiamonTitle = findViewById(R.id.vDiamonTitle);
        vDiamonDesc = findViewById(R.id.vDiamonDesc);
        vDiamonValue = findViewById(R.id.vDiamonValue);
        vDiamondLeftBottomPlate = findViewById(R.id.vDiamondLeftBottomPlate);
        vDiamonRecharge = findViewById(R.id.vDiamonRecharge);
        vDiamonWithdrawText = findViewById(R.id.vDiamonWithdrawText);
        vDetailDiamonLayout = findViewById(R.id.vDetailDiamonLayout);
        vDiamonHelp = findViewById(R.id.vDiamonHelp);
        vDiamonWithdraw1 = findViewById(R.id.vDiamonWithdraw1);
        vDiamonWithdraw2 = findViewById(R.id.vDiamonWithdraw2);

        vRule = findViewById(R.id.vRule);
    }


    @Override
    protected void initViewListener() {
        super.initViewListener();

        // The coin button passes type 0 and the diamond button type 1 to whichever screen it
        // opens. With no current user the tap is ignored. A seller goes to withdrawal; anyone else
        // goes to the recharge center, which also receives a fixed source label.
        getClickObservable(vCoinsRecharge).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                if (currentUser == null) {
                    return;
                }
                if (currentUser.isSeller()) {
                    startActivityForResult(WithdrawActivity.newIntent(WalletActivity.this, 0), REQUEST_WITHDRAW_CODE);
                }else{
                    startActivityForResult(RechargeCenterActivity.newIntent(WalletActivity.this, 0, "我的页钱包酥糖币充值按钮"), REQUEST_RECHARGE_CODE);
                }
            }
        });

        getClickObservable(vDiamonRecharge).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                if (currentUser == null) {
                    return;
                }

                if (currentUser.isSeller()) {
                    startActivityForResult(WithdrawActivity.newIntent(WalletActivity.this, 1), REQUEST_WITHDRAW_CODE);
                }else{
                    startActivityForResult(RechargeCenterActivity.newIntent(WalletActivity.this, 1, "我的页钱包钻石充值按钮"), REQUEST_RECHARGE_CODE);
                }
            }
        });

        // Each help icon anchors the tip to itself; only the coin tip gets the highlight text
        // color.
        getClickObservable(vCoinsHelp).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                showWithdrawTip(vCoinsHelp, coinsDescription, true);
            }
        });

        getClickObservable(vDiamonHelp).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                showWithdrawTip(vDiamonHelp, diamonDescription, false);
            }
        });

        // Sellers get the withdrawal rule page; buyers, and the case of no current user, get the
        // recharge rule page.
        getClickObservable(vRule).subscribe(new BaseObserver(this) {
            @Override
            public void onNext(Object o) {
                onPrivacyClick(currentUser != null && currentUser.isSeller()
                        ? PayConfig.SUTANG_WITHDRAWAL_RULE
                        : PayConfig.SUTANG_RECHARGE_RULE);
            }
        });
    }

    /**
     * At most one tip is open at a time: each new tip dismisses the previous window, and onDestroy
     * dismisses the last one.
     */
    private PopupWindow withdrawTipWindow;

    private void showWithdrawTip(View anchor, String info, boolean isCoins) {
        View popupView = View.inflate(this, R.layout.layout_popup_window, null);
        TextView vTip = popupView.findViewById(R.id.vTip);
        vTip.setText(info);
        if (withdrawTipWindow != null) {
            withdrawTipWindow.dismiss();
        }
        withdrawTipWindow = new PopupWindow(popupView);
        withdrawTipWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        withdrawTipWindow.setOutsideTouchable(true);

        // Measuring with zero (unspecified) specs gives the content's natural size before it is
        // attached, and that width then sizes the window.
        popupView.measure(0, 0);


        int popWidth = popupView.getMeasuredWidth();

        withdrawTipWindow.setWidth(popWidth);

        if (isCoins) {
            vTip.setTextColor(getResources().getColor(R.color.sutang_color_2));
        }

        // The x offset places the popup's right edge 46dp past the anchor's right edge. For
        // example, with a 60px anchor, 46dp = 138px at 3x density and a 300px popup, the offset is
        // 60 + 138 - 300 = -102. The popup then starts 102px left of the anchor and ends at 198px.
        // The y offset drops it 2dp below the anchor.
        withdrawTipWindow.showAsDropDown(
                anchor,
                anchor.getWidth() + ScreenUtils.dp2Px(46) - popWidth,
                ScreenUtils.dp2Px(2)
        );
    }

    /**
     * Opens the url with a generic view intent. Any failure to start it, such as no app handling
     * the link, is logged instead of propagating.
     */
    private void onPrivacyClick(String url){
        Uri uri = Uri.parse(url);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }catch (Exception e){
            Logger.w(TAG + "::onPrivacyClick e = " + e.toString());
        }
    }


    @Override
    protected void clickHeaderRight(View v) {
        super.clickHeaderRight(v);
        startActivity(CoinsLogsActivity.newIntent(this));
    }

    /**
     * Read once in initData and null when the user manager has no current user. In that case the
     * action buttons ignore taps and the buyer layout is used.
     */
    private UserEntity currentUser;
    /**
     * Both tip texts start from the same default string and are replaced only by non-empty
     * descriptions from showSellerBalance.
     */
    private String coinsDescription;
    private String diamonDescription;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        coinsDescription = getString(R.string.next_month_withdraw);
        diamonDescription = getString(R.string.next_month_withdraw);
        // The seller flag decides the layout, the flag given to the presenter and the button
        // targets; a null user is treated as a buyer throughout.
        currentUser = PcUserManager.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.isSeller()) {
            showSellerUi();
        } else {
            showBuyerUi();
        }

        // Passes the seller flag first, then requests the balance whose answer fills the cards set
        // up above.
        if (presenter != null) {
            presenter.setSeller(currentUser != null && currentUser.isSeller());
            presenter.getUserBalance();
        }

    }

    /**
     * Seller layout: decorative plates loaded at fixed dp sizes, both buttons labelled for
     * withdrawal, income titles, and the unlocked/locked detail rows with their divider lines
     * shown.
     */
    private void showSellerUi() {
        vCoinsTopRightPlate.setVisibility(View.VISIBLE);
        vCoinsLeftBottomPlate.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().load(R.drawable.common_icon_seller_coins_right_top_plate)
                .resize(ScreenUtils.dp2Px(100), ScreenUtils.dp2Px(97))
                .into(vCoinsTopRightPlate);
        ImageLoader.getInstance().load(R.drawable.common_icon_seller_coins_bottom_left_plate)
                .resize(ScreenUtils.dp2Px(108), ScreenUtils.dp2Px(70))
                .into(vCoinsLeftBottomPlate);

        vDiamondTopRightPlate.setVisibility(View.VISIBLE);
        vDiamondLeftBottomPlate.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().load(R.drawable.common_icon_seller_diamond_right_top_plate)
                .resize(ScreenUtils.dp2Px(100), ScreenUtils.dp2Px(110))
                .into(vDiamondTopRightPlate);
        ImageLoader.getInstance().load(R.drawable.common_icon_seller_diamond_bottom_left_plate)
                .resize(ScreenUtils.dp2Px(108), ScreenUtils.dp2Px(70))
                .into(vDiamondLeftBottomPlate);

        vCoinsRecharge.setText(getString(R.string.withdraw));
        vDiamonRecharge.setText(getString(R.string.withdraw));
        vRule.setText(getString(R.string.understand_withdrawal_rule));
        vCoinsTitle.setText("视频通话收入");
        vDiamonTitle.setText("礼物收入");

        vCoinsLine.setVisibility(View.VISIBLE);
        vDiamonLine.setVisibility(View.VISIBLE);
        vDetailCoinsLayout.setVisibility(View.VISIBLE);
        vDetailDiamonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Buyer layout: one top-left image per card, recharge labels, the description lines and the
     * recharge rule text. The seller-only detail rows keep whatever visibility the layout gives
     * them.
     */
    private void showBuyerUi() {
        vCoinsTopLeftPlate.setVisibility(View.VISIBLE);
        vDiamondTopLeftPlate.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().load(R.drawable.common_icon_buyer_coins)
                .resize(ScreenUtils.dp2Px(96), ScreenUtils.dp2Px(113))
                .into(vCoinsTopLeftPlate);
        ImageLoader.getInstance().load(R.drawable.common_icon_buyer_diamond)
                .resize(ScreenUtils.dp2Px(96), ScreenUtils.dp2Px(113))
                .into(vDiamondTopLeftPlate);

        vCoinsRecharge.setText(getString(R.string.recharge));
        vDiamonRecharge.setText(getString(R.string.recharge));
        vCoinsTitle.setText("酥糖币");
        vDiamonTitle.setText("钻石");

        vCoinsDesc.setVisibility(View.VISIBLE);
        vDiamonDesc.setVisibility(View.VISIBLE);
        vRule.setText(getString(R.string.understand_recharge_rule));
    }

    private View vCoinsActivityIcon;

    @Override
    public void showUserBalance(long income, long recharge, PcTypes.EventIcon eventIcon) {
        // The first amount fills the coin card and the second the diamond card, both formatted by
        // CoinUtil.
        vCoinsValue.setText(CoinUtil.numberConvertToStr(income));
        vDiamonValue.setText(CoinUtil.numberConvertToStr(recharge));

        Logger.d(TAG + "::coinsActivityIcon = " + eventIcon);
        // The activity badge shows only when the icon string is non-empty. Its width is the icon's
        // width taken as dp and converted to pixels; for example, width 40 becomes dp2Px(40).
        if (eventIcon != null && !TextUtils.isEmpty(eventIcon.getIcon())) {
            vCoinsActivityIcon.setVisibility(View.VISIBLE);
            vCoinsActivityIcon.getLayoutParams().width = ScreenUtils.dp2Px(eventIcon.getWidth());
            ImageLoader.getInstance().load(eventIcon.getIcon()).into(vCoinsActivityIcon);
        } else {
            vCoinsActivityIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSellerBalance(PcWithdraw.GetWithdrawInfoResponse sellerBalance) {
        vCoinsValue.setText(CoinUtil.numberConvertToStr(sellerBalance.getCoins()));
        vDiamonValue.setText(CoinUtil.numberConvertToStr(sellerBalance.getDiamonds()));

        // An empty description keeps the previous tip text rather than blanking it.
        if (!TextUtils.isEmpty(sellerBalance.getDescription())) {
            coinsDescription = sellerBalance.getDescription();
        }

        if (!TextUtils.isEmpty(sellerBalance.getDiamondDescription())) {
            diamonDescription = sellerBalance.getDiamondDescription();
        }

        vCoinsWithdraw1.setText(CoinUtil.numberConvertToStr(sellerBalance.getUnlockedCoins()));
        vCoinsWithdraw2.setText(CoinUtil.numberConvertToStr(sellerBalance.getLockedCoins()));
        vDiamonWithdraw1.setText(CoinUtil.numberConvertToStr(sellerBalance.getUnlockedDiamonds()));
        vDiamonWithdraw2.setText(CoinUtil.numberConvertToStr(sellerBalance.getLockedDiamonds()));
        // A withdraw button is disabled when nothing is unlocked. For example, unlockedCoins 0
        // disables the coin button, while the diamond button depends only on unlockedDiamonds.
        if(sellerBalance.getUnlockedCoins() <= 0){
            vCoinsRecharge.setEnabled(false);
        }

        if(sellerBalance.getUnlockedDiamonds() <= 0){
            vDiamonRecharge.setEnabled(false);
        }
    }

    @Override
    public void checkBalanceFailed(int errorCode) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from withdraw or recharge refreshes the balance; any other
        // result leaves the shown amounts as they were.
        if ((requestCode == REQUEST_WITHDRAW_CODE || requestCode == REQUEST_RECHARGE_CODE) && resultCode == RESULT_OK && presenter != null) {
            presenter.getUserBalance();
        }
    }

    @Override
    protected WalletContract.IView createView() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the popup window from outliving the activity's
        // window.
        if (withdrawTipWindow != null) {
            withdrawTipWindow.dismiss();
            withdrawTipWindow = null;
        }
        super.onDestroy();
    }
}
