/*
 * Declares how the recharge center, quick recharge, coin log and balance screens are opened from
 * an activity.
 */
package com.zentano.pcpay;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface IPcPay {
    void openRechargeCenter(@NonNull Activity activity);

    void openFastRecharge(@NonNull Activity activity);

    void openCoinsLog(@NonNull Activity activity);

    void openBalance(@NonNull Activity activity);
}
