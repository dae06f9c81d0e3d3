/*
 * Schedules a delayed check that posts a newVirtualCall notification unless the user has recharged
 * or is a seller. The constructor stores the delay in a static field and builds the runnable, and
 * start() posts it to the main thread after that delay. While the app is in the background, an RTC
 * session has been created, no user is logged in, or an upgrade dialog is showing, the runnable
 * calls start() again instead of notifying, so it keeps retrying.
 */
package com.zentano.sutang.virtualcall;

import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.thread.MainThreadRunner;
import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.PcRtcManager;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.sutang.CustomApplication;
import com.zentano.sutang.upgrade.UpgradeManager;

public class VirtualCallHelper {
    private static final String TAG = "VirtualCallHelper";
    /**
     * Static, so it is shared by every instance and holds the delay set by the most recent
     * constructor that got past its early return.
     */
    public static long mDuration = 0;
    public static boolean mUserHasRecharged = false;
    public static UserEntity mVirtualCallUser = null;

    private Runnable mRunnable;

    public VirtualCallHelper(boolean canVirtualCall, long duration) {
        Logger.i(TAG + "::cInit canVirtualCall = " + canVirtualCall + " duration = " + duration);
        // When virtual calls are off or the duration is negative, no runnable is built and
        // mDuration is left unchanged.
        if (!canVirtualCall || duration < 0) {
            return;
        }
        // The duration arrives in seconds and is stored in milliseconds, so 30 becomes 30000.
        mDuration = duration * 1000;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG + "::Runnable mUserHasRecharged = " + mUserHasRecharged);
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                // A recharge or a seller account ends the cycle for good, with no retry and no
                // notification.
                if (mUserHasRecharged) {
                    return;
                }
                if (userEntity != null && userEntity.isSeller()) {
                    return;
                }
                if (CustomApplication.isRunInBackground || PcRtcManager.createSuccess || userEntity == null || UpgradeManager.sShowingDialog) {
                    Logger.d(TAG + "::restart runnable");
                    // not a good moment to show the call, try again after another delay
                    start();
                    return;
                }
                Logger.d(TAG + "::open virtual call");
                PcNotificationManager.getInstance().notifyData(new PcNotification(PcNotification.PcNotifyType.newVirtualCall, null));
            }
        };
    }

    public void start() {
        if (mDuration < 0) {
            return;
        }
        MainThreadRunner.run(mRunnable, mDuration);
    }
}
