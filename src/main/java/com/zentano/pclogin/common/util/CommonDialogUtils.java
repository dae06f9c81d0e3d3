/*
 * Builds CommonDialog instances with a single got-it button and shows them on an activity's
 * support fragment manager.
 */
package com.zentano.pclogin.common.util;

import android.support.v4.app.FragmentActivity;

import com.zentano.pclogin.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.dialog.CommonDialog;

public class CommonDialogUtils {
    public static void showOperationFailedDialog(FragmentActivity activity) {
        // Shows a no-network image padded 112 dp above a fixed operation-failed message, under the
        // fragment tag "operationFailed".
        new CommonDialog().setContentTop(activity.getResources().getDrawable(R.drawable.tips_no_net_work))
                .setContentTopPadding(ScreenUtils.dp2Px(112.0F))
                .setContent(activity.getString(R.string.operation_failed))
                .setOk(activity.getString(R.string.got_it))
                .show(activity.getSupportFragmentManager(), "operationFailed");
    }

    /**
     * Shows the caller's message as given, under the fragment tag "ErrorMsg".
     */
    public static void showErrorMsgDialog(FragmentActivity activity, String errorMsg) {
        new CommonDialog().setContent(errorMsg)
                .setOk(activity.getString(R.string.got_it))
                .show(activity.getSupportFragmentManager(), "ErrorMsg");
    }
}
