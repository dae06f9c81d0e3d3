/*
 * Shows a loading indicator as a dialog fragment that can't be cancelled and has a transparent
 * background. The static show methods create an instance, commit it through the given
 * FragmentManager and attach the delay as an argument. onViewCreated then hides the inflated view
 * for that delay and starts a fixed timeout that dismisses the dialog through mHandler. An
 * explicit dismiss removes that pending timeout, so both paths share mHandler and mRunnable.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.Constants;

public class LoadingDialog extends BaseDialogFragment {

    private static final String TAG = "LoadingDialog";
    private static final String KEY_DELAY_SHOWING = "KEY_DELAY_SHOWING";

    /**
     * Timeout in milliseconds: 10 * 1000 = 10 s, counted from onViewCreated rather than from show;
     * no method here changes it.
     */
    private long mTimeout = 10 * 1000;
    /**
     * Null until onViewCreated creates it, which is why dismiss checks it before removing the
     * timeout.
     */
    private Handler mHandler;

    public static LoadingDialog newInstance() {
        LoadingDialog fragment = new LoadingDialog();
        return fragment;
    }

    /**
     * Timeout action. It may fire after the host state is saved, where dismiss() would throw and
     * leave the dialog in place, so the state loss is allowed. Errors are logged rather than
     * raised.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                dismissAllowingStateLoss();
            } catch (Throwable e) {
                Logger.e("try to dismiss dialog error " + e.toString());
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so the dialog built there already uses the loading style.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.LoadingDialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.LoadingDialogAnimation);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Neither back nor a touch outside closes it, so it closes through dismiss or the timeout.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.LoadingDialogAnimation);
            }
        }
    }

    public static LoadingDialog show(FragmentActivity activity, String label, int delayShowingMs) {
        return show(activity.getSupportFragmentManager(), label, delayShowingMs);
    }

    public static LoadingDialog show(FragmentManager manager, String label, int delayShowingMs) {
        // Returns null and shows nothing when manager is null or is the same object as the
        // inherited fragmentManager field.
        if (manager == null || fragmentManager == manager) {
            return null;
        }

        Logger.d("dialog show tag = " + label + " , delayShowingMs = " + delayShowingMs);

        LoadingDialog dialog = newInstance();
        try {
            dialog.show(manager, label);
            // Arguments are set only for a positive delay. For 0 or a negative value none are set
            // and onViewCreated falls back to Constants.DIALOG_DELAY_SHOWING_TIME, so passing 0
            // keeps that default delay unless the constant itself is 0 or less.
            if (delayShowingMs > 0) {
                // set delayShowingMs argument
                Bundle args = new Bundle();
                args.putInt(KEY_DELAY_SHOWING, delayShowingMs);
                dialog.setArguments(args);
            }
        } catch (Exception e) {
            // A failed show is logged and the instance is still returned, not null.
            Logger.e("LoadingDialog show tag = " + label + "  ,exception = " + e.toString());
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get delayShowingMs argument
        Bundle args = getArguments();
        // Example: show(manager, "x", 500) stores 500, so the view stays hidden for 500 ms; with
        // no arguments the constant is used.
        int delayShowingMs = Constants.DIALOG_DELAY_SHOWING_TIME;
        if (args != null) {
            delayShowingMs = args.getInt(KEY_DELAY_SHOWING, Constants.DIALOG_DELAY_SHOWING_TIME);
        }
        // INVISIBLE keeps the view's layout space, so the dialog keeps its size when the view
        // turns visible.
        if (delayShowingMs > 0) {
            // set invisible, not gone
            view.setVisibility(View.INVISIBLE);
            // post delayed showing action
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            }, delayShowingMs);
        }

        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, mTimeout);
    }

    @Override
    public void dismiss() {
        if (mHandler != null) {
            // Removes the pending timeout so it does not call dismissAllowingStateLoss after this
            // dismissal.
            mHandler.removeCallbacks(mRunnable);
        }
        super.dismiss();
    }
}
