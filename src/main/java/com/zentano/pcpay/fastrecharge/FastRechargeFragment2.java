/*
 * Shows a recharge screen that loads recharge packages from the presenter into a three-column
 * grid, lets the user pick a package and a WeiXin or ZhiFuBao pay type, then places an order
 * through PaymentHelper. loadData restores the last saved pay type and reads the fragment
 * arguments, then asks the presenter for configs, and for the balance when the type is diamonds.
 * The presenter answers through showPayConfigs and showCoins, and package taps come back through
 * chooseRechargeAmount, which re-evaluates the confirm button. An atomic flag blocks repeat orders
 * until a failure, a cancel or an OK pay result clears it. A registered notification listener
 * closes the host activity on a close notification.
 */
package com.zentano.pcpay.fastrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 充值2
 */
public class FastRechargeFragment2 extends BasePresenterFragment<FastRechargePresenter, FastRechargeContract.IView>
        implements PcNotification.PcNotificationListener, FastRechargeContract.IView, PaymentHelper.PayResultListener, CoinsAdapter.ClickListener {

    private static final String TAG = "FastRechargeFragment2";

    /**
     * Set to true only by a confirm click that goes on to order, and reset by payFailed, payCancel
     * or an OK pay result in onActivityResult; while it is true, confirm clicks return without
     * ordering.
     */
    private AtomicBoolean isRecharging = new AtomicBoolean(false);
    /**
     * Brank means no pay type is chosen, and updateConfirmUi keeps confirm disabled while it stays
     * Brank; loadData may replace it from the saved ordinal.
     */
    private IRechargeCenterInterface.PayType mSelectedPayType = IRechargeCenterInterface.PayType.Brank;
    /**
     * Money of the chosen package, set by chooseRechargeAmount; it stays 0 until a package is
     * tapped, which keeps confirm disabled.
     */
    private long mMoney = 0;
    private long mActivityId;
    private int mFromType = 0;
    /**
     * Read from the arguments with a default of true and passed unchanged to PaymentHelper.order.
     */
    private boolean mSuccessOpenResultPage = true;
    private PcTypes.EventIcon mRechargeActivityIcon = null;
    private String mPageName = null;
    private int mCoinsType;//0金币类型， 1钻石类型
    private long mToUserId;
    /**
     * The same list is handed to the adapter, so the adapter's selected index indexes this list
     * directly when ordering.
     */
    private List<PcRecharge.RechargeCoinsCfg> configs;
    private CoinsAdapter adapter;

    private TextView vBalanceText;
    private TextView vBalance;
    private ImageView vActivityIcon;
    private RecyclerView vRecycler;
    private TextView vPayTypeText;
    private PayTypeItem vWxPay;
    private PayTypeItem vAliPay;
    private TextView vConfirm;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_fast_recharge_2;
    }


    @Override
    protected void initContentView(View view) {
        super.initContentView(view);
        vBalanceText = view.findViewById(R.id.vBalanceText);
        vBalance = view.findViewById(R.id.vBalance);
        vActivityIcon = view.findViewById(R.id.vActivityIcon);
        vRecycler = view.findViewById(R.id.vRecycler);
        // Three columns; showPayConfigs divides the usable screen width by the same 3 to size each
        // item.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 3);
        vRecycler.setLayoutManager(gridLayoutManager);
        vPayTypeText = view.findViewById(R.id.vPayTypeText);
        vWxPay = view.findViewById(R.id.vWxPay);
        vAliPay = view.findViewById(R.id.vAliPay);
        vConfirm = view.findViewById(R.id.vConfirm);
        // Stays disabled until updateConfirmUi sees both a positive amount and a pay type other
        // than Brank.
        vConfirm.setEnabled(false);
    }

    @Override
    protected void initViewListener(View view) {
        super.initViewListener(view);

        // The two pay items act as a radio pair: selecting one unchecks the other and re-runs the
        // button check with the current amount.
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
            public void onSingleClick(View view) {
                final UserEntity mySelfUser = PcUserManager.getInstance().getCurrentUser();
                // adapter is null until showPayConfigs has run, and the current user is needed
                // because the client order id is built from its userId.
                if (adapter == null || mySelfUser == null) {
                    return;
                }
                int selectedIndex = adapter.getSelectedIndex();
                // A negative index means no package is selected yet.
                if (selectedIndex < 0 || selectedIndex >= adapter.getItemCount()) {
                    return;
                }
                //先确保未在充值状态
                if (!isRecharging.compareAndSet(false, true)) {
                    // An order is already in progress; compareAndSet makes the check and the set
                    // one step, so a quick second tap cannot start a second order.
                    return;
                }
                PcRecharge.RechargeCoinsCfg cfg = configs.get(selectedIndex);
                //记录选择的支付方式
                SharedPreferenceUtil.saveInt(RechargeCenterActivity.SP_KEY_PAY_TYPE, mSelectedPayType.ordinal());
                // The pay type ordinal saved just above is what loadData compares against on the
                // next open; the result comes back through this fragment's payFailed and
                // payCancel.
                PaymentHelper.getInstance().order(mFromType, mSuccessOpenResultPage, mSelectedPayType,
                        cfg.getMoney(), cfg.getCoins(),
                        KitUtil.getClientOrderId(mySelfUser.userId), mCoinsType, mActivityId, cfg.getAdd(),
                        mPageName, mToUserId, mActivity, FastRechargeFragment2.this);
            }
        });
        // Registered here and removed in onDetach, so close notifications are handled only while
        // the fragment is attached.
        registerListener(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        registerListener(false);
    }

    private void registerListener(boolean isReg) {
        if(isReg) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }


    /**
     * Stores the amount and re-decides the button: zero or less disables it; otherwise the amount
     * goes into the text and the button is enabled only with a chosen pay type, so 600 with Brank
     * shows the text but stays disabled.
     */
    private void updateConfirmUi(long money) {
        mMoney = money;
        if (money <= 0) {
            //未选择支付金额，不可充值
            vConfirm.setEnabled(false);
        } else {
            vConfirm.setText(getString(R.string.choose_pay_money, CoinUtil.numberConvertToIntStr(money)));
            if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank) {
                //已选金额和支付方式才可以充值
                vConfirm.setEnabled(true);
            } else {
                vConfirm.setEnabled(false);
            }
        }
    }

    @Override
    public void showPayConfigs(long activityId, List<PcRecharge.RechargeCoinsCfg> configs, PcTypes.EventIcon rechargeActivityIcon) {
        mActivityId = activityId;
        mRechargeActivityIcon = rechargeActivityIcon;
        this.configs = configs;
        // Item width is the screen width minus 48dp, split three ways; on a 1080px screen where
        // 48dp is 144px, each item gets (1080 - 144) / 3 = 312px.
        int w = (ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(48.0F)) / 3;
        // A new adapter is built on each call, including reloads triggered by updateConfigure.
        adapter = new CoinsAdapter(mActivity, this.configs, mCoinsType, w);
        adapter.setClickListener(this);
        vRecycler.setAdapter(adapter);

        // The icon is shown only when the response carries a non-empty icon URL; its width comes
        // from the response in dp.
        if (mRechargeActivityIcon != null && !TextUtils.isEmpty(mRechargeActivityIcon.getIcon())) {
            vActivityIcon.setVisibility(View.VISIBLE);
            vActivityIcon.getLayoutParams().width = ScreenUtils.dp2Px(rechargeActivityIcon.getWidth());
            ImageLoader.getInstance().load(mRechargeActivityIcon.getIcon()).into(vActivityIcon);
        } else {
            vActivityIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void getPayConfigsFailed(int code) {
        // Only logged; the grid and the button keep their current state.
        Logger.i(TAG + "::getPayConfigsFailed code = " + code);
    }

    @Override
    public void showCoins(long balance) {
        if (mCoinsType == 0) {//金币为0，钻石为1
            // Coins use numberConvertToStr with the coin drawable, while diamonds use the integer
            // formatter with the diamond drawable.
            vBalance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_coin, 0, 0, 0);
            vBalance.setText(getString(R.string.withdraw_coins_count, CoinUtil.numberConvertToStr(balance)));
        } else {
            vBalance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_diamon, 0, 0, 0);
            vBalance.setText(getString(R.string.withdraw_diamon_count, CoinUtil.numberConvertToIntStr(balance)));
        }

    }

    /**
     * Left empty, so a failed balance request keeps whatever balance text is already shown.
     */
    @Override
    public void getCoinsFailed(int code) {

    }

    @Override
    protected FastRechargePresenter initPresenter() {
        return new FastRechargePresenter();
    }

    @Override
    protected FastRechargeContract.IView createView() {
        return this;
    }

    @Override
    protected void loadData() {

        //读取已经记录好的支付方式
        int payType = SharedPreferenceUtil.getInt(RechargeCenterActivity.SP_KEY_PAY_TYPE);
        // Only the WeiXin and ZhiFuBao ordinals restore a choice; any other stored value leaves
        // the pay type as Brank.
        if (payType == IRechargeCenterInterface.PayType.WeiXin.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.WeiXin;
            vWxPay.setChecked(true);
        } else if (payType == IRechargeCenterInterface.PayType.ZhiFuBao.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.ZhiFuBao;
            vAliPay.setChecked(true);
        }

        if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank) {
            //有选中的支付方式的话，可以进行充值
            vConfirm.setSelected(true);
        } else {
            vConfirm.setSelected(false);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys fall back to coin type 0, from type 0, opening the result page, and the
            // page name "none".
            mCoinsType = bundle.getInt("coins_type", 0);
            mFromType = bundle.getInt(Const.ARG_FROM_TYPE, 0);
            mSuccessOpenResultPage = bundle.getBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, true);
            if (mCoinsType == 0) {
                //金币充值直接使用传入的余额
                long remainCoins = bundle.getLong(Const.ARG_REMAINING_COINS, 0);
                // The coin balance comes straight from the arguments, which is why getCoins is
                // skipped for type 0 below.
                showCoins(remainCoins);
            }
            mPageName = bundle.getString(Const.ARG_PAGE_NAME, "none");
            // Defaults to 0 when the key is absent.
            mToUserId = bundle.getLong(Const.ARG_TO_USER_ID);

            Logger.i(TAG + "::mSuccessOpenResultPage = " + mSuccessOpenResultPage + " mCoinsType = " + mCoinsType);
        }

        //更新金额
        updateConfirmUi(mMoney);

        // The configs arrive later through showPayConfigs, which builds the grid.
        presenter.getPayConfigs(mCoinsType);
        if (mCoinsType != 0) {//金币余额已由参数传入，只有钻石需要请求
            presenter.getCoins(mCoinsType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG + "::onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        // Only an OK pay result is handled: it clears the order flag, and after 500 ms forwards
        // the result intent to the host activity and finishes it; any other result leaves the flag
        // set.
        if (requestCode == Const.REQUEST_CODE_PAY_RESULT && resultCode == Activity.RESULT_OK) {
            isRecharging.compareAndSet(true, false);
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the delayed task, since the host may be gone after the 500 ms
                    // delay.
                    if (data == null || mActivity == null) {
                        return;
                    }
                    Logger.i(TAG + "::onActivityResult setResult");
                    mActivity.setResult(Activity.RESULT_OK, data);
                    mActivity.finish();
                }
            }, 500);
        }
    }

    @Override
    public void payFailed(int resultCode) {
        // Clearing the flag lets the user tap confirm again after a failed or cancelled payment.
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void payCancel() {
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void updateConfigure() {
        //支付配置更新，相应的更新界面
        if (presenter != null) {
            presenter.getPayConfigs(mCoinsType);
        }
    }

    @Override
    public void chooseRechargeAmount(long coins, long money) {
        mMoney = money;
        updateConfirmUi(money);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // PaymentHelper is a shared instance, cleaned when this fragment is destroyed.
        PaymentHelper.getInstance().clean();
    }

    @Override
    public void onNotification(PcNotification notification) {
        if (notification.type == PcNotification.PcNotifyType.closeVirtualCallPage) {
            // Skips the finish call when the host is null or already finishing.
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.finish();
            }
        }
    }
}
