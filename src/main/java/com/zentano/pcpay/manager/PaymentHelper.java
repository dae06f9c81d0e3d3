/*
 * Singleton that runs one payment at a time. order stores the caller's page, listener and options,
 * picks the Alipay or WeChat implementation, registers itself as that implementation's callback
 * and starts it. getResult later asks the current implementation to query the backend, and the
 * answer comes back through success, failed, cancel or interrupt here. Those handlers notify the
 * listener or the app-wide notification manager, then show a dialog, the result page or a finished
 * page on the stored activity. success, cancel and interrupt always end with clean; failed calls
 * clean only when no activity is left or after the code-400 dialog is dismissed.
 */
package com.zentano.pcpay.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zentano.paybase.recharge.IRechargeCenterInterface;
import com.zentano.pccommon.configure.ActivityConfigure;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pclogger.Logger;
import com.zentano.pcpay.PayResultActivity;
import com.zentano.pcpay.R;
import com.zentano.pcuikit.util.Const;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.widget.dialog.BaseDialogFragment;
import com.zentano.pcuikit.widget.dialog.CommonDialog;

import java.lang.ref.SoftReference;

/**
 * @desc 进行支付的帮助类
 * <p>
 */

public class PaymentHelper implements IPay.IResult {
    private static final String TAG = "PaymentHelper";

    public interface PayResultListener {
        public void payCancel();

        public void payFailed(int errorCode);

        public void updateConfigure();
    }

    private static PaymentHelper instance;
    private PayResultListener listener;//充值结果监听

    /**
     * Copied into every result bundle under Const.ARG_FROM_TYPE.
     */
    private int mFromType = 0;//支付后跳转去的页面类型

    private boolean mSuccessOpenResultPage = true;//支付结果成功后是否启动结果页面（true: 新页面  false： finish前页面）

    /**
     * Held softly so the helper does not keep the page alive; handlers read it through get() and
     * skip all UI work when the page has already been collected.
     */
    private SoftReference<AppCompatActivity> activity;//上下文
    private IPay pay;//支付方式
    /**
     * -1 until the first order; passed to the implementation's getResult and copied into result
     * bundles as coins_type.
     */
    private int mCoinsType = -1;

    private PaymentHelper() {
    }

    /**
     * Creates the shared instance on the first call, re-checking inside a class lock so that
     * concurrent first callers get the same object.
     */
    public static PaymentHelper getInstance() {
        if (instance == null) {
            synchronized (PaymentHelper.class) {
                if (instance == null) {
                    instance = new PaymentHelper();
                }
            }
        }
        return instance;
    }

    /***
     * 订单处理
     *
     * @param isSuccessOpenResultPage 支付结果成功后是否启动结果页面（true: 新页面  false： finish前页面)
     * @param type                    支付的方式
     * @param money                   金额
     * @param coins                   金币数
     * @param orderInfo               订单的详细信息
     * @param coinsType               订单的金币类型
     * @param cur                     发起支付的页面
     * @param listener                充值的监听
     */
    public void order(int fromType, boolean isSuccessOpenResultPage, IRechargeCenterInterface.PayType type, long money, long coins, String orderInfo, int coinsType, long id, long orderId, String pageName, long toUserId, AppCompatActivity cur, PayResultListener listener) {
        this.mFromType = fromType;
        this.mSuccessOpenResultPage = isSuccessOpenResultPage;
        this.activity = new SoftReference<>(cur);
        this.listener = listener;
        // Each call creates a fresh implementation for these two types, so its orderId and dialog
        // start empty; any other type leaves pay unchanged.
        switch (type) {
            case ZhiFuBao:
                pay = new ZhifuBaoPay();
                break;
            case WeiXin:
                pay = new WXPay();
                break;
            default:
                break;
        }
        mCoinsType = coinsType;
        Logger.d(TAG + "::pageName = " + pageName + " toUserId = " + toUserId);
        if (pay != null) {
            // Registered before order runs, so any result the implementation reports, even a
            // failure during ordering, reaches this helper.
            pay.setResult(this);
            pay.order(activity.get(), money, coins, orderInfo, coinsType, pageName, toUserId, id, orderId);
        }
    }

    /**
     * 获取结果
     *
     * @param resultStatus 支付客户端返回的状态
     */
    public void getResult(final int resultStatus) {
        // Posted through MainThreadRunner with a delay argument of 100. The activity and pay are
        // read only when the task runs, so if clean happens in between, the task just logs.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = PaymentHelper.this.activity != null ? PaymentHelper.this.activity.get() : null;
                if (pay != null) {
                    pay.getResult(activity, resultStatus, mCoinsType);
                } else {
                    Logger.i(TAG, "未初始化支付对象，无法查询支付结果");
                }
            }
        }, 100);
    }

    /**
     * 退出时清空
     */
    public void clean() {
        // Clears the soft reference rather than nulling the field, so later get() calls return
        // null instead of throwing.
        pay = null;
        listener = null;
        if (activity != null) {
            activity.clear();
        }
    }

    //结果的回调
    @Override
    public void success(long money, long coins) {
        // A successful recharge first refreshes activity configuration, then broadcasts
        // rechargeSuccess carrying the credited coins.
        new ActivityConfigure().onGetHasActivity();
        PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.rechargeSuccess, coins));
        final AppCompatActivity currentActivity = activity.get();
        if (currentActivity != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt(Const.ARG_FROM_TYPE, mFromType);
            // rechargeResult 0 marks success; interrupt builds the same bundle layout with 3.
            bundle.putInt("rechargeResult", 0);
            bundle.putLong(Const.ARG_MONEY, money);
            bundle.putLong(Const.ARG_COINS, coins);
            bundle.putInt("coins_type", mCoinsType);
            //充值成功，打开结果页面或带结果返回
            Logger.i(TAG + "::success");
            // Either opens PayResultActivity for a result on the paying page, or returns the
            // bundle with RESULT_OK and finishes that page.
            if (mSuccessOpenResultPage) {
                MainThreadRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = PayResultActivity.getIntent(currentActivity, bundle);
                        currentActivity.startActivityForResult(intent, Const.REQUEST_CODE_PAY_RESULT);
                    }
                }, 100);
            } else {
                Intent intent = new Intent();
                intent.putExtras(bundle);
                currentActivity.setResult(Activity.RESULT_OK, intent);
                currentActivity.finish();
            }

        }
        // Runs immediately, before the delayed result-page task; that task keeps its own final
        // copy of the activity, so clearing the reference does not cancel it.
        clean();

    }

    @Override
    public void failed(int errorCode) {
        // The listener hears about the failure before any dialog is shown.
        if (listener != null) {
            listener.payFailed(errorCode);
        }
        AppCompatActivity activity = this.activity.get();
        if (activity != null) {
            CommonDialog dialog = new CommonDialog();
            // Code 400 shows a retry message, and dismissing it asks the listener to refresh
            // configuration and then cleans. For other codes with a live activity, this method
            // does not call clean, so pay and listener stay set.
            if (errorCode == 400) {
                dialog.setContent("充值活动发生变化，请重试");
                dialog.setOnDismissListener(new BaseDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.updateConfigure();
                        }
                        clean();
                    }
                });
            } else {
                dialog.setContent("支付失败!");
            }
            dialog.show(activity.getSupportFragmentManager(), "pay", false);
        } else {
            clean();
        }
    }

    @Override
    public void cancel(String message) {
        if (listener != null) {
            listener.payCancel();
        }
        AppCompatActivity activity = this.activity.get();

        if (activity != null) {
            Logger.i(TAG + " 弹出未支付弹框");
            CommonDialog dialog = new CommonDialog();
            // A null or empty message, which is what returnResultByState passes, falls back to the
            // user-cancelled string resource.
            if (TextUtils.isEmpty(message)) {
                dialog.setContent(activity.getString(R.string.user_cancel_recharge));
            } else {
                dialog.setContent(message);
            }
            dialog.show(activity.getSupportFragmentManager(), "pay", false);

        } else {
            Logger.i(TAG + " activity为空");

        }

        // Cleans whether or not a dialog could be shown.
        clean();

    }

    @Override
    public void interrupt(long paid, long coins) {
        // Uses the rechargeSuccess type, but with a coin count of 0 instead of the coins argument.
        PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.rechargeSuccess, 0L));
        AppCompatActivity activity = this.activity.get();
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(Const.ARG_FROM_TYPE, mFromType);
            // rechargeResult 3, against 0 in success, lets the result page tell an unconfirmed
            // payment apart from a confirmed one.
            bundle.putInt("rechargeResult", 3);
            bundle.putLong(Const.ARG_COINS, coins);
            bundle.putLong(Const.ARG_MONEY, paid);
            bundle.putInt("coins_type", mCoinsType);

            Intent intent = PayResultActivity.getIntent(activity, bundle);
            // Always opens the result page, whatever mSuccessOpenResultPage says.
            activity.startActivityForResult(intent, Const.REQUEST_CODE_PAY_RESULT);
        }
        clean();
    }

    /**
     * Opens the result page with fixed data (1000 coins, 1000 money, coins_type 0) without any
     * payment or stored state.
     */
    public void testRechargeSuccess(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt(Const.ARG_FROM_TYPE, Const.TYPE_FROM_VIDEO);
        bundle.putInt("rechargeResult", 0);
        bundle.putLong(Const.ARG_COINS, 1000);
        bundle.putLong(Const.ARG_MONEY, 1000);
        bundle.putInt("coins_type", 0);

        Intent intent = PayResultActivity.getIntent(activity, bundle);
        activity.startActivityForResult(intent, Const.REQUEST_CODE_PAY_RESULT);
    }

    /**
     * Same fixed data with rechargeResult 3, but without a coins_type entry.
     */
    public void testRechargeNotArrived(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putInt(Const.ARG_FROM_TYPE, Const.TYPE_FROM_VIDEO);
        bundle.putInt("rechargeResult", 3);
        bundle.putLong(Const.ARG_COINS, 1000);
        bundle.putLong(Const.ARG_MONEY, 1000);

        Intent intent = PayResultActivity.getIntent(activity, bundle);
        activity.startActivityForResult(intent, Const.REQUEST_CODE_PAY_RESULT);
    }

    /**
     * Calls payFailed(-2) directly on the given listener, which must be non-null.
     */
    public void testRechargeFailed(PayResultListener listener) {
        listener.payFailed(-2);
    }
}
