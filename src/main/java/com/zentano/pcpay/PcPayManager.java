/*
 * Single entry point for opening the payment screens. Callers take the lazily created shared
 * instance from getInstance and call one of the four open methods. Each method builds the target
 * activity's intent and starts it.
 */
package com.zentano.pcpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.zentano.pcpay.coinslog.CoinsLogsActivity;
import com.zentano.pcpay.fastrecharge.FastRechargeDialogActivity;
import com.zentano.pcpay.rechargecenter.RechargeCenterActivity;
import com.zentano.pcpay.wallet.WalletActivity;

public class PcPayManager implements IPcPay {
    public static final String ARG_ADD_COINS = "addCoins";
    private static PcPayManager sIntance;
    private PcPayManager() {
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both passed the first check from each creating an instance.
     */
    public static PcPayManager getInstance() {
        if (sIntance == null) {
            synchronized (PcPayManager.class) {
                if (sIntance == null) {
                    sIntance = new PcPayManager();
                }
            }
        }
        return sIntance;
    }

    @Override
    public void openRechargeCenter(@NonNull Activity activity) {
        // Starts from the application context rather than the activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is set, since starting an activity from a non-activity context
        // requires it. The caller's local class name is passed to the recharge center.
        Context context = activity.getApplicationContext();
        Intent intent = RechargeCenterActivity.newIntent(activity, 0, activity.getLocalClassName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openFastRecharge(@NonNull Activity activity) {
        FastRechargeDialogActivity.startActivity(activity, true, 0);
    }

    @Override
    public void openCoinsLog(@NonNull Activity activity) {
        activity.startActivity(CoinsLogsActivity.newIntent(activity));
    }

    @Override
    public void openBalance(@NonNull Activity activity) {
        activity.startActivity(WalletActivity.newIntent(activity));
    }
}
