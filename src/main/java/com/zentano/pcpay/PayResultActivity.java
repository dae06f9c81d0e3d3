/*
 * Shows the outcome of a recharge or a withdrawal and hands the recharge result back to the
 * caller. Extras read in initData decide the layout. updateUi picks the recharge view for the
 * normal, video and virtual-video origins and the withdrawal view otherwise, and isSuccessType
 * splits the recharge view into success and failure. Back presses are ignored, so the OK button,
 * which calls setResult and exits, is the way out. For the virtual video origin, one notification
 * closes that call page on arrival and another asks for the real call on OK.
 */
package com.zentano.pcpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.utils.CoinUtil;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.activity.BaseUiActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

public class PayResultActivity extends BaseUiActivity {
    private static final String TAG = "PayResultActivity";

    private ImageView vRechargedIcon;
    private TextView vRechargeResultText;
    private TextView vRechargeCoinsCount;
    private TextView vOk;

    private int mFromType;  //0 充值成功页面, 1 视频通话充值 ui, 2 提现成功页面
    private int mResultType;
    private int mCoinsType;
    private long money = 0, coins = 0;

    /**
     * Builds the launch intent by copying every key of the bundle into its extras. initData later
     * reads the origin, result, coin type, money and coins keys from them.
     */
    public static Intent getIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, PayResultActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place when the base creation
        // step runs.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        setSwipeBackEnable(false);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        vRechargedIcon = findViewById(R.id.vRechargedIcon);
        vRechargeCoinsCount = findViewById(R.id.vRechargeCoinsCount);
        vRechargeResultText = findViewById(R.id.vRechargeResultText);
        vOk = findViewById(R.id.vOk);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // With no extras, no field is filled and updateUi is never called, so the views keep their
        // layout defaults. Missing keys fall back to origin 0, result -1, coin type 0 and zero
        // amounts, and a result of -1 counts as not successful.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFromType = extras.getInt(Const.ARG_FROM_TYPE, 0);
            mResultType = extras.getInt("rechargeResult", -1);
            mCoinsType = extras.getInt("coins_type");
            money = extras.getLong(Const.ARG_MONEY, 0);
            coins = extras.getLong(Const.ARG_COINS, 0);
            Logger.i(TAG + " mResultType = " + mResultType + " mFromType = " + mFromType + " money =  " + money + " coins = " + coins);

            if (mFromType == Const.TYPE_FROM_VIRTUAL_VIDEO) {
                PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.closeVirtualCallPage, null));
            }
            updateUi();
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Posted before setResult and the exit, and only for the virtual video origin.
                if (mFromType == Const.TYPE_FROM_VIRTUAL_VIDEO) {
                    PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.openRealCall, null));
                }
                setResult();
            }
        });
    }

    /**
     * Left empty so the back key does nothing and the screen closes through the OK button, which
     * sets the result first.
     */
    @Override
    public void onBackPressed() {
    }

    private void updateUi() {
        // Any origin other than these three, for example 2, falls to the withdrawal view.
        if (mFromType == Const.TYPE_FROM_VIDEO || mFromType == Const.TYPE_FROM_NORMAL || mFromType == Const.TYPE_FROM_VIRTUAL_VIDEO) {
            showRechargeUi();
        } else {
            showWithdrawUi();
        }
    }

    private void showRechargeUi() {
        showSuccessUi(isSuccessType());
    }

    private void showWithdrawUi() {
        ImageLoader.getInstance()
                .load(R.drawable.common_icon_withdraw)
                .resize(vRechargedIcon.getWidth(), vRechargedIcon.getHeight())
                .into(vRechargedIcon);
        // Shows only the money amount, formatted by CoinUtil. Coins and the coin type play no part
        // in the withdrawal view.
        vRechargeCoinsCount.setText(getString(R.string.withdraw_success_text, CoinUtil.numberConvertToStr(money)));
        vRechargeResultText.setText(getString(R.string.check_zhifubao_account));
        vOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        vOk.setPadding(0, 0, 0, 0);
        vOk.setGravity(Gravity.CENTER);
        vOk.setText(getString(R.string.finish));
    }

    /**
     * When true, shows the coin or diamond amount (coin type 0 means coins, any other value
     * diamonds) and styles OK by origin. When false, shows the money paid with a busy message
     * chosen by coin type, and OK becomes a plain centered finish button.
     */
    private void showSuccessUi(boolean isSuccess) {
        ImageLoader.getInstance()
                .load(R.drawable.common_icon_recharged)
                .resize(vRechargedIcon.getWidth(), vRechargedIcon.getHeight())
                .into(vRechargedIcon);
        if (isSuccess) {
            if (mCoinsType == 0) {
                vRechargeCoinsCount.setText(getString(R.string.recharge_success_text, CoinUtil.numberConvertToIntStr(coins)));
            } else {
                vRechargeCoinsCount.setText(getString(R.string.recharge_success_diamond_text, CoinUtil.numberConvertToIntStr(coins)));
            }

            vRechargeResultText.setText(getString(R.string.have_fun));
            // A normal origin gets a plain centered finish label. Video origins get a left-aligned
            // video-call icon, 38 dp of left padding and a continue-video label.
            if (mFromType == Const.TYPE_FROM_NORMAL) {
                vOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                vOk.setPadding(0, 0, 0, 0);
                vOk.setGravity(Gravity.CENTER);
                vOk.setText(getString(R.string.finish));
            } else if (mFromType == Const.TYPE_FROM_VIDEO || mFromType == Const.TYPE_FROM_VIRTUAL_VIDEO) {
                vOk.setGravity(Gravity.CENTER_VERTICAL);
                vOk.setPadding(ScreenUtils.dp2Px(38), 0, 0, 0);
                vOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.common_icon_video_call, 0, 0, 0);
                vOk.setText(R.string.continue_video);
            }
        } else {
            vRechargeCoinsCount.setText(getString(R.string.have_pay_money, CoinUtil.numberConvertToIntStr(money)));
            if (mCoinsType == 0) {
                vRechargeResultText.setText(getString(R.string.server_is_busy));
            } else {
                vRechargeResultText.setText(getString(R.string.diamond_server_is_busy));
            }
            vOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vOk.setPadding(0, 0, 0, 0);
            vOk.setGravity(Gravity.CENTER);
            vOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vOk.setText(getString(R.string.finish));
        }
    }

    /**
     * Success needs result 0 and an origin other than 2. For example, origin 1 with result 0
     * succeeds, while result 3 or the default -1 fails.
     */
    private boolean isSuccessType() {
        return mFromType != 2 && mResultType == 0;
    }

    private boolean isFailedType() {
        return mResultType == 3;
    }

    /**
     * The result code is always RESULT_OK, so the caller must read the rechargeResult extra to
     * learn the outcome. Money and coins are attached only on success, so a failed result carries
     * neither.
     */
    private void setResult() {
        Logger.i(TAG + "::setResult");
        Intent intent = new Intent();
        intent.putExtra("rechargeResult", mResultType);
        if (isSuccessType()) {
            intent.putExtra(Const.ARG_MONEY, money);
            intent.putExtra(Const.ARG_COINS, coins);
        }
        setResult(RESULT_OK, intent);
        exitActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG + "::onDestroy");
    }
}
