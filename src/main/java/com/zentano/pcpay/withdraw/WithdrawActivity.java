/*
 * Runs a withdrawal screen in one of two modes, chosen by the withdraw type extra: a normal mode
 * that turns unlocked coins or diamonds into cash minus a fee, and a distribution mode that pays
 * out a cash balance with no fee. initData asks the presenter for limits, and the showWithdrawInfo
 * or showDistributionWithdrawInfo callback fills the shared fields minWithdraw, maxWithDraw and
 * actualMaxWithdrawAmount. On each edit the amount input's text watcher parses the text into
 * mMoney, checks it against those limits and calls updateWithdrawUi, which enables the withdraw
 * button. A click submits through the presenter. withdrawSuccess opens a result screen whose OK
 * result closes this one, and withdrawFailure shows a message dialog.
 */
package com.zentano.pcpay.withdraw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.PayResultActivity;
import com.zentano.pcpay.R;
import com.zentano.pcproto.PcWithdraw;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.SoftKeyBoard;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.view.CalViewHeight;
import com.zentano.pcuikit.widget.dialog.CommonDialog;
import com.zentano.pcuikit.widget.dialog.WithdrawLoadingDialog;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.rxentity.BaseObserver;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own presenter view: createView returns this, so the presenter's results arrive
 * through the IView callbacks implemented below.
 */
public class WithdrawActivity extends BasePresenterActivity<WithdrawPresenter, WithDrawContract.IView> implements WithDrawContract.IView {
    private static final String TAG = WithdrawActivity.class.getSimpleName();
    private static final String ARG_COINS_TYPE = "coins_type";
    private static final String ARG_WITHDRAW_TYPE = "withdraw_type";
    private ScrollView vScrollLayout;
    private ViewGroup vHeadLayout;
    private View vHeadBack;
    private TextView vWithdrawCoinsText;
    private TextView vWithdrawCoins;
    private TextView vConvertingRmbText;
    private TextView vConvertRatio;
    private TextView vMaxConvertRmb;
    private TextView vRmb;
    private View vRatioDivider;
    private TextView vWithDrawAccountName;
    private TextView vInputAliPayAccount;
    private TextView vEdit;
    private TextView vInputAmountText;
    private LinearLayout vInputLayout;
    private EditText vInput;
    private TextView vMaxConvertRmbTip;
    private TextView vWithdrawAll;
    private TextView vHandlingFee;
    private TextView vHandlingFeedCount;
    private TextView vActualWithdrawText;
    private TextView vActualWithdrawUnit;
    private TextView vActualWithdrawAmount;
    private TextView vWithdraw;
    private TextView vErrorTips;

    /**
     * Lowest amount in normal mode, in the same units as mMoney; in distribution mode minWithdraw
     * takes the server's minimum instead.
     */
    private static final int MIN_WITHDRAW = 100;
    /**
     * Most digits kept after the decimal point in the amount input.
     */
    private static final int DECIMAL_DIGITS = 2;
    /**
     * Coins or diamonds needed for mMoney, recomputed in updateWithdrawUi and sent with the
     * normal-mode withdraw request.
     */
    private long mCoins;
    /**
     * Amount parsed from the input on each edit; zero or less means nothing valid was typed and
     * keeps the button disabled.
     */
    private long mMoney;
    /**
     * Fee held as a negative value, so mMoney + mPoundage gives the amount actually received.
     */
    private float mPoundage;
    private WithdrawLoadingDialog mLoadingDialog;
    /**
     * Upper bound checked against the input: the available amount capped by the per-withdrawal
     * limit of the current mode.
     */
    private long actualMaxWithdrawAmount;
    private long minWithdraw;
    private long maxWithDraw;
    private PcWithdraw.GetWithdrawInfoResponse withDrwaInfo;
    /**
     * Per-withdrawal cap for distribution mode, taken from the server response; normal mode uses
     * SINGLE_MAX_WITHDRAW_AMOUNT instead.
     */
    private long mSingleMaxWithdrawCount;
    /**
     * Set when a withdraw request starts and reset by withdrawSuccess or withdrawFailure, so
     * further clicks are ignored while a request is pending.
     */
    private AtomicBoolean mIsRequesting;
    private SoftKeyBoard softKeyBoard;
    /**
     * Normal-mode cap on one withdrawal; the tip text in showWithdrawInfo presents this value as
     * 50000 yuan.
     */
    private static final long SINGLE_MAX_WITHDRAW_AMOUNT = 5000000L;
    private View vHeadBg;
    private ImageView vHeadPlate;
    private TextView vWithdrawableCashText;
    private TextView vWithdrawableCash;
    private TextView vWithdrawableCashType;
    private TextView vWithdrawRuleTitle;
    private TextView vWithdrawRuleContent;
    private TextView vAmountReminder;
    private SoftKeyBoard.OnSoftKeyBoardChangeListener mSoftKeyBoardChangeListener;
    private DelayScrollRunnable delayScrollRunnable;

    /**
     * Selects the rate pair in normal mode: 0 uses getWithdraw and getPoundage, 1 uses
     * getDiamondWithdraw and getDiamondPoundage, and other values match neither branch.
     */
    int coinsType = 0;

    /**
     * Request code that routes the account screen's result back to onActivityResult.
     */
    private static final int REQUEST_SET_ACCOUNT = 201;
    /**
     * Account and real name must both be non-empty before a withdraw is sent; they are filled from
     * the server's account record or from the account screen's result.
     */
    private String account;
    private String realName;

    public static final int NORMAL_TYPE = 0;
    public static final int DISTRIBUTION_TYPE = 1;
    public static final String DOT = ".";
    private int mWithdrawType = NORMAL_TYPE;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_withdraw;
    }


    /**
     * Builds the launch intent. initData reads both extras back, defaulting a missing coins type
     * to 0 and a missing withdraw type to NORMAL_TYPE.
     */
    public static Intent newIntent(@NonNull Context context, int coinsType, int withdrawType) {
        Intent intent = new Intent(context, WithdrawActivity.class);
        intent.putExtra(ARG_COINS_TYPE, coinsType);
        intent.putExtra(ARG_WITHDRAW_TYPE, withdrawType);
        return intent;
    }

    /**
     * Shortcut for normal-mode withdrawals.
     */
    public static Intent newIntent(@NonNull Context context, int coinsType) {
        return newIntent(context, coinsType, NORMAL_TYPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        CalViewHeight.assistActivity(this);
        // Draws under a translucent status bar; initContentView adds the status bar height to the
        // header to make room for it.
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
    }

    @Override
    protected WithdrawPresenter initPresenter() {
        return new WithdrawPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // The base header is hidden; this screen uses its own vHeadLayout with the vHeadBack
        // button instead.
        headerLayout.setVisibility(View.GONE);
        vScrollLayout = (ScrollView) findViewById(R.id.vScrollLayout);
        vHeadLayout = (ViewGroup) findViewById(R.id.vHeadLayout);
        vHeadBack = findViewById(R.id.vHeadBack);
        vWithdrawCoinsText = (TextView) findViewById(R.id.vWithdrawCoinsText);
        vWithdrawCoins = (TextView) findViewById(R.id.vCoinsWithdraw);
        vConvertingRmbText = (TextView) findViewById(R.id.vConvertingRmbText);
        vConvertRatio = (TextView) findViewById(R.id.vConvertRatio);
        vMaxConvertRmb = (TextView) findViewById(R.id.vMaxConvertRmb);
        vRmb = (TextView) findViewById(R.id.vRmb);
        vRatioDivider = findViewById(R.id.vRatioDivider);
        vWithDrawAccountName = (TextView) findViewById(R.id.vWithDrawAccountName);
        vInputAliPayAccount = (TextView) findViewById(R.id.vInputAliPayAccount);
        vEdit = (TextView) findViewById(R.id.vEdit);
        vInputAmountText = (TextView) findViewById(R.id.vInputAmountText);
        vInputLayout = (LinearLayout) findViewById(R.id.vInputLayout);
        vInput = (EditText) findViewById(R.id.vInput);
        vMaxConvertRmbTip = (TextView) findViewById(R.id.vMaxConvertRmbTip);
        vWithdrawAll = (TextView) findViewById(R.id.vWithdrawAll);
        vHandlingFee = (TextView) findViewById(R.id.vHandlingFee);
        vHandlingFeedCount = (TextView) findViewById(R.id.vHandlingFeedCount);
        vActualWithdrawText = (TextView) findViewById(R.id.vActualWithdrawText);
        vActualWithdrawUnit = (TextView) findViewById(R.id.vActualWithdrawUnit);
        vActualWithdrawAmount = (TextView) findViewById(R.id.vActualWithdrawAmount);
        vWithdraw = (TextView) findViewById(R.id.vWithdraw);
        vErrorTips = (TextView) findViewById(R.id.vErrorTips);

        // Grows the header by the status bar height and pads its top by the same amount, so the
        // header content sits below the translucent bar while the background still fills the space
        // behind it.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams();
        params.height += StatusBarUtils.getStatusBarHeight(this);
        vHeadLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);

        // The distribution-only views are looked up here as well, because initData toggles their
        // visibility in both modes.
        initDistributionUi();
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        // Back clicks are throttled so a quick double tap exits once, and the subscription is
        // bound to the lifecycle.
        RxView.clicks(vHeadBack)
                .throttleFirst(Const.CLICK_THROTTLE_TIME, TimeUnit.MILLISECONDS)
                .compose(this.<Object>bindLifecycle())
                .subscribe(new BaseObserver<Object>(this) {
                    @Override
                    public void onNext(Object o) {
                        exitActivity();
                    }
                });

        // Steps run in order: stop without a presenter, require an account and real name, claim
        // the in-flight flag with compareAndSet (which fails while a request is pending), then
        // skip if no positive amount is entered. Normal mode sends the rate and fee fields that
        // match coinsType plus a client order id built from the current user's id. Distribution
        // mode sends only the account, name, amount and order id.
        getClickObservable(vWithdraw).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (presenter == null) return;

                if (!checkHasSetAccount()) {
                    ToastUtils.toastNormal("请填写支付宝账号");
                    return;
                }

                // prevent click 'withdraw' repeatedly
                if (!mIsRequesting.compareAndSet(false, true)) return;

                if (mMoney <= 0) return;
                showLoadingDialog(true);

                if (isNormalType()) {
                    if (coinsType == 0) {
                        presenter.withdraw(account, realName, mMoney,
                                mCoins, withDrwaInfo.getPoundage(), withDrwaInfo.getWithdraw(),
                                KitUtil.getClientOrderId(PcUserManager.getInstance().getCurrentUser().userId),
                                0);
                    } else if (coinsType == 1) {

                        presenter.withdraw(account, realName, mMoney,
                                mCoins, withDrwaInfo.getDiamondPoundage(),
                                withDrwaInfo.getDiamondWithdraw(),
                                KitUtil.getClientOrderId(PcUserManager.getInstance().getCurrentUser().userId),
                                1);
                    }
                } else {
                    presenter.distributionWithdraw(account, realName, mMoney,
                            KitUtil.getClientOrderId(PcUserManager.getInstance().getCurrentUser().userId));
                }
            }
        });

        // Fills the input with the capped maximum and moves the cursor to the end; the text
        // watcher then validates it and computes the result as it would for typed input.
        getClickObservable(vWithdrawAll).subscribe(new BaseObserver<Object>(this) {
            @Override
            public void onNext(Object o) {
                vInput.setText(CoinUtil.numberConvertToStr(actualMaxWithdrawAmount));
                vInput.setSelection(vInput.getText().length());
            }
        });

        // The edit link and the account prompt below both open the same account screen.
        getClickObservable(vEdit).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                editAccount();
            }
        });

        getClickObservable(vInputAliPayAccount).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                editAccount();
            }
        });



        // All amount validation happens in onTextChanged; the other two callbacks are empty.
        vInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            /**
             * 筛选输入有效数字
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 限制一次性只能输入的小数数字
                if (s.toString().contains(DOT)) {
                    // Keeps at most DECIMAL_DIGITS after the dot. For "12.345" the dot is at index
                    // 2, and 6 - 1 - 2 = 3 exceeds 2, so the text is cut before index 5 to "12.34"
                    // and the cursor moves to the end.
                    if (s.length() - 1 - s.toString().indexOf(DOT) > DECIMAL_DIGITS) {
                        s = s.toString().subSequence(0, s.toString().
                                indexOf(DOT) + DECIMAL_DIGITS + 1);
                        vInput.setText(s);
                        vInput.setSelection(s.length());
                    }
                }
                // 如果是以点开始
                if (s.toString().trim().equals(DOT)) {
                    // A lone "." becomes "0.", with the cursor placed after the dot.
                    s = "0" + s;
                    vInput.setText(s);
                    vInput.setSelection(2);
                }

                // Drops a leading zero that is not followed by a dot: "05" is reset to "0" with
                // the cursor at 1. Returning here leaves the parse to the watcher pass that
                // setText triggers for the new text.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(DOT)) {
                        vInput.setText(s.subSequence(0, 1));
                        vInput.setSelection(1);
                        return;
                    }
                }

                // The checks below run in order: empty or zero, above the cap, then below the
                // minimum. Only an amount that passes all three reaches updateWithdrawUi and
                // enables the button.
                mMoney = CoinUtil.numStrToLong(s.toString());
                Logger.i(TAG + "::money = " + mMoney);
                // 还没有输入
                if (mMoney <= 0) {
                    // Nothing usable was typed, so the error and the result rows are hidden.
                    vErrorTips.setVisibility(View.GONE);
                    vWithdraw.setEnabled(false);
                    showCalculateResultUi(false);
                    return;
                }

                // 大于最大可提现额度
                if (mMoney > actualMaxWithdrawAmount) {
                    // Above the cap, the error is shown and the button disabled, but the result
                    // rows keep whatever the last valid amount displayed.
                    vErrorTips.setVisibility(View.VISIBLE);
                    vErrorTips.setText(R.string.bigger_than_max_withdraw);
                    vWithdraw.setEnabled(false);
                    return;
                }

                // 小于最小提现额度
                if (mMoney < minWithdraw) {
                    // minWithdraw is MIN_WITHDRAW in normal mode; in distribution mode it holds
                    // the server minimum and stays at its default of 0 until that response
                    // arrives.
                    vErrorTips.setVisibility(View.VISIBLE);
                    vErrorTips.setText(getString(
                            R.string.withdraw_smaller_than_min_withdraw, CoinUtil.numberConvertToIntStr(minWithdraw)));
                    vWithdraw.setEnabled(false);
                    return;
                }

                vErrorTips.setVisibility(View.GONE);
                updateWithdrawUi();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The keyboard listener is registered here, unregistered while the account screen is open,
        // registered again on its result, and unregistered in onDestroy.
        softKeyBoard = new SoftKeyBoard();
        mSoftKeyBoardChangeListener = new SoftKeyBoard.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // 这里要考虑vInputAmountText的位置相对于vScrollLayout滚动了的距离
                int top = vInputAmountText.getTop();
                int scrollY = vScrollLayout.getScrollY();
                // dis is how far the amount label sits below the current scroll position, so
                // scrolling by it brings the label to the top of the scroll view. For example, top
                // 900 and scrollY 300 scroll by 600.
                int dis = top - scrollY;
                Logger.d(TAG + "::keyBoardShow top = "
                        + top + " scrollY = " + scrollY + " dis = " + dis);

                // A pending scroll is cancelled first, so only the position measured by the latest
                // keyboard show is applied. The new scroll is then posted with a delay argument of
                // 10 rather than run inside the callback.
                if (delayScrollRunnable != null) {
                    MainThreadRunner.cancel(delayScrollRunnable);
                    delayScrollRunnable = null;
                }

                delayScrollRunnable = new DelayScrollRunnable(vScrollLayout, dis);
                MainThreadRunner.run(delayScrollRunnable, 10);
            }

            @Override
            public void keyBoardHide(int height) {

            }
        };
        softKeyBoard.registerListener(this, mSoftKeyBoardChangeListener);
    }

    /**
     * Opens the account screen with a slide-up transition; its result returns to onActivityResult
     * under REQUEST_SET_ACCOUNT.
     */
    private void editAccount() {
        // The keyboard listener stays off while SetAccountActivity is shown. It is registered
        // again in onActivityResult whenever that screen returns, with or without RESULT_OK.
        softKeyBoard.unregister();
        startActivityForResult(SetAccountActivity.newIntent(this), REQUEST_SET_ACCOUNT);
        overridePendingTransition(R.anim.sliding_in_up, R.anim.stay);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Intent intent = getIntent();
        // Reads the mode extras. The in-flight flag is created here, and the withdraw click
        // handler relies on it.
        coinsType = intent.getIntExtra(ARG_COINS_TYPE, 0);
        mWithdrawType = intent.getIntExtra(ARG_WITHDRAW_TYPE, NORMAL_TYPE);
        mIsRequesting = new AtomicBoolean(false);

        // Normal mode fixes the minimum locally, while distribution mode leaves minWithdraw for
        // showDistributionWithdrawInfo to fill.
        if (isNormalType()) {
            minWithdraw = MIN_WITHDRAW;
            vHeadLayout.setBackground(null);
            showNormalUi();
        } else if (isDistributionType()) {
            vRatioDivider.setVisibility(View.GONE);
            vHeadLayout.setBackgroundResource(R.drawable.common_withdrawal_head_bg);
            showDistributionUi();
        }

        // Each mode fetches its own info, which is answered by showWithdrawInfo or
        // showDistributionWithdrawInfo.
        if (presenter != null) {
            if (isNormalType()) {
                presenter.getWithdrawInfo();
            } else {
                presenter.getDistributionWithdrawInfo();
            }
        }
    }

    /**
     * Toggles the normal-mode conversion views. When shown, the fee label is set INVISIBLE rather
     * than VISIBLE, which keeps its layout space until showCalculateResultUi reveals it.
     */
    private void setNormalUiVisible(boolean visible) {
        setViewVisible(vWithdrawCoinsText, visible);
        setViewVisible(vWithdrawCoins, visible);
        setViewVisible(vConvertingRmbText, visible);
        setViewVisible(vConvertRatio, visible);
        setViewVisible(vMaxConvertRmb, visible);
        setViewVisible(vRmb, visible);
        vHandlingFee.setVisibility(visible ? View.INVISIBLE : View.GONE);
    }

    private void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showNormalUi() {
        setDistributionUiVisible(false);
        setNormalUiVisible(true);
    }

    private boolean isNormalType() {
        return mWithdrawType == NORMAL_TYPE;
    }

    /**
     * Reuses a single dialog instance; showNow adds it at once. Hiding does nothing if the dialog
     * was never created.
     */
    private void showLoadingDialog(boolean show) {
        if (show) {
            if (mLoadingDialog == null) {
                mLoadingDialog = new WithdrawLoadingDialog();
            }

            mLoadingDialog.showNow(getSupportFragmentManager(), "withdraw");
        } else if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Stops the keyboard listener and drops any pending scroll, so neither one touches the views
     * after the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (softKeyBoard != null) {
            softKeyBoard.unregister();
        }

        if (delayScrollRunnable != null) {
            MainThreadRunner.cancel(delayScrollRunnable);
            delayScrollRunnable = null;
        }
    }

    /**
     * Computes and shows the result for a valid mMoney. In normal mode, coins = ceil(mMoney /
     * rate), fee = ceil(-feeRate × mMoney) and received = mMoney + fee truncated to long. For
     * example, with a fee rate of 0.015 and mMoney 1001, the fee -15.015 rounds up to -15, and
     * 1001 - 15 = 986 is shown. Distribution mode shows mMoney unchanged with no fee. Both modes
     * end by enabling the button.
     */
    private void updateWithdrawUi() {
        if (isNormalType()) {
            if (withDrwaInfo != null) {
                if (coinsType == 0) {
                    mCoins = (long) Math.ceil((mMoney / withDrwaInfo.getWithdraw()));
                    mPoundage = (float) (Math.ceil(-withDrwaInfo.getPoundage() * mMoney));
                } else if (coinsType == 1) {
                    mCoins = (long) Math.ceil((mMoney / withDrwaInfo.getDiamondWithdraw()));
                    mPoundage = (float) (Math.ceil(-withDrwaInfo.getDiamondPoundage() * mMoney));
                }

                showCalculateResultUi(true);

                // The fee count is left blank when the selected fee rate is zero.
                if ((coinsType == 0 && withDrwaInfo.getPoundage() != 0)
                        || (coinsType == 1 && withDrwaInfo.getDiamondPoundage() != 0)) {
                    vHandlingFeedCount.setText(CoinUtil.floatCeilToString(mPoundage) + " 元");
                } else {
                    vHandlingFeedCount.setText("");
                }

            }
            // When withDrwaInfo is still null, mPoundage keeps its previous value, which starts at
            // 0.
            vActualWithdrawAmount.setText(CoinUtil.numberConvertToStr((long) (mMoney + mPoundage)));

        } else {
            showCalculateResultUi(true);
            vActualWithdrawAmount.setText(CoinUtil.numberConvertToStr(mMoney));
        }


        vWithdraw.setEnabled(true);
    }

    /**
     * Both values must be non-empty; TextUtils.isEmpty also treats null as empty.
     */
    private boolean checkHasSetAccount() {
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(realName);
    }

    private void showCalculateResultUi(boolean visible) {
        if (visible) {
            if (isNormalType()) {
                vHandlingFee.setVisibility(View.VISIBLE);
            } else {
                vHandlingFee.setVisibility(View.GONE);
            }
            vHandlingFeedCount.setVisibility(View.VISIBLE);
            vActualWithdrawText.setVisibility(View.VISIBLE);
            vActualWithdrawAmount.setVisibility(View.VISIBLE);
            vActualWithdrawUnit.setVisibility(View.VISIBLE);
        } else {
            vHandlingFee.setVisibility(View.GONE);
            vHandlingFeedCount.setVisibility(View.GONE);
            vActualWithdrawText.setVisibility(View.GONE);
            vActualWithdrawAmount.setVisibility(View.GONE);
            vActualWithdrawUnit.setVisibility(View.GONE);
        }
    }

    /**
     * Normal-mode info callback. It shows the balance and rate for coinsType, computes maxWithDraw
     * = unlocked × rate and caps it through getSingleMaxWithdrawAmount, then shows the fee
     * percentage and the account state. For example, an uncapped maximum of 7000000 is capped to
     * 5000000, which selects the fixed per-withdrawal tip.
     */
    @Override
    public void showWithdrawInfo(PcWithdraw.GetWithdrawInfoResponse response) {
        Logger.i(TAG + "::showWithdrawInfo");
        withDrwaInfo = response;

        // Stays 10 when coinsType matches neither branch; otherwise it is replaced by the fee rate
        // expressed as a percentage.
        double feeValue = 10;
        if (coinsType == 0) {
            vWithdrawCoins.setText(getString(R.string.withdraw_coins_count,
                    CoinUtil.numberConvertToStr(withDrwaInfo.getUnlockedCoins())));
            vConvertRatio.setText("1糖 = " + CoinUtil.numberConvertToStr((long) (withDrwaInfo.getWithdraw() * 100)) + "元");

            maxWithDraw = (long) (withDrwaInfo.getUnlockedCoins() * withDrwaInfo.getWithdraw());
            // A fee rate of 0.02 gives 2.0, which the label shows as "2.0%" because a double is
            // concatenated.
            feeValue = withDrwaInfo.getPoundage() * 100;

        } else if (coinsType == 1) {
            vWithdrawCoins.setText(getString(R.string.withdraw_diamon_count,
                    CoinUtil.numberConvertToStr(withDrwaInfo.getUnlockedDiamonds())));
            vConvertRatio.setText("1000钻 = " + (int) (withDrwaInfo.getDiamondWithdraw() * 1000) + "元");

            maxWithDraw = (long) (withDrwaInfo.getUnlockedDiamonds() * withDrwaInfo.getDiamondWithdraw());
            feeValue = withDrwaInfo.getDiamondPoundage() * 100;

        }
        actualMaxWithdrawAmount = getSingleMaxWithdrawAmount(maxWithDraw);
        String softMaxWithdraw = CoinUtil.numberConvertToStr(maxWithDraw);
        vMaxConvertRmb.setText(softMaxWithdraw);

        // Equality with the cap means the available amount reached it, so the tip states the
        // per-withdrawal limit instead of the balance.
        if (actualMaxWithdrawAmount == SINGLE_MAX_WITHDRAW_AMOUNT) {
            vMaxConvertRmbTip.setText("每次最大可提50000元");
        } else {
            vMaxConvertRmbTip.setText("最大可提" + CoinUtil.numberConvertToStr(actualMaxWithdrawAmount) + "元");
        }


        if (feeValue != 0) {
            vHandlingFee.setText("手续费（" + feeValue + "%）");
        } else {
            vHandlingFee.setText("");
        }

        // Clearing the input discards any earlier amount; the text watcher runs for this change
        // and resets the result rows and button against the new limits.
        vInput.setText("");
        // Chooses the account display by withdraw type value. Value 1 checks
        // getWxWithdrawParamRecord. Value 2 checks getAlipayWithdrawParamRecord and loads account
        // and realName from it. Any other value shows the prompt to enter an account. Only value 2
        // fills account and realName, which the withdraw click requires.
        switch (withDrwaInfo.getWithdrawTypeValue()) {
            case 1:
                if (withDrwaInfo.getWxWithdrawParamRecord() == null) {
                    vInputAliPayAccount.setVisibility(View.VISIBLE);
                    vInputAliPayAccount.setText("请绑定微信账号");
                    vEdit.setVisibility(View.GONE);
                    return;
                }
                vInputAliPayAccount.setVisibility(View.GONE);
                vEdit.setVisibility(View.VISIBLE);

                break;
            case 2:
                if (withDrwaInfo.getAlipayWithdrawParamRecord() == null) {
                    vInputAliPayAccount.setVisibility(View.VISIBLE);
                    vWithDrawAccountName.setVisibility(View.VISIBLE);
                    vEdit.setVisibility(View.GONE);
                    return;
                }

                vInputAliPayAccount.setVisibility(View.GONE);
                vWithDrawAccountName.setVisibility(View.VISIBLE);
                account = withDrwaInfo.getAlipayWithdrawParamRecord().getPhone();
                realName = withDrwaInfo.getAlipayWithdrawParamRecord().getRealName();
                vWithDrawAccountName.setText("支付宝余额（" + realName + "）");

                // The button is re-enabled only when the current amount still lies between
                // MIN_WITHDRAW and the cap.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(realName)) {
                    vWithdraw.setEnabled(false);
                } else {
                    if (mMoney <= actualMaxWithdrawAmount && mMoney >= MIN_WITHDRAW) {
                        vWithdraw.setEnabled(true);
                    }
                }
                vEdit.setVisibility(View.VISIBLE);

                break;
            default:
                vInputAliPayAccount.setVisibility(View.VISIBLE);
                vInputAliPayAccount.setText("请填写支付宝账号");
                vEdit.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns the smaller of the given amount and the mode's cap: in normal mode 7000000 gives
     * 5000000, while 300 stays 300. Distribution mode reads mSingleMaxWithdrawCount, so that field
     * has to be set before this call, as showDistributionWithdrawInfo does.
     */
    private long getSingleMaxWithdrawAmount(long originWithdrawnAmount) {
        return Math.min(originWithdrawnAmount, isNormalType() ? SINGLE_MAX_WITHDRAW_AMOUNT : mSingleMaxWithdrawCount);
    }

    /**
     * Only logs the failure code; the screen keeps its current state.
     */
    @Override
    public void getWithdrawInfoFailed(int code) {
        Logger.i(TAG + "::getWithdrawInfoFailed code = " + code);
    }

    /**
     * Hides the loading dialog and clears the in-flight flag, then opens the result screen with
     * the result type and amount. An OK result from that screen closes this one in
     * onActivityResult.
     */
    @Override
    public void withdrawSuccess(int type, long money) {
        showLoadingDialog(false);
        mIsRequesting.compareAndSet(true, false);

        Bundle bundle = new Bundle();
        bundle.putInt(Const.ARG_FROM_TYPE, Const.TYPE_FROM_WITHDRAW);
        bundle.putInt("rechargeResult", type);
        bundle.putLong(Const.ARG_MONEY, money);
        startActivityForResult(PayResultActivity.getIntent(this, bundle), Const.REQUEST_CODE_PAY_RESULT);
    }

    /**
     * Hides loading and clears the flag first so the user can try again, then picks a dialog
     * message from the server code; codes not listed get the default message.
     */
    @Override
    public void withdrawFailure(int code) {
        showLoadingDialog(false);
        mIsRequesting.compareAndSet(true, false);

        CommonDialog dialog = new CommonDialog();
        dialog.setOk(getString(R.string.know_it));

        Logger.i(TAG + "::withdrawFailure code = " + code);

        switch (code) {
            case 1034:
                dialog.setContent("您的支付宝账户信息不正确，请修改后再提现");
                break;
            case 1035:
                dialog.setContent("您的支付宝账户信息不完整，请到支付宝补充身份信息后再提现");
                break;
            case 1036:
                dialog.setContent("您的支付宝账户信息不正确，请修改后再提现");
                break;
            case 1037:
                dialog.setContent("您的支付宝账户信息不完整，请到支付宝补充身份信息后再提现");
                break;
            case 1038:
                dialog.setContent("您的支付宝账户信息未实名，本次提现已超出收款上限 1000 元，请到支付宝补充信息后再提现");
                break;
            case 1042:
                dialog.setContent("不知名原因导致提现失败");
                break;
            case 1043:
                dialog.setContent("实在抱歉，当前酥糖的提现余额已用完，请稍后再来");
                break;
            case 1044:
                dialog.setContent("实在抱歉，今天酥糖的提现额度已用完，请明天再来");
                break;
            case 1045:
                dialog.setContent("实在抱歉，当前无法提现，请稍后再试");
                break;
            case 1046:
                dialog.setContent("提现账户与付款账户一样，无法提现");
                break;
            case 1047:
                dialog.setContent("实在抱歉，当前无法提现，请稍后再试");
                break;
            case 1048:
                dialog.setContent("实在抱歉，当前无法提现，请稍后再试");
                break;
            case 1055:
                // 提现比例变化
                dialog.setContent("提现比例发生变化，请重新提现");
                // Code 1055 also fetches the normal-mode info again, so the rates and limits on
                // screen are refreshed.
                if (presenter != null) {
                    presenter.getWithdrawInfo();
                }
                break;
            case 1056:
                dialog.setContent("今日提现次数已用完");
                break;
            case 1057:
                dialog.setContent("本周提现次数已用完");
                break;
            default:
                dialog.setContent("实在抱歉，当前无法提现，请稍后再试");
                break;
        }

        dialog.show(getSupportFragmentManager(), "withdraw");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_ACCOUNT) {
            // Registered before the result and null checks, so the listener is restored even when
            // the screen is cancelled or no data comes back.
            softKeyBoard.registerListener(this, mSoftKeyBoardChangeListener);
            if (resultCode != RESULT_OK || data == null) return;
            // An OK result replaces account and realName and shows the name row; if both extras
            // are non-empty, the next withdraw click passes checkHasSetAccount.
            account = data.getStringExtra(SetAccountActivity.KEY_ACCOUNT);
            realName = data.getStringExtra(SetAccountActivity.KEY_NAME);
            vInputAliPayAccount.setVisibility(View.GONE);
            vWithDrawAccountName.setVisibility(View.VISIBLE);
            vWithDrawAccountName.setText("支付宝余额（" + realName + "）");
            vEdit.setVisibility(View.VISIBLE);
        } else if (requestCode == Const.REQUEST_CODE_PAY_RESULT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            exitActivity();
        }
    }

    private boolean isDistributionType() {
        return mWithdrawType == DISTRIBUTION_TYPE;
    }

    /**
     * Looks up the views used only in distribution mode. It is called from initContentView so that
     * both mode toggles can reach them.
     */
    private void initDistributionUi() {
        vHeadBg = findViewById(R.id.vHeadBg);
        vHeadPlate = (ImageView) findViewById(R.id.vHeadPlate);
        vWithdrawableCashText = (TextView) findViewById(R.id.vWithdrawableCashText);
        vWithdrawableCash = (TextView) findViewById(R.id.vWithdrawableCash);
        vWithdrawableCashType = (TextView) findViewById(R.id.vWithdrawableCashType);
        vWithdrawRuleTitle = (TextView) findViewById(R.id.vWithdrawRuleTitle);
        vWithdrawRuleContent = (TextView) findViewById(R.id.vWithdrawRuleContent);
        vAmountReminder = (TextView) findViewById(R.id.vAmountReminder);
    }

    private void setDistributionUiVisible(boolean visible) {
        if (visible) {
            vHeadBg.setVisibility(View.VISIBLE);
            vHeadPlate.setVisibility(View.VISIBLE);
            vWithdrawableCashText.setVisibility(View.VISIBLE);
            vWithdrawableCash.setVisibility(View.VISIBLE);
            vWithdrawableCashType.setVisibility(View.VISIBLE);
            vWithdrawRuleTitle.setVisibility(View.VISIBLE);
            vWithdrawRuleContent.setVisibility(View.VISIBLE);
            vAmountReminder.setVisibility(View.VISIBLE);
        } else {
            vHeadBg.setVisibility(View.GONE);
            vHeadPlate.setVisibility(View.GONE);
            vWithdrawableCashText.setVisibility(View.GONE);
            vWithdrawableCash.setVisibility(View.GONE);
            vWithdrawableCashType.setVisibility(View.GONE);
            vWithdrawRuleTitle.setVisibility(View.GONE);
            vWithdrawRuleContent.setVisibility(View.GONE);
            vAmountReminder.setVisibility(View.GONE);
        }
    }

    private void showDistributionUi() {
        setNormalUiVisible(false);
        setDistributionUiVisible(true);
    }

    /**
     * Distribution info callback. It takes the minimum, the available amount and the
     * per-withdrawal maximum from the response, caps the available amount, and fills the rule and
     * reminder texts. The mSingleMaxWithdrawCount assignment has to stay before
     * getSingleMaxWithdrawAmount. Unlike the normal-mode callback it does not clear the input, but
     * it hides the result rows at the end.
     */
    @Override
    public void showDistributionWithdrawInfo(PcWithdraw.GetWithdrawBountyInfoResponse response) {
        minWithdraw = response.getMinMoney();
        maxWithDraw = response.getMoney();
        vAmountReminder.setText(response.getLimit());
        vWithdrawRuleContent.setText(response.getRule());
        mSingleMaxWithdrawCount = response.getMaxMoney();
        actualMaxWithdrawAmount = getSingleMaxWithdrawAmount(maxWithDraw);
        vWithdrawableCash.setText(CoinUtil.numberConvertToStr(maxWithDraw));
        // Equality means the cap applies, so the tip labels the amount as a per-withdrawal
        // maximum.
        if (actualMaxWithdrawAmount == mSingleMaxWithdrawCount) {
            vMaxConvertRmbTip.setText("每次最大可提" + CoinUtil.numberConvertToStr(actualMaxWithdrawAmount) + "元");
        } else {
            vMaxConvertRmbTip.setText("最大可提" + CoinUtil.numberConvertToStr(actualMaxWithdrawAmount) + "元");
        }

        // Handles the account the same way as showWithdrawInfo, except that the value-2 check uses
        // the server minimum instead of MIN_WITHDRAW, and each case breaks rather than returns, so
        // showCalculateResultUi(false) runs afterwards in every case.
        switch (response.getWithdrawTypeValue()) {
            case 1:
                if (response.getWxWithdrawParamRecord() == null) {
                    vInputAliPayAccount.setVisibility(View.VISIBLE);
                    vInputAliPayAccount.setText("请绑定微信账号");
                    vEdit.setVisibility(View.GONE);
                    break;
                }
                vInputAliPayAccount.setVisibility(View.GONE);
                vEdit.setVisibility(View.VISIBLE);

                break;
            case 2:
                if (response.getAlipayWithdrawParamRecord() == null) {
                    vInputAliPayAccount.setVisibility(View.VISIBLE);
                    vWithDrawAccountName.setVisibility(View.VISIBLE);
                    vEdit.setVisibility(View.GONE);
                    break;
                }

                vInputAliPayAccount.setVisibility(View.GONE);
                vWithDrawAccountName.setVisibility(View.VISIBLE);
                account = response.getAlipayWithdrawParamRecord().getPhone();
                realName = response.getAlipayWithdrawParamRecord().getRealName();
                vWithDrawAccountName.setText("支付宝余额（" + realName + "）");

                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(realName)) {
                    vWithdraw.setEnabled(false);
                } else {
                    if (mMoney <= actualMaxWithdrawAmount && mMoney >= minWithdraw) {
                        vWithdraw.setEnabled(true);
                    }
                }

                vEdit.setVisibility(View.VISIBLE);
                break;
            default:
                vInputAliPayAccount.setVisibility(View.VISIBLE);
                vInputAliPayAccount.setText("请填写支付宝账号");
                vEdit.setVisibility(View.GONE);
                break;
        }

        showCalculateResultUi(false);
    }

    /**
     * Forwards to withdrawSuccess; the order id is not used.
     */
    @Override
    public void distrbutionWithdrawSuccess(int type, String orderId, long money) {
        withdrawSuccess(type, money);
    }

    /**
     * Scrolls a ScrollView by a fixed distance when run. Being a static nested class, it holds the
     * scroll view but no reference to the activity.
     */
    private static class DelayScrollRunnable implements Runnable {
        private ScrollView vScrollLayout;
        private int dis;

        public DelayScrollRunnable(ScrollView vScrollLayout, int dis) {
            this.vScrollLayout = vScrollLayout;
            this.dis = dis;
        }

        @Override
        public void run() {
            if (vScrollLayout != null) {
                vScrollLayout.smoothScrollBy(0, dis);
            }
        }
    }

    @Override
    protected WithDrawContract.IView createView() {
        return this;
    }
}
