/*
 * Wraps the support DialogFragment so that showing and dismissing log and swallow failures instead
 * of throwing. A static field records the FragmentManager of the most recent successful show.
 * show(FragmentManager, String) checks that field to skip a repeat show on the same manager, and
 * dismiss and onDismiss clear it, so the dialog can be shown on that manager again only after one
 * of them runs. Because the field is static, every instance and subclass shares it. onStart dims
 * what lies behind the dialog, and an optional dismiss listener fires once per setting.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.zentano.pclogger.Logger;

public class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "BaseDialogFragment";
    /**
     * Last manager passed to a successful show or showNow, and null after dismiss or onDismiss;
     * being shared, one dialog's record can block another dialog's show on the same manager.
     */
    public static FragmentManager fragmentManager;
    /**
     * onDismiss clears it after calling it, so it must be set again before each show to be
     * notified again.
     */
    protected OnDismissListener onDismissListener = null;

    @Override
    public void dismiss() {
        // With no attached manager the base dismiss has nothing to act on, so only the shared
        // record is cleared.
        if (getFragmentManager() == null) {
            fragmentManager = null;
            return;
        }

        try {
            super.dismiss();
        } catch (Throwable e) {
            Logger.e("dismiss exception " + e.toString());
        } finally {
            // Cleared in finally so that a dismiss that throws still allows a later show on the
            // same manager.
            fragmentManager = null;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getFragmentManager() != null) {
            try {
                super.onDismiss(dialog);
            } catch (Throwable e) {
                Logger.e("onDismiss exception " + e.toString());
            } finally {
                fragmentManager = null;
            }
        }

        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
            onDismissListener = null;
        }
        // Cleared here as well because the branch above is skipped when the fragment is already
        // detached from its manager.
        fragmentManager = null;

    }


    @Override
    public void show(FragmentManager manager, String tag) {
        Logger.i("BaseDialogFragment show manager = " + manager +  " tag = " + tag);
        // A repeat show on the recorded manager is ignored; for example, two shows in a row on one
        // manager with no dismiss between them add the dialog once.
        if (fragmentManager == manager) {
            return;
        }

        if (manager != null) {
            try {
                super.show(manager, tag);
                // Recorded only after super.show returns, so a show that throws keeps the previous
                // value and does not block a retry.
                fragmentManager = manager;
            } catch (Throwable e) {
                Logger.e("show tag " + tag + "" + "  , exception = " + e.toString());
            }
        }
    }


    @Override
    public void showNow(FragmentManager manager, String tag) {
        Logger.i("BaseDialogFragment showNow manager = " + manager +  " tag = " + tag);
        // Unlike show, this does not consult the recorded manager before showing.
        try {
            super.showNow(manager, tag);
            fragmentManager = manager;
        } catch (Exception e) {
            Logger.e("showNow tag " + tag + "" + "  , exception = " + e.toString());
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Dim amount of 0.4 for the content behind the dialog; subclasses that override
                // onStart keep it by calling super first.
                params.dimAmount = 0.4f;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        Activity activity = getActivity();
        // While the activity is null or finishing this is a no-op, so a dismissal during teardown
        // is dropped.
        if ( activity != null && !activity.isFinishing()) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int r;
        try {
            r = super.show(transaction, tag);
        } catch (Throwable e) {
            // If the normal show throws, the transaction is committed allowing state loss and that
            // commit's result is returned; if that commit also throws, -1 is returned.
            try {
                r = transaction.commitAllowingStateLoss();
            } catch (Throwable t) {
                r = -1;
                Logger.e("commitAllowingStateLoss tag = " + tag + "" + " but throwable = " + t.toString());
            }
            Logger.e("try to show dialog tag = " + tag + "" + " but throwable = " + e.toString());
        }
        return r;
    }

    public OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * The interface On dismiss listener.
     */
    public interface OnDismissListener {
        /**
         * On dismiss.
         *
         * @param dialog the dialog
         */
        void onDismiss(DialogInterface dialog);
    }
}
