/*
 * Slides up as a quick-recharge dialog. initData reads the coin type and result-page flag from the
 * intent and restores the last pay method. It then asks FastRechargePresenter for the recharge
 * configs and, for non-zero coin types, the balance. Configs arrive in showPayConfigs and fill a
 * three-column grid. Picking an amount (chooseRechargeAmount) and a pay method both go through
 * updateConfirmUi, which enables confirm only when both are set. Confirm places one order through
 * PaymentHelper, guarded by isRecharging. That flag is cleared by payFailed, payCancel or an OK
 * pay result.
 */
package com.zentano.pcpay.fastrecharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.R;
import com.zentano.pcpay.manager.PaymentHelper;
import com.zentano.pcpay.rechargecenter.CoinsAdapter;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.pcpay.view.PayTypeItem;
import com.zentano.pcproto.PcRecharge;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own MVP view, as the PaymentHelper result listener, as the amount-click listener for
 * CoinsAdapter, and as a global notification listener.
 */
public class FastRechargeDialogActivity extends BasePresenterActivity<FastRechargePresenter, FastRechargeContract.IView>
        implements PcNotification.PcNotificationListener, FastRechargeContract.IView, PaymentHelper.PayResultListener, CoinsAdapter.ClickListener{
    private RecyclerView vRecycler;
    private TextView vConfirm;
    private TextView vBalance;
    private TextView vBalanceText;
    private ImageView vActivityIcon;
    private PayTypeItem vWxPay;
    private PayTypeItem vAliPay;
    private TextView vPayTypeText;
    private View vContainerLayout;

    private CoinsAdapter adapter;
    /**
     * Set in showPayConfigs and shared with the adapter; the confirm click indexes it with the
     * adapter's selected position.
     */
    private List<PcRecharge.RechargeCoinsCfg> configs;
    /**
     * True while an order is in flight, so repeated confirm taps cannot place a second order.
     */
    private AtomicBoolean isRecharging = new AtomicBoolean(false);

    /**
     * Brank is treated as "no pay method chosen": with it, updateConfirmUi keeps confirm disabled.
     */
    private IRechargeCenterInterface.PayType mSelectedPayType = IRechargeCenterInterface.PayType.Brank;
    private long mMoney = 0;
    /**
     * 0 means coins, with the balance passed in the intent; any other value means diamonds, with
     * the balance fetched by the presenter.
     */
    private int mCoinsType;
    private int mFromType = 0;
    private boolean mSuccessOpenResultPage = true;
    private String mPageName = null;
    private PcTypes.EventIcon mRechargeActivityIcon = null;
    private long mActivityId;
    private long mToUserId;

    /**
     * Both values end up in the same extras bundle that initData reads. From type, page name and
     * target user are not set here, so initData falls back to 0, "none" and 0.
     */
    public static void startActivity(@NonNull Activity activity, boolean successOpenResultPage, int coinsType) {
        Intent intent = new Intent(activity, FastRechargeDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, successOpenResultPage);
        intent.putExtras(bundle);
        intent.putExtra("coins_type", coinsType);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.sliding_in_up, R.anim.stay);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fast_recharge_dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base activity is
        // created.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        setSwipeBackEnable(false);
    }

    /**
     * Uses the same slide-out animation as back, so every path that calls finish closes the dialog
     * the same way.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.sliding_out_bottom);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vContainerLayout = findViewById(R.id.vContainerLayout);
        vBalanceText = findViewById(R.id.vBalanceText);
        vBalance = findViewById(R.id.vBalance);
        vActivityIcon = findViewById(R.id.vActivityIcon);
        vRecycler = findViewById(R.id.vRecycler);
        //列表高度最多300dp
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3) {
            @Override
            public void setMeasuredDimension(Rect childrenBounds, int wSpec, int hSpec) {
                hSpec = View.MeasureSpec.makeMeasureSpec(ScreenUtils.dp2Px(300), View.MeasureSpec.AT_MOST);
                super.setMeasuredDimension(childrenBounds, wSpec, hSpec);
            }
        };
        vRecycler.setLayoutManager(gridLayoutManager);
        vPayTypeText = findViewById(R.id.vPayTypeText);
        vWxPay = findViewById(R.id.vWxPay);
        vAliPay = findViewById(R.id.vAliPay);
        vConfirm = findViewById(R.id.vConfirm);
        // Stays disabled until updateConfirmUi sees both a positive amount and a pay method.
        vConfirm.setEnabled(false);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Each item reports only its own selection, so each listener unchecks the other item by
        // hand and then re-checks the confirm state with the current amount.
        vWxPay.setListener(new PayTypeItem.SelectStateListener() {
            @Override
            public void selected() {
                mSelectedPayType = IRechargeCenterInterface.PayType.WeiXin;
                vAliPay.setChecked(false);
                updateConfirmUi(mMoney);
            }
        });
        vAliPay.setListener(new PayTypeItem.SelectStateListener() {
            @Override
            public void selected() {
                mSelectedPayType = IRechargeCenterInterface.PayType.ZhiFuBao;
                vWxPay.setChecked(false);
                updateConfirmUi(mMoney);
            }
        });
        vConfirm.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // An out-of-range or missing selection returns before the flag is touched, so no
                // order is blocked afterwards.
                if (adapter != null && user != null) {
                    int position = adapter.getSelectedIndex();
                    if (position >= 0 && position < adapter.getItemCount()) {
                        // Only the tap that flips false to true proceeds; later taps return until
                        // a result callback resets the flag.
                        if (!isRecharging.compareAndSet(false, true)) {
                            return;
                        }
                        PcRecharge.RechargeCoinsCfg cfg = configs.get(position);
                        // Saved before ordering so initData can pre-select the same method next
                        // time.
                        SharedPreferenceUtil.saveInt(RechargeCenterActivity.SP_KEY_PAY_TYPE, mSelectedPayType.ordinal());
                        PaymentHelper manager = PaymentHelper.getInstance();
                        // The activity fills the last two arguments; it implements
                        // PaymentHelper.PayResultListener.
                        manager.order(mFromType, mSuccessOpenResultPage, mSelectedPayType, cfg.getMoney(), cfg.getCoins(), KitUtil.getClientOrderId(user.userId), mCoinsType, mActivityId, cfg.getAdd(), mPageName, mToUserId, FastRechargeDialogActivity.this, FastRechargeDialogActivity.this);
                    }
                }
            }
        });
        // A tap on the outer container dismisses the dialog.
        vContainerLayout.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });
        registerListener(true);
    }

    private void registerListener(boolean register) {
        if (register) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    /**
     * A non-positive amount disables confirm and leaves its old text. Example: 600 with Brank sets
     * the label but keeps confirm disabled; 600 with WeiXin also enables it.
     */
    private void updateConfirmUi(long money) {
        mMoney = money;
        if (money <= 0) {
            vConfirm.setEnabled(false);
        } else {
            vConfirm.setText(getString(R.string.choose_pay_money, CoinUtil.numberConvertToIntStr(mMoney)));
            if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank) {
                vConfirm.setEnabled(true);
            } else {
                vConfirm.setEnabled(false);
            }
        }
    }

    @Override
    public void showPayConfigs(long activity_id, List<PcRecharge.RechargeCoinsCfg> configs,
                               PcTypes.EventIcon rechargeActivityIcon) {
        mActivityId = activity_id;
        mRechargeActivityIcon = rechargeActivityIcon;
        this.configs = configs;
        // The usable width is the screen minus 48dp, split into three items. On a 1080px-wide
        // screen at density 3, 48dp is 144px, so each item gets 936 / 3 = 312px.
        int screenWidth = ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(48);
        int itemWidth = screenWidth / 3;
        // A fresh adapter is built on every config delivery, including refetches from
        // updateConfigure.
        adapter = new CoinsAdapter(this, this.configs, mCoinsType, itemWidth);
        adapter.setClickListener(this);
        vRecycler.setAdapter(adapter);
        if (mRechargeActivityIcon != null && !TextUtils.isEmpty(mRechargeActivityIcon.getIcon())) {
            vActivityIcon.setVisibility(View.VISIBLE);
            // The icon width arrives in dp and is converted to pixels before the image loads.
            vActivityIcon.getLayoutParams().width = ScreenUtils.dp2Px(mRechargeActivityIcon.getWidth());
            ImageLoader.getInstance().load(mRechargeActivityIcon.getIcon()).into(vActivityIcon);
        } else {
            vActivityIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected FastRechargePresenter initPresenter() {
        return new FastRechargePresenter();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Only the stored WeiXin or ZhiFuBao ordinal restores a method; any other value keeps
        // Brank.
        int payType = SharedPreferenceUtil.getInt(RechargeCenterActivity.SP_KEY_PAY_TYPE);
        if (payType == IRechargeCenterInterface.PayType.WeiXin.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.WeiXin;
            vWxPay.setChecked(true);
        } else if (payType == IRechargeCenterInterface.PayType.ZhiFuBao.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.ZhiFuBao;
            vAliPay.setChecked(true);
        }

        // This sets the selected state, which is separate from the enabled state that
        // updateConfirmUi controls.
        if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank) {
            vConfirm.setSelected(true);
        } else {
            vConfirm.setSelected(false);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCoinsType = bundle.getInt("coins_type", 0);
            mFromType = bundle.getInt(Const.ARG_FROM_TYPE, 0);
            mSuccessOpenResultPage = bundle.getBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, true);

            // For coins, the caller supplies the balance up front; for other types it comes later
            // through presenter.getCoins and showCoins.
            if (mCoinsType == 0) {
                long remainingCoins = bundle.getLong(Const.ARG_REMAINING_COINS, 0);
                showCoins(remainingCoins);
            }
            mPageName = bundle.getString(Const.ARG_PAGE_NAME, "none");
            mToUserId = bundle.getLong(Const.ARG_TO_USER_ID);
            Logger.i(TAG + "::mSuccessOpenResultPage = "  + mSuccessOpenResultPage + " mCoinsType = " + mCoinsType);
        }
        // mMoney is still 0 here, so this disables confirm until an amount is picked.
        updateConfirmUi(mMoney);
        // Uses the coin type read from the intent, so it must run after the bundle is parsed.
        presenter.getPayConfigs(mCoinsType);
        if (mCoinsType != 0) {
            presenter.getCoins(mCoinsType);
        }
    }

    @Override
    protected FastRechargeContract.IView createView() {
        return this;
    }

    @Override
    public void getPayConfigsFailed(int errCode) {
        Logger.i(TAG + "::getPayConfigsFailed code = " + errCode);
    }

    @Override
    public void showCoins(long coins) {
        // Coins use the coin icon and numberConvertToStr; every other type uses the diamond icon
        // and the integer form.
        if (mCoinsType == 0) {
            vBalance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_coin, 0, 0, 0);
            vBalance.setText(getString(R.string.withdraw_coins_count, CoinUtil.numberConvertToStr(coins)));
        } else {
            vBalance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_diamon, 0, 0, 0);
            vBalance.setText(getString(R.string.withdraw_diamon_count, CoinUtil.numberConvertToIntStr(coins)));
        }
    }

    @Override
    public void getCoinsFailed(int errCode) {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG + "::onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // Only an OK result for the pay-result request is handled; any other result leaves
        // isRecharging unchanged.
        if (requestCode == Const.REQUEST_CODE_PAY_RESULT) {
            if (resultCode == RESULT_OK) {
                isRecharging.compareAndSet(true, false);
                // After a 500ms delay on the main thread, the payment result data is passed back
                // as this activity's result and the dialog closes. Null data leaves the dialog
                // open.
                MainThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        if (data == null) {
                            return;
                        }
                        Logger.i(TAG + "::onActivityResult setResult");
                        setResult(RESULT_OK, data);
                        exitActivity();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void payFailed(int errCode) {
        // Both failure and cancel reset the flag, so the user can retry.
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void payCancel() {
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void updateConfigure() {
        // Refetches configs for the same coin type; the result comes back through showPayConfigs
        // and replaces the adapter.
        if (presenter != null) {
            presenter.getPayConfigs(mCoinsType);
        }
    }

    @Override
    public void chooseRechargeAmount(long activityId, long amount) {
        // activityId is not used; the amount alone drives the confirm state.
        mMoney = amount;
        updateConfirmUi(mMoney);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in initViewListener.
        // PaymentHelper's singleton is then cleaned.
        registerListener(false);
        super.onDestroy();
        PaymentHelper.getInstance().clean();
    }

    @Override
    public void onNotification(PcNotification notification) {
        // Only this notification type closes the dialog; all others are ignored.
        if (notification.type == PcNotification.PcNotifyType.closeVirtualCallPage) {
            exitActivity();
        }
    }
}
