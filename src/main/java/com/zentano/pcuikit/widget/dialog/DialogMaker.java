/*
 * Keeps at most one progress dialog in a static field. Every overload funnels into the
 * five-argument showProgressDialog. It first dismisses the current dialog, skips a null or
 * finishing-activity context, then configures, records and shows the new one.
 * dismissProgressDialog clears the field before dismissing, so nothing stays recorded even when
 * the dismiss throws.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Activity;
import android.content.Context;

import com.zentano.pclogger.Logger;

/**
 * One shared progress dialog. Showing a new one closes the previous; with a timeout the dialog
 * closes itself after that many milliseconds and the listener is told.
 */
public class DialogMaker {
    /**
     * Most recently shown dialog; null after dismissProgressDialog.
     */
    private static ProgressDialog sProgressDialog;

    public static ProgressDialog showProgressDialog(Context context, String message) {
        // Defaults: cancelable, no timeout (-1) and no listener.
        return showProgressDialog(context, message, true, -1, null);
    }

    public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
        return showProgressDialog(context, message, cancelable, -1, null);
    }

    public static ProgressDialog showProgressDialog(Context context, String message,
                                                    ProgressDialog.OnTimeoutListener listener) {
        // With -1 as the timeout, this listener is never registered, since the full version sets
        // it only for timeout >= 0.
        return showProgressDialog(context, message, true, -1, listener);
    }

    public static ProgressDialog showProgressDialog(Context context, String message, long timeout,
                                                    ProgressDialog.OnTimeoutListener listener) {
        return showProgressDialog(context, message, true, timeout, listener);
    }

    /**
     * A negative timeout keeps the dialog up until dismissProgressDialog.
     */
    public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable,
                                                    long timeout, ProgressDialog.OnTimeoutListener listener) {
        // Runs even when no new dialog follows, so a rejected call still closes the old one.
        dismissProgressDialog();
        // A finishing activity can't show a window; null is returned and nothing is recorded.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context, message);
        dialog.setCancelable(cancelable);
        // Touches outside never close it, whatever cancelable is.
        dialog.setCanceledOnTouchOutside(false);
        // 0 is passed on as a timeout; only negatives mean no auto-dismiss.
        if (timeout >= 0) {
            dialog.setAutoDismiss(true, timeout);
            dialog.setOnTimeoutListener(listener);
        }
        sProgressDialog = dialog;
        dialog.show();
        return dialog;
    }

    public static void dismissProgressDialog() {
        ProgressDialog dialog = sProgressDialog;
        // Cleared before dismissing, so a failing dismiss still leaves nothing recorded.
        sProgressDialog = null;
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Any exception from the dismiss is logged, not thrown.
            Logger.e("dismissProgressDialog exception = " + e.toString());
        }
    }

    public static boolean isShowing() {
        // A dialog that timed out and closed itself stays recorded, so its isShowing is checked
        // too.
        return sProgressDialog != null && sProgressDialog.isShowing();
    }
}
