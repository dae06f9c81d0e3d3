/*
 * Bottom-sheet style, portrait-only, translucent screen where the user picks a coin package and a
 * pay type, then places one payment order. On start it restores the last saved pay type and reads
 * launch extras, then asks the presenter for package configs; the presenter calls back into
 * showPayConfigs, which builds the grid adapter. Picking a package (chooseRechargeAmount) or a pay
 * type both go through updateConfirmUi, which enables the confirm button only when both are set.
 * Confirm hands the order to the PaymentHelper singleton; the outcome returns through the
 * pay-result listener methods or onActivityResult, which passes the result extras to the caller
 * and closes the page.
 */
package com.zentano.pcpay.fastrecharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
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
import com.zentano.pcuikit.activity.BasePresenterWithoutUiActivity;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.Utils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastRechargeActivity //
        //
        extends //
        BasePresenterWithoutUiActivity<FastRechargePresenter, FastRechargeContract.IView> //
        //
        implements //
        FastRechargeContract.IView, //
        PaymentHelper.PayResultListener, //
        CoinsAdapter.ClickListener //
//
{
    private ViewGroup vRootLayout;
    private TextView vCancel;

    private RecyclerView vRecycler;

    private TextView vPayTypeText;
    private PayTypeItem vWxPay;
    private PayTypeItem vAliPay;

    private TextView vConfirm;

    /**
     * Indexed by the adapter's selected position when confirming, so it must be the same list the
     * adapter was built from.
     */
    private List<PcRecharge.RechargeCoinsCfg> configs;
    private CoinsAdapter adapter;

    private static final String TAG = "FastRechargeActivity";

    /**
     * Guards against placing two orders at once; set on confirm, cleared on failure, cancel or an
     * OK pay result.
     */
    private AtomicBoolean isRecharging = new AtomicBoolean(false);
    /**
     * Brank stands for "no pay type chosen"; while it holds, the confirm button stays disabled.
     */
    private IRechargeCenterInterface.PayType mSelectedPayType = IRechargeCenterInterface.PayType.Brank;
    /**
     * Money of the selected package; 0 until one is picked, which keeps the confirm button
     * disabled.
     */
    private long mMoney = 0;
    private boolean mRechargedSuccess = false;
    private int mFromType = 0;
    /**
     * Defaults to true when the launch bundle omits the flag.
     */
    private boolean mSuccessOpenResultPage = true;

    private int coinsType = 0;
    private int mActivityId;

    private String mPageName = null;
    private long mToUserId;

    /**
     * The coins type goes in as a plain extra beside the bundle; getExtras later returns both
     * together, so initData reads it either way.
     */
    public static Intent newIntent(@NonNull Context context, boolean successOpenResultPage, int coinsType) {
        Intent intent = new Intent(context, FastRechargeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, successOpenResultPage);
        intent.putExtras(bundle);
        intent.putExtra("coins_type", coinsType);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_recharge);
        setSwipeBackEnable(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Utils.convertActivityToTranslucent(this);
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.transparent), 0);

        initContentView();
        initViewListener();
        initData();
    }

    @Override
    protected FastRechargePresenter initPresenter() {
        return new FastRechargePresenter();
    }

    @Override
    protected FastRechargeContract.IView createView() {
        return this;
    }

    protected void initContentView() {
        vRootLayout = (ViewGroup) findViewById(R.id.vRootLayout);
        vCancel = (TextView) findViewById(R.id.vCancel);

        vRecycler = (RecyclerView) findViewById(R.id.vRecycler);
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        vRecycler.setLayoutManager(manager);

        vPayTypeText = (TextView) findViewById(R.id.vPayTypeText);
        vWxPay = (PayTypeItem) findViewById(R.id.vWxPay);
        vAliPay = (PayTypeItem) findViewById(R.id.vAliPay);

        vConfirm = (TextView) findViewById(R.id.vConfirm);
        vConfirm.setEnabled(false);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)vRootLayout.getLayoutParams();
        // Sets the top margin to 20% of the screen width, e.g. 1080 px wide gives 216 px; the
        // params object is changed in place.
        params.topMargin = (int) (ScreenUtils.getScreenSize().x * 0.2f);
    }

    protected void initViewListener() {
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                // Cancel reports rechargeResult 2 under RESULT_OK, so callers tell outcomes apart
                // by the extra rather than by the result code.
                intent.putExtra("rechargeResult", 2);
                setResult(Activity.RESULT_OK, intent);
                exitActivity();
            }
        });

        // Each pay-type listener unchecks the other item, keeping at most one pay type checked.
        vWxPay.setListener(new PayTypeItem.SelectStateListener() {
            @Override
            public void selected() {
                mSelectedPayType = IRechargeCenterInterface.PayType.WeiXin;
                vAliPay.setChecked(false);
                //当选择了具体的支付方式，更新充值按钮的状态
                updateConfirmUi(mMoney);
            }
        });

        vAliPay.setListener(new PayTypeItem.SelectStateListener() {
            @Override
            public void selected() {
                mSelectedPayType = IRechargeCenterInterface.PayType.ZhiFuBao;
                vWxPay.setChecked(false);
                //当选择了具体的支付方式，更新充值按钮的状态
                updateConfirmUi(mMoney);
            }
        });

        vConfirm.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                UserEntity user = PcUserManager.getInstance().getCurrentUser();
                // Clicks are ignored until configs have loaded (adapter is null before
                // showPayConfigs) and while no user is logged in.
                if (adapter != null && user != null) {
                    int index = adapter.getSelectedIndex();
                    int count = adapter.getItemCount();
                    if (index >= 0 && index < count) {
                        // Only the first click of a pending order passes; later clicks return
                        // until payFailed, payCancel or an OK result clears the flag.
                        if (isRecharging.compareAndSet(false, true)) { //如果原本是false，则设置为true
                            PcRecharge.RechargeCoinsCfg config = configs.get(index);
                            // Stores the pay type's ordinal so initData can preselect it on the
                            // next visit.
                            SharedPreferenceUtil.saveInt(RechargeCenterActivity.SP_KEY_PAY_TYPE, mSelectedPayType.ordinal());
                            PaymentHelper.getInstance().order(mFromType,
                                    mSuccessOpenResultPage,
                                    mSelectedPayType, config.getMoney(),
                                    config.getCoins(),
                                    KitUtil.getClientOrderId(user.userId),
                                    coinsType,
                                    mActivityId,
                                    (int) config.getAdd(),
                                    mPageName,
                                    mToUserId,
                                    FastRechargeActivity.this,
                                    FastRechargeActivity.this);
                        } else {
                            return; //处于充值状态中
                        }
                    }
                }
            }
        });
    }

    private void initData() {
        // A stored value that matches neither WeiXin nor ZhiFuBao leaves the pay type as Brank
        // with nothing checked.
        int payType = SharedPreferenceUtil.getInt(RechargeCenterActivity.SP_KEY_PAY_TYPE);
        if (payType == IRechargeCenterInterface.PayType.WeiXin.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.WeiXin;
            vWxPay.setChecked(true);
        } else if (payType == IRechargeCenterInterface.PayType.ZhiFuBao.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.ZhiFuBao;
            vAliPay.setChecked(true);
        }
        // Selected state reflects only whether a pay type is known; enabling also needs an amount
        // and is done in updateConfirmUi.
        if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank) {
            vConfirm.setSelected(true);
        } else {
            vConfirm.setSelected(false);
        }

        Intent intent = getIntent();
        coinsType = intent.getIntExtra("coins_type", 0);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mFromType = bundle.getInt(Const.ARG_FROM_TYPE, 0);
            mSuccessOpenResultPage = bundle.getBoolean(Const.ARG_SUCCESS_OPEN_RESULT_PAGE, true);
            // Falls back to "none" when the key is absent.
            mPageName = bundle.getString(Const.ARG_PAGE_NAME, "none");
            mToUserId = bundle.getLong(Const.ARG_TO_USER_ID);
            Logger.i(TAG + "::WWS mSuccessOpenResultPage = " + mSuccessOpenResultPage);
        }

        //界面的一些text字段更新
        updateConfirmUi(mMoney);

        //加载充值配置信息
        presenter.getPayConfigs(coinsType);
    }

    @Override
    public void showPayConfigs(long m, List<PcRecharge.RechargeCoinsCfg> data, PcTypes.EventIcon eventIcon) {
        // Each call replaces both the list and the adapter, so updateConfigure reloads reset any
        // earlier selection.
        this.configs = data;

        int width = ScreenUtils.getScreenSize().x;
        // Width per item is a third of the screen minus 48 dp, e.g. 1080 px at density 3: (1080 −
        // 144) / 3 = 312 px.
        int itemWidth = (width - ScreenUtils.dp2Px(48.0F)) / 3;
        adapter = new CoinsAdapter(this, configs, coinsType, itemWidth);
        adapter.setClickListener(this);
        vRecycler.setAdapter(adapter);
    }

    @Override
    public void getPayConfigsFailed(int code) {
        Logger.i(TAG + "::getPayConfigsFailed code = " + code);
    }

    @Override
    public void getCoinsFailed(int code) {
    }

    @Override
    public void showCoins(long coins) {
    }


    @Override
    public void payFailed(int code) {
        // Clearing the guard lets the user press confirm again after a failed payment.
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void payCancel() {
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void updateConfigure() {
        // Reloads package configs with the same coins type, e.g. after PaymentHelper reports a
        // configuration change.
        if(presenter != null){
            presenter.getPayConfigs(coinsType);
        }
    }

    @Override
    public void chooseRechargeAmount(long i, long m) {
        // Called by CoinsAdapter; m is the package money, and only m is kept.
        mMoney = m;
        //当选择了金额，更新充值按钮的状态
        updateConfirmUi(mMoney);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared PaymentHelper, since this activity was passed to it as listener.
        PaymentHelper.getInstance().clean();
    }

    private void updateConfirmUi(long money) {
        mMoney = money;
        // A non-positive amount disables the button and leaves its previous text as it was.
        if (money <= 0) {
            vConfirm.setEnabled(false);
        } else {
            vConfirm.setText(getString(R.string.choose_pay_money, CoinUtil.numberConvertToIntStr(money)));
            //money>0时，选择了支付方式才可点击充值按钮
            if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank)
                vConfirm.setEnabled(true);
            else
                vConfirm.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() { //当前页面不响应back按钮
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG + "::onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // Results with other codes leave isRecharging set, so confirm stays blocked.
        if (requestCode == Const.REQUEST_CODE_PAY_RESULT && resultCode == RESULT_OK) {
            isRecharging.compareAndSet(true, false);

            //延迟500毫秒后返回结果并关闭页面
            MainThreadRunner.run(new Runnable() {
                @Override
                public void run() {
                    // With no data the page neither sets a result nor finishes.
                    if (data == null) {
                        return;
                    }

                    Logger.i(TAG + "::onActivityResult setResult");

                    Intent intent = new Intent();
                    // Missing extras are forwarded as 0.
                    intent.putExtra("rechargeResult", data.getIntExtra("rechargeResult", 0));
                    intent.putExtra(Const.ARG_COINS, data.getLongExtra(Const.ARG_COINS, 0));
                    intent.putExtra(Const.ARG_MONEY, data.getLongExtra(Const.ARG_MONEY, 0));

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }, 500);

        }
    }


}
