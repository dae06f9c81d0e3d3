/*
 * Seller's in-call earnings panel: it shows the running coin income, the accumulated gift diamonds
 * and a call timer, and plays a floating "+N" label whenever the coin total grows. Its child views
 * come from layout_seller_income, inflated in onFinishInflate, so this view must be inflated from
 * XML before any update method is called. startAddCoinsAnimation records the latest coin total in
 * mLastEarnCoins, and updateSellerEarnUi redraws that total in normal or dimmed colours. It
 * receives timer ticks as a TimerListener, handed out through getTickListener.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pccommon.utils.StringUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.R;
import com.zentano.pcuikit.util.ScreenUtils;

/**
 *
 * Seller计时页面
 *
 */
public class SellerTimerLayout extends RelativeLayout implements TimerListener {

    private static final String TAG = "SellerTimerLayout";

    /**
     * Milliseconds for the rise-and-fade of each "+N" label.
     */
    private static final int ADD_COINS_ANIMATION_DURATION = 700;

    private Context mContext;
    private ViewGroup vRootLayout;
    private TextView vIncomeText;
    private TextView vIncome;
    private TextView vReceiveGiftText;
    private TextView vGiftIncome;
    private TextView vSellerTimerText;
    private TextView vSellerTimer;

    /**
     * Last coin total accepted by startAddCoinsAnimation. It is the baseline for the next
     * difference and the value updateSellerEarnUi shows.
     */
    private long mLastEarnCoins;
    /**
     * Running sum of all positive amounts passed to updateGiftIncomeUi; nothing in this view
     * resets it.
     */
    private long mDiamondGiftInCome;
    //font style
    private AbsoluteSizeSpan mCurrencySizeSpan;
    private ForegroundColorSpan mCurrencyColorSpan;
    private ForegroundColorSpan mCurrencyGrayColorSpan;
    private SpannableStringBuilder mDiamondIncomeBuilder;

    public SellerTimerLayout(Context context) {
        super(context);
        init(context);
    }

    public SellerTimerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SellerTimerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The second argument true makes the size 12 dip. These span objects are shared by every
        // rebuild of the income texts.
        mCurrencySizeSpan = new AbsoluteSizeSpan(12, true);
        mDiamondIncomeBuilder = new SpannableStringBuilder();
        mCurrencyGrayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_1_50));
        mCurrencyColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.sutang_color_1_80));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate is only called when this view comes from XML; if the view is built in
        // code, the child fields stay null.
        View view = View.inflate(mContext, R.layout.layout_seller_income, this);

        vRootLayout = view.findViewById(R.id.vRootLayout);
        vIncomeText = view.findViewById(R.id.vIncomeText);
        vIncome = view.findViewById(R.id.vIncome);
        vReceiveGiftText = view.findViewById(R.id.vReceiveGiftText);
        vGiftIncome = view.findViewById(R.id.vGiftIncome);
        vSellerTimerText = view.findViewById(R.id.vSellerTimerText);
        vSellerTimer = view.findViewById(R.id.vSellerTimer);
        initViewListener();
    }

    public void updateGiftIncomeUi(long diamondIncome) {
        // Zero and negative amounts are dropped, so the total only grows and the gift row stays
        // hidden until the first positive amount.
        if (diamondIncome <= 0) {
            Logger.w(TAG + "::can't receive non-positive numbers");
            return;
        }
        this.mDiamondGiftInCome += diamondIncome;
        vReceiveGiftText.setVisibility(View.VISIBLE);
        vGiftIncome.setVisibility(View.VISIBLE);

        mDiamondIncomeBuilder.clear();
        mDiamondIncomeBuilder.append(CoinUtil.numberConvertToIntStr(mDiamondGiftInCome)+" 钻");
        // Only the last character, the unit, gets the colour and size spans. For example, a
        // formatted total of "12" gives "12 钻" with length 4, so the spans cover index 3 to 4.
        mDiamondIncomeBuilder.setSpan(mCurrencyColorSpan, mDiamondIncomeBuilder.length() - 1,
                mDiamondIncomeBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDiamondIncomeBuilder.setSpan(mCurrencySizeSpan, mDiamondIncomeBuilder.length() - 1,
                mDiamondIncomeBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vGiftIncome.setText(mDiamondIncomeBuilder);
    }

    public void updateSellerEarnUi(boolean isWeaken) {
        // Redraws the income from the stored total, not a new value, so it only recolours what
        // startAddCoinsAnimation last recorded.
        updateIncomeUi(mLastEarnCoins, isWeaken);
        if (isWeaken) {
            // The dimmed state puts every label and value in the _50 colour; the normal state uses
            // _80 for labels and the plain colour for values.
            vIncomeText.setTextColor(getResources().getColor(R.color.sutang_color_1_50));
            vReceiveGiftText.setTextColor(getResources().getColor(R.color.sutang_color_1_50));
            vGiftIncome.setTextColor(getResources().getColor(R.color.sutang_color_1_50));
            vSellerTimerText.setTextColor(getResources().getColor(R.color.sutang_color_1_50));
            vSellerTimer.setTextColor(getResources().getColor(R.color.sutang_color_1_50));
        } else {
            vIncomeText.setTextColor(getResources().getColor(R.color.sutang_color_1_80));
            vReceiveGiftText.setTextColor(getResources().getColor(R.color.sutang_color_1_80));
            vGiftIncome.setTextColor(getResources().getColor(R.color.sutang_color_1));
            vSellerTimerText.setTextColor(getResources().getColor(R.color.sutang_color_1_80));
            vSellerTimer.setTextColor(getResources().getColor(R.color.sutang_color_1));

        }
    }

    /**
     * 设置Seller收益
     */
    public void updateIncomeUi(long income, boolean isWeaken) {
        if (isWeaken) {
            vIncome.setTextColor(getResources().getColor(R.color.sutang_color_1_50));
        } else {
            vIncome.setTextColor(getResources().getColor(R.color.sutang_color_1));
        }
        String formatIncome = CoinUtil.numberConvertToStr(income);
        SpannableString coinString = new SpannableString(mContext.getString(R.string.income_text, formatIncome));
        // Spans start one character after the formatted number, which assumes income_text begins
        // with the number and a single separator. For example, "350" gives startIndex 4, so
        // everything from index 4 to the end is recoloured and resized.
        int startIndex = formatIncome.length() + 1;

        if (isWeaken) {
            coinString.setSpan(mCurrencyGrayColorSpan, startIndex, coinString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            coinString.setSpan(mCurrencyColorSpan, startIndex, coinString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        coinString.setSpan(mCurrencySizeSpan, startIndex, coinString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vIncome.setText(coinString);
    }

    /**
     * 新增收益动画
     */
    public void startAddCoinsAnimation(long totalEarnCoins) {
        long differentCoins = totalEarnCoins - mLastEarnCoins;
        // A smaller or equal total shows nothing and leaves mLastEarnCoins unchanged, so the
        // baseline never moves down.
        if (differentCoins <= 0) {
            return;
        }
        //每次都是新建一个view，也可以使用“动画池”，缓存view
        final TextView newCoins = new TextView(mContext);
        newCoins.setTextColor(getResources().getColor(R.color.sutang_add_coins_text_color));
        newCoins.setTextSize(14);
        newCoins.setCompoundDrawablePadding(4);
        newCoins.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.call_icon_gold, 0);
        // For example, mLastEarnCoins 100 and totalEarnCoins 130 give a label of "+" followed by
        // 30 in CoinUtil's format.
        newCoins.setText("+" + CoinUtil.numberConvertToStr(differentCoins));
        newCoins.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Anchored to the top edge and right side of vIncome, so the label starts beside the
        // income figure.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, vIncome.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, vIncome.getId());

        vRootLayout.addView(newCoins, layoutParams);

        //延迟300ms后开始动画，结束时移除该view
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                //位移动画
                newCoins.animate().translationY(-ScreenUtils.dp2Px(20))
                        .alpha(0)
                        .setDuration(ADD_COINS_ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Removing the label when its animation ends stops vRootLayout
                                // from keeping one extra view for every increase.
                                vRootLayout.removeView(newCoins);
                            }
                        }).start();
            }
        }, 300);
        // Updated at once and not after the delay, so a second call made before the first
        // animation runs shows only its own increase.
        mLastEarnCoins = totalEarnCoins;
    }

    @Override
    public void updateTime(long endTime) {
        Logger.i(TAG + "::updateTime time = " + endTime);
        vSellerTimer.setText(StringUtil.getTextByTime(endTime));
    }

    private void initViewListener() {}

    public TimerListener getTickListener() {
        return this;
    }
}
