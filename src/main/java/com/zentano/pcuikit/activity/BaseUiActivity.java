/*
 * Puts each screen's layout inside a shared base layout that has a header (left, center and right
 * texts plus a divider) and a content container. onCreate builds this layout after BaseActivity's
 * setup, colors the status bar with themeColor when needChangeStatusBar is set, and calls initData
 * last. An exception view for load or network errors can be shown centered in the container; a new
 * one replaces the old, and tapping it calls onExceptionViewClicked.
 */
package com.zentano.pcuikit.activity;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

public abstract class BaseUiActivity extends BaseActivity {

    protected ViewGroup rootView;
    protected View headerLayout;
    protected TextView headerLeft, headerRight, headerCenter;
    protected View headerLine;
    protected FrameLayout containerView;
    private ViewGroup baseRootView;

    protected int themeColor;

    protected View exceptionView;

    /**
     * Read in beforeSetContentView, which runs before this class's onCreate body, so it has to be
     * changed in a field initializer or before that hook.
     */
    protected boolean needChangeStatusBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeColor = getThemeColor();
        initLayout();
        if (needChangeStatusBar) {
            // The content view's first child is the base root set in initLayout. Its system-window
            // fitting is turned off before the status bar is colored.
            ViewGroup rootView = getWindow().getDecorView().findViewById(android.R.id.content);
            View rootChild = rootView.getChildAt(0);
            rootChild.setFitsSystemWindows(false);
            StatusBarUtils.setColorForSwipeBack(this, themeColor, 0);
        }
        // Runs after the layout and status bar are ready, so initData can use every view.
        initData(savedInstanceState);
    }

    /**
     * 需要修改StatusBar的相关操作，最好在这个方法中进行修改
     */
    @Override
    protected void beforeSetContentView() {
        super.beforeSetContentView();
        if (needChangeStatusBar) {
            // Applied before the window is created, which BaseActivity ensures by calling this
            // hook first.
            setTheme(R.style.SwipeBackTheme);
        }
    }

    private void initLayout() {
        baseRootView = (ViewGroup) View.inflate(this, R.layout.base_layout, null);
        rootView = baseRootView.findViewById(R.id.root_view);
        headerLayout = rootView.findViewById(R.id.header_layout);
        headerLeft = headerLayout.findViewById(R.id.header_left);
        headerCenter = headerLayout.findViewById(R.id.header_center);
        headerRight = headerLayout.findViewById(R.id.header_right);
        headerLine = headerLayout.findViewById(R.id.header_line);

        containerView = baseRootView.findViewById(R.id.container);
        int layoutId = getLayoutId();
        // A layout id of 0 or less leaves the container empty, showing only the header.
        if (layoutId > 0) {
            View view = View.inflate(this, layoutId, null);
            if (view != null) {
                containerView.addView(view);
            }
        }

        setContentView(baseRootView);

        initContentView();
        initViewListener();
    }

    protected void initContentView() {
    }

    protected void initViewListener() {
        // By default the left header calls exitActivity through clickHeaderLeft, and the right
        // header does nothing.
        headerLeft.setOnClickListener(new CustomClickListener() {
            public void onSingleClick(View v) {
                clickHeaderLeft(v);
            }
        });

        headerRight.setOnClickListener(new CustomClickListener() {
            public void onSingleClick(View v) {
                clickHeaderRight(v);
            }
        });
    }

    /**
     * 点击回退按钮之后的 操作
     * 默认为finish，可重写
     *
     * @param v 左侧按钮
     */
    protected void clickHeaderLeft(View v) {
        exitActivity();
    }

    /**
     * 点击右侧按钮之后的 操作
     * 默认为点击无操作，重写，给具体的Activity需要时使用
     *
     * @param v 右侧按钮
     */
    protected void clickHeaderRight(View v) {
    }

    /**
     * Activity所对应的布局
     */
    protected abstract int getLayoutId();

    @ColorInt
    protected int getThemeColor() {
        return ContextCompat.getColor(this, R.color.color_bg);
    }

    protected void removeExceptionView() {
        // Each show call removes the previous exception view first, so at most one is in the
        // container.
        containerView.removeView(exceptionView);
    }

    /**
     * 数据异常的布局展示，例如加载失败，网络错误...
     *
     * @param layout 异常布局id
     */
    protected void showExceptionView(@LayoutRes int layout) {
        // Returns quietly if called before initLayout has built the container.
        if (containerView == null) return;
        removeExceptionView();
        exceptionView = View.inflate(this, layout, null);
        if (exceptionView == null) return;
        // The exception view is sized to its content and centered over the container's other
        // children.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        containerView.addView(exceptionView, params);

        Logger.d("showExceptionView view " + exceptionView + " , containerView " + containerView.getWidth() + "    " + containerView.getHeight());

        // 点击异常布局时回调
        exceptionView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onExceptionViewClicked();
            }
        });
    }

    protected void showExceptionView(View contentView) {
        if (containerView == null || contentView == null) return;

        removeExceptionView();
        // The given view is added as is, so it must not already have a parent, or addView throws.
        exceptionView = contentView;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        containerView.addView(exceptionView, params);

        // 点击异常布局时回调
        contentView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onExceptionViewClicked();
            }
        });
    }

    /**
     * 数据异常导致的加载异常界面，用户点击进行重试，例如调用initData等
     */
    protected void onExceptionViewClicked() {
    }

    /**
     * 在setContentView后调用，用于初始化数据
     */
    protected void initData(Bundle savedInstanceState) {
    }
}
