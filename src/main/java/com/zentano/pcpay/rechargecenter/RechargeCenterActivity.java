/*
 * Runs the recharge screen for one currency type. On start it restores the last pay method and
 * asks the presenter for package configs and the user's balance, which come back through the IView
 * callbacks. showPayConfigs builds a CoinsAdapter whose selected row reports its amount to
 * updateConfirmUi, and that method enables confirm only once both an amount and a pay method are
 * set. Confirming places an order through PaymentHelper behind the isRecharging guard, which
 * blocks new orders until a pay callback, the pay result page or a 15 s timer clears it. What is
 * returned to the caller depends on mFromType.
 */
package com.zentano.pcpay.rechargecenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.R;
import com.zentano.pcpay.manager.PaymentHelper;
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

public class RechargeCenterActivity extends BasePresenterActivity<RechargeCenterPresenter,
        IRechargeCenterContract.IView>
        implements PaymentHelper.PayResultListener, IRechargeCenterContract.IView, CoinsAdapter.ClickListener {

    private static final String TAG = "RechargeCenterActivity";

    private static final String ARG_COINS_TYPE = "coins_type";

    /**
     * Width-to-height ratio for resizing the coin header image to the header height. For example,
     * a 400 px header gives a width of (int)(400 x 1.3769...) = 550 px.
     */
    private static final double HEAD_BG_RATIO = 1.376923076923077;

    /**
     * Same use for the diamond header: a 400 px header gives (int)(400 x 1.1384...) = 455 px.
     */
    private static final double HEAD_DIAMOND_BG_RATIO = 1.1384615384615384;

    public static final String SP_KEY_PAY_TYPE = "payType";

    /**
     * True while an order is in flight. Set by the confirm handler and cleared by payFailed,
     * payCancel, onActivityResult or the delayed reset.
     */
    private AtomicBoolean isRecharging = new AtomicBoolean(false);

    private ViewGroup vHeadLayout;
    private ImageView vBack;
    private TextView vCenter;
    private ImageView vHeadBg;
    private TextView vNormalChoose;
    private ImageView vActivityChoose;
    private TextView vCoinsCountText;
    private TextView vCoinsCount;
    private TextView vUnit;
    private RecyclerView vRecycler;
    private TextView vPayTypeText;
    private PayTypeItem vWxPay;
    private PayTypeItem vAliPay;
    private TextView vConfirm;
    private ImageView vBottomMask;

    //顶部高度
    private int mHeadHeight;
    //所有配置
    private List<PcRecharge.RechargeCoinsCfg> configs;
    private int coinsType;
    private CoinsAdapter adapter;

    //支付方式设置
    private IRechargeCenterInterface.PayType mSelectedPayType = IRechargeCenterInterface.PayType.Brank;
    /**
     * Last amount reported by the adapter, kept so that picking a pay method can re-check the
     * confirm state without a new selection.
     */
    private long mMoney = 0;

    private boolean isTest = false;
    private UserEntity mCurrentUser;
    //充值活动ID
    private long mActivityId;
    //充值来源
    private int mFromType = 0;
    private PcTypes.EventIcon mRechargePageIcon;
    private String mPageName = null;
    private long mToUserId;
    //充值结果已由支付页回传
    private boolean mRechargeResultSet = false;

    public static Intent newIntent(@NonNull Context context, int coinsType, String pageName) {
        Intent intent = new Intent(context, RechargeCenterActivity.class);
        intent.putExtra(ARG_COINS_TYPE, coinsType);
        intent.putExtra(Const.ARG_PAGE_NAME, pageName);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recharge_center;
    }

    @Override
    protected RechargeCenterPresenter initPresenter() {
        return new RechargeCenterPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);

        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vHeadLayout = findViewById(R.id.vHeadLayout);
        vBack = findViewById(R.id.vBack);
        vCenter = findViewById(R.id.vCenter);
        vHeadBg = findViewById(R.id.vHeadBg);
        vNormalChoose = findViewById(R.id.vNormalChoose);
        vActivityChoose = findViewById(R.id.vActivityChoose);
        vCoinsCountText = findViewById(R.id.vCoinsCountText);
        vCoinsCount = findViewById(R.id.vCoinsCount);
        vUnit = findViewById(R.id.vUnit);
        vRecycler = findViewById(R.id.vRecycler);
        vRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        vPayTypeText = findViewById(R.id.vPayTypeText);
        vWxPay = findViewById(R.id.vWxPay);
        vAliPay = findViewById(R.id.vAliPay);
        vConfirm = findViewById(R.id.vConfirm);
        vBottomMask = findViewById(R.id.vBottomMask);

        // The header is 120 dp plus the status bar height, and the back button is pushed down by
        // the status bar height. Both are needed because onCreate makes the status bar translucent
        // and content draws behind it.
        ViewGroup.MarginLayoutParams headLp = (ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams();
        final int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
        mHeadHeight = ScreenUtils.dp2Px(120.0F) + statusBarHeight;
        headLp.height = mHeadHeight;
        ViewGroup.MarginLayoutParams backLp = (ViewGroup.MarginLayoutParams) vBack.getLayoutParams();
        backLp.topMargin = statusBarHeight;
        // Stays disabled until updateConfirmUi sees a positive amount and a chosen pay method.
        vConfirm.setEnabled(false);

        //gradient bottom
        ImageLoader.getInstance().load(R.drawable.shape_dynamic_bottom_gradient).into(vBottomMask);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        vBack.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                setResultAndExit();
            }
        });

        // Choosing one pay method unchecks the other, then re-runs updateConfirmUi with the stored
        // amount, since enabling confirm depends on both values.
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

                if (isTest) {
                    saveTask();
                }

                // The adapter exists only after showPayConfigs, and the index check blocks an
                // order when there are no configs or the index is out of range.
                if (adapter == null) return;

                int selectedIndex = adapter.getSelectedIndex();
                if (selectedIndex < 0 || selectedIndex >= adapter.getItemCount()) {
                    return;
                }

                // compareAndSet succeeds only for the tap that flips false to true, so repeat taps
                // during an order return here.
                boolean rechargeing = isRecharging.compareAndSet(false, true);
                //如果充值中，则不支持继续下单
                if (!rechargeing) {
                    return;
                }
                //防止15s内不回调,兜底来防止无法下单
                MainThreadRunner.run(new Runnable() {

                    @Override
                    public void run() {
                        isRecharging.compareAndSet(true, false);
                    }
                }, 15000L);

                // configs is the same list handed to the adapter, so the adapter's index selects
                // the same package.
                PcRecharge.RechargeCoinsCfg cfg = configs.get(selectedIndex);
                // Stores the pay method as its ordinal, which initData reads back to preselect it
                // on the next visit.
                saveTask();

                PaymentHelper.getInstance().order(mFromType, true, mSelectedPayType, cfg.getMoney(), cfg.getCoins(),
                        KitUtil.getClientOrderId(mCurrentUser.userId), coinsType, mActivityId, cfg.getAdd(),
                        mPageName, mToUserId, RechargeCenterActivity.this, RechargeCenterActivity.this);
            }
        });
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        mCurrentUser = PcUserManager.getInstance().getCurrentUser();

        // Only the WeiXin or ZhiFuBao ordinal restores a choice; any other stored value leaves
        // Brank and confirm disabled.
        int lastPayType =
                SharedPreferenceUtil.getInt(SP_KEY_PAY_TYPE);
        if (lastPayType == IRechargeCenterInterface.PayType.WeiXin.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.WeiXin;
            vWxPay.setChecked(true);
        } else if (lastPayType == IRechargeCenterInterface.PayType.ZhiFuBao.ordinal()) {
            mSelectedPayType = IRechargeCenterInterface.PayType.ZhiFuBao;
            vAliPay.setChecked(true);
        }

        Intent intent = getIntent();
        // A missing extra defaults to 0, the coin type.
        coinsType = intent.getIntExtra(ARG_COINS_TYPE, 0);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mFromType = bundle.getInt(Const.ARG_FROM_TYPE, 0);
            mPageName = bundle.getString(Const.ARG_PAGE_NAME, "none");
            mToUserId = bundle.getLong(Const.ARG_TO_USER_ID);
        }

        // mHeadHeight was set in initContentView, so that must run before this step or the resize
        // gets a height of 0.
        if (isCoinsType()) {
            ImageLoader.getInstance()
                    .load(R.drawable.common_recharge_bg)
                    .resize((int) (mHeadHeight * HEAD_BG_RATIO), mHeadHeight)
                    .into(vHeadBg);
            vUnit.setText(R.string.coin);
        } else {
            ImageLoader.getInstance()
                    .load(R.drawable.common_recharge_diamond_bg)
                    .resize((int) (mHeadHeight * HEAD_DIAMOND_BG_RATIO), mHeadHeight)
                    .into(vHeadBg);
            vUnit.setText(R.string.diamon);
        }

        updateConfirmUi(mMoney);
        // The balance is requested only when a current user exists, while the configs are always
        // requested.
        presenter.getPayConfigs(coinsType);

        if (mCurrentUser != null) {
            presenter.getCoins(mCurrentUser.isSeller(), coinsType);
        }
    }


    /**
     * P->V 显示充值配置
     *
     * @param configs          充值配置
     * @param rechargePageIcon 充值活动ICON，可能为null
     */
    @Override
    public void showPayConfigs(long activityId, List<PcRecharge.RechargeCoinsCfg> configs,
                               PcTypes.EventIcon rechargePageIcon) {
        mActivityId = activityId;
        this.configs = configs;
        mRechargePageIcon = rechargePageIcon;

        // Three equal columns, matching the grid span of 3. For example, a 1080 px screen where 48
        // dp converts to 144 px gives (1080 - 144) / 3 = 312 px per item.
        int itemWidth = (ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(48.0F)) / 3;
        // A fresh adapter on every call, including the re-fetch from updateConfigure, so the
        // selection is re-read from preferences each time.
        adapter = new CoinsAdapter(this, this.configs, coinsType, itemWidth);
        adapter.setClickListener(this);
        vRecycler.setAdapter(adapter);
        updateChooseUi();
    }

    private void updateChooseUi() {
        Logger.i(TAG + "::updateChooseUi mRechargePageIcon = " + mRechargePageIcon);
        // The plain label shows unless an activity icon with a non-empty URL arrived; that icon
        // then replaces it at its own width.
        if (mRechargePageIcon == null || TextUtils.isEmpty(mRechargePageIcon.getIcon())) {
            vNormalChoose.setVisibility(View.VISIBLE);
            vActivityChoose.setVisibility(View.GONE);
        } else {
            vNormalChoose.setVisibility(View.GONE);
            vActivityChoose.setVisibility(View.VISIBLE);
            vActivityChoose.getLayoutParams().width = ScreenUtils.dp2Px(mRechargePageIcon.getWidth());
            ImageLoader.getInstance().load(mRechargePageIcon.getIcon()).into(vActivityChoose);
        }
    }

    /**
     * P->V 获取支付金额配置失败
     *
     * @param errorCode
     */
    @Override
    public void getPayConfigsFailed(int errorCode) {
        Logger.i(TAG + "::getPayConfigsFailed code = " + errorCode);
    }

    /**
     * P->V 获取可用currency
     *
     * @param coins 获取的货币额度
     */
    @Override
    public void showCoins(long coins) {
        Logger.i(TAG + "::showCoins " + coins);
        vCoinsCount.setText(CoinUtil.numberConvertToStr(coins));
    }

    /**
     * P->V 获取数目失败
     *
     * @param errorCode
     */
    @Override
    public void getCoinsFailed(int errorCode) {
        Logger.i(TAG + "::getCoinsFailed code = " + errorCode);
    }

    @Override
    public void payFailed(int errorCode) {
        // Clears the in-flight guard so a new order can be placed after a failure.
        isRecharging.compareAndSet(true, false);
    }

    @Override
    public void payCancel() {
        isRecharging.compareAndSet(true, false);
    }

    /**
     * 更新充值列表
     */
    @Override
    public void updateConfigure() {
        // Re-requests the configs; the response rebuilds the adapter through showPayConfigs.
        if (presenter != null) {
            presenter.getPayConfigs(coinsType);
        }
    }

    @Override
    public void chooseRechargeAmount(long coins, long money) {
        updateConfirmUi(money);
    }

    private boolean isCoinsType() {
        return coinsType == 0;
    }

    /**
     * A zero or negative amount disables confirm and leaves the old label. For example, 0 on first
     * load keeps it disabled, while 30 sets the priced label and enables it only if a pay method
     * is chosen.
     */
    private void updateConfirmUi(long money) {
        mMoney = money;

        if (mMoney <= 0) {
            vConfirm.setEnabled(false);
            return;
        }

        vConfirm.setText(getString(R.string.choose_pay_money, CoinUtil.numberConvertToIntStr(money)));
        if (mSelectedPayType != IRechargeCenterInterface.PayType.Brank) {
            vConfirm.setEnabled(true);
        } else {
            vConfirm.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PaymentHelper.getInstance().clean();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResultAndExit();
    }

    private void setResultAndExit() {
        if (mFromType == Const.TYPE_FROM_VIDEO) {
            Intent intent = new Intent();
            intent.putExtra("rechargeResult", 2);
            setResult(RESULT_OK, intent);
        }
        exitActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG + "::requestCode = " + requestCode + " resultCode = " + resultCode);
        // OK and CANCELED from the pay result page both clear the guard and leave the screen;
        // other result codes are ignored, so the guard then waits for the timer.
        if (requestCode == Const.REQUEST_CODE_PAY_RESULT
                && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            isRecharging.compareAndSet(true, false);
            if (mFromType == Const.TYPE_FROM_NORMAL) {
                setResult(RESULT_OK);
                exitActivity();
            } else {
                // True only for OK; finish reads it to decide whether to replace the forwarded
                // result.
                mRechargeResultSet = resultCode == RESULT_OK;
                setResult(RESULT_OK, data);
                exitActivity();
            }
        }
    }

    @Override
    public void finish() {
        // For type 1, finish ends with rechargeResult 2 and RESULT_CANCELED as the final result
        // set here, unless the payment page returned an OK result.
        if (mFromType == Const.TYPE_FROM_VIDEO && !mRechargeResultSet) {
            Intent intent = new Intent();
            intent.putExtra("rechargeResult", 2);
            setResult(RESULT_CANCELED, intent);
        }
        super.finish();
    }

    /**
     * Shared by the confirm handler; the ordinal written here is what initData compares against.
     */
    private void saveTask() {
        SharedPreferenceUtil.saveInt(SP_KEY_PAY_TYPE,
                mSelectedPayType.ordinal());
    }

    @Override
    protected IRechargeCenterContract.IView createView() {
        return this;
    }
}
