/*
 * Shows the gift-sending fragment in a dialog-style activity, and closes itself when a
 * closeGiftPage notification arrives. The static starters put the recipient id, channel name and
 * page name into the intent extras, and initFragment passes those extras unchanged to a new
 * GiftFragment as its arguments. The activity registers as a notification listener in onCreate and
 * unregisters in onDestroy. A close request that arrives while the activity is not resumed only
 * sets a flag, and the exit happens later in onActivityResult.
 */
package com.zentano.pcrtc.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.activity.BaseDialogActivity;
import com.zentano.pcuikit.util.Const;

public class GiftActivity extends BaseDialogActivity implements PcNotification.PcNotificationListener {
    private static final String TAG = "GiftActivity";
    /**
     * True only between onResume and onPause, and decides whether a close notification can exit at
     * once or must wait.
     */
    private boolean mOnResume = false;
    /**
     * Set when a close was requested while paused, so that the return from a child activity, such
     * as the recharge page, can finish the exit.
     */
    private boolean mNeedExit = false;

    public static void startActivity(Activity activity, long toUserId,String channelName,String pageName) {
        // A negative request code makes Android start the activity without delivering a result
        // back.
        startActivityForResult(activity, toUserId, channelName, pageName, -1);
    }

    public static void startActivityForResult(Activity activity, long toUserId, String channelName, String pageName, int requestCode) {
        if (activity == null) {
            Logger.w(TAG + "::startActivityForResult context is null!");
            return;
        }
        Intent intent = new Intent(activity, GiftActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong(Const.ARG_TO_USERID, toUserId);
        bundle.putString(Const.ARG_CHANNEL_NAME, channelName);
        bundle.putString(Const.ARG_PAGE_NAME,pageName);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
        // Zero animations make the dialog appear without a window transition.
        activity.overridePendingTransition(0,0);
    }

    @Override
    public Fragment initFragment() {
        GiftFragment fragment = new GiftFragment();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no extras the fragment gets no arguments, so GiftFragment.initData returns
            // early and never loads the recipient or channel.
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PcNotificationManager.getInstance().registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOnResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOnResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PcNotificationManager.getInstance().unRegisterListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mNeedExit) {
            exitActivity();
        }
    }

    @Override
    public void onNotification(PcNotification notification) {
        if (notification.type == PcNotification.PcNotifyType.closeGiftPage) {
            Logger.i(TAG + ":: onNotification closeGiftPage mOnResume = "+mOnResume);
            if (!mOnResume) {
                mNeedExit = true;
            } else {
                exitActivity();
            }
        }
    }
}
