/*
 * Shows a full-screen AppCompat progress dialog built from a given layout, with an optional
 * message. The message is kept in mMessage and written to the view by showMessage once onCreate
 * has bound it. A Handler timer, posted in onCreate and re-posted on every show, dismisses the
 * dialog after mTimeout when auto-dismiss is on and then calls the timeout listener once. An
 * explicit dismiss removes that timer.
 */
package com.zentano.pcuikit.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;

public class ProgressDialog extends AppCompatDialog{

    private TextView message;
    private String mMessage;
    /**
     * Off by default, so the timer fires but does nothing until setAutoDismiss(true, ...) is
     * called.
     */
    private boolean mAutoDismiss;

    private int mLayoutId;
    private View vProgressLayout;
    private ProgressBar vProgress;
    private long mTimeout = 15 * 1000;
    private Handler mHandler;
    private OnTimeoutListener mOnTimeoutListener;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The dialog is dismissed only if it is still showing. The listener is cleared
                // after one call, so a later timeout does not call it again.
                if (mAutoDismiss && isShowing()) {
                    dismiss();
                    if (mOnTimeoutListener != null) {
                        mOnTimeoutListener.onTimeout();
                        mOnTimeoutListener = null;
                    }
                }
            } catch (Throwable e) {
                Logger.e("try to dismiss dialog error " + e.toString());
            }
        }
    };

    public ProgressDialog(Context context) {
        this(context, R.style.ThemeDialog, R.layout.layout_progress_dialog);
    }

    public ProgressDialog(Context context, String message) {
        this(context, R.style.ThemeDialog, R.layout.layout_progress_dialog);
        setMessage(message);
    }

    public ProgressDialog(Context context, int layoutResID, String message) {
        this(context, R.style.ThemeDialog, layoutResID);
        setMessage(message);
    }

    public ProgressDialog(@NonNull Context context, @StyleRes int themeResId, int layoutId) {
        super(context, themeResId);
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Makes the window fill the screen in both directions.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
        mLayoutId = layoutId;
    }

    /**
     * Only stores the text. Before onCreate it appears on creation; after that, use
     * updateLoadingMessage to refresh the view.
     */
    public void setMessage(String message) {
        mMessage = message;

    }

    public void updateLoadingMessage(String message) {
        mMessage = message;
        showMessage();
    }


    /**
     * A negative timeout keeps the current value. The timer starts on each show, so call this
     * before show.
     */
    public void setAutoDismiss(boolean autoDismiss, long timeout) {
        mAutoDismiss = autoDismiss;
        if (timeout >= 0) {
            mTimeout = timeout;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayoutId);

        // A layout without vMessage leaves message null, and showMessage then does nothing.
        message = (TextView) findViewById(R.id.vMessage);
        vProgressLayout = findViewById(R.id.vProgressLayout);
        vProgress = (ProgressBar) findViewById(R.id.vProgress);

        showMessage();

        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, mTimeout);
    }

    private void showMessage() {
        if (message == null) {
            return;
        }

        // A null or empty message hides the TextView with GONE, which also frees its space.
        if (!TextUtils.isEmpty(mMessage)) {
            message.setVisibility(View.VISIBLE);
            message.setText(mMessage);
        } else {
            message.setVisibility(View.GONE);
        }

    }

    @Override
    public void dismiss() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.dismiss();
    }

    @Override
    public void show() {
        try {
            super.show();
            // On the first show, onCreate runs inside super.show and posts the timer, so it is
            // removed here before posting again, leaving one pending timeout.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, mTimeout);
            }
        } catch (Exception e) {
            // A failed show is logged, not thrown, and the timer is not restarted.
            Logger.e("show showProgressDialog   , exception = " + e.toString());
        }
    }

    public void setOnTimeoutListener(OnTimeoutListener listener) {
        mOnTimeoutListener = listener;
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }
}
