/*
 * Shows a dialog fragment that can't be cancelled, holding a running LoadingView and one line of
 * text. Content set before the view exists is stored in mContent and applied by init from
 * onViewCreated; updateContent also writes straight to the view once it is bound. Both dismiss
 * paths stop the animation first. show, dismiss and dismissAllowingStateLoss log failures instead
 * of throwing.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.view.LoadingView;

public class WithdrawLoadingDialog extends DialogFragment {

    private TextView vContent;
    private String mContent;
    private LoadingView mLoadingView;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                Point displaySize = ScreenUtils.getScreenSize();
                // Width is the screen width minus 116 dp, and height wraps the content.
                window.setLayout(displaySize.x - ScreenUtils.dp2Px(116), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(R.style.LoadingDialogAnimation);
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.4f;
                params.flags |= 2;
                window.setAttributes(params);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            // The user can't close it with back or an outside touch, so it closes only through
            // code.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        return inflater.inflate(R.layout.layout_withdraw_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = (LoadingView) view.findViewById(R.id.vLoading);
        mLoadingView.start();
        vContent = (TextView) view.findViewById(R.id.vContent);

        init();
    }

    private void init() {
        mLoadingView.start();
        // Null or empty content keeps the text that the layout already has.
        if (!TextUtils.isEmpty(mContent)) {
            vContent.setText(mContent);
        }
    }

    @Override
    public void dismiss() {
        // The animation is stopped even when the dismiss that follows fails.
        stopLoading();
        try {
            super.dismiss();
        } catch (Throwable e) {
            Logger.e("dismiss exception " + e.toString());
        }

    }

    private void stopLoading() {
        // Null until onViewCreated, so dismissing earlier skips the stop.
        if (mLoadingView != null) {
            mLoadingView.stop();
        }
    }

    /**
     * Chained setter for use before show; it does not touch the view.
     */
    public WithdrawLoadingDialog setContent(String content) {
        this.mContent = content;
        return this;
    }

    public void updateContent(String content) {
        this.mContent = content;
        // Before the view is bound, only the field is set, and init applies it later.
        if (vContent != null) {
            vContent.setText(content);
        }

    }

    @Override
    public void dismissAllowingStateLoss() {
        stopLoading();
        try {
            super.dismissAllowingStateLoss();
        } catch (Throwable e) {
            Logger.e("dismissAllowingStateLoss exception " + e.toString());
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A null manager shows nothing and logs nothing.
        if (manager != null) {
            try {
                super.show(manager, tag);
            } catch (Throwable e) {
                Logger.e("show tag " + tag + "  , exception = " + e.toString());
            }
        }
    }
}
