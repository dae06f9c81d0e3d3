/*
 * Base for dialogs that slide up from the bottom of the screen. It wraps each subclass layout in a
 * shared frame and sizes the window to full width at the bottom. Subclasses supply getLayoutId and
 * fill in the view through the initView, initListener and initData hooks, which run in that order
 * while the view is being created.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zentano.pcuikit.R;

/**
 * 通用底部弹出框
 */
public abstract class CommonBottomDialog extends BaseDialogFragment {
    private View vBaseRootView;
    protected View vRootLayout;
    protected FrameLayout vContainer;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Applied on every start: full width, height wrapping the content, bottom gravity,
                // and a 0.4 dim behind the window over a transparent background.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                //设置动画
                window.setWindowAnimations(R.style.BottomUpAnimation);

                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.4F;
                attributes.gravity = Gravity.BOTTOM;
                attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(attributes);

                //设置背景透明
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        initLayout(inflater, container);
        return vBaseRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        vBaseRootView = inflater.inflate(R.layout.layout_base_bottom_dialog, container, false);
        vRootLayout = vBaseRootView.findViewById(R.id.vRootLayout);
        vContainer = vBaseRootView.findViewById(R.id.vContainer);
        // The subclass layout is attached inside vContainer, and the hooks get vContainer as their
        // root, so findViewById calls from subclasses search only within vContainer.
        View.inflate(getContext(), getLayoutId(), vContainer);
        initView(vContainer);
        initListener(vContainer);
        initData();
    }


    /**
     * 子布局
     */
    protected abstract int getLayoutId();

    protected void initView(View view) {
    }

    protected void initListener(View view) {
    }

    protected void initData() {
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        //先关闭之前的弹框再重新显示
        dismissAllowingStateLoss();
        // dismissAllowingStateLoss is used so the dismissal does not fail when the host has
        // already saved its state.
        super.show(fragmentManager, tag);
    }
}
