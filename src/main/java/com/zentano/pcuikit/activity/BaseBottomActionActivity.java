/*
 * Bottom-sheet style activity that hosts a presenter. onCreate wraps the subclass layout from
 * getLayoutId inside a shared frame, makes the window translucent with a transparent status bar
 * and slides vPanelLayout up. initData runs last. Exiting slides the panel down for 200 ms and
 * then finishes with no system transition. The back key triggers that exit, and so does a tap
 * outside the panel when mCanceledOnTouchOutside is true.
 */
package com.zentano.pcuikit.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.Utils;
import com.trello.rxlifecycle2.LifecycleTransformer;

public abstract class BaseBottomActionActivity<P extends BasePresenter<V>, V extends IBaseView> extends
        BasePresenterWithoutUiActivity<P, V> {
    protected ViewGroup vPanelLayout;
    /**
     * Defaults to false; a subclass sets it to true to let taps outside the panel close the
     * activity.
     */
    protected boolean mCanceledOnTouchOutside;

    protected ViewGroup vBaseRootLayout;
    protected ViewGroup vRootView;
    protected FrameLayout vContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.BottomActionTheme);
        // Swipe-back is off because this screen closes through its own slide-down exit.
        setSwipeBackEnable(false);
        initView();
        initData(savedInstanceState);
    }

    @Override
    public LifecycleTransformer bindLifecycle() {
        return this.bindToLifecycle();
    }

    private void initView() {
        vBaseRootLayout = (ViewGroup) View.inflate(this, R.layout.activity_bottom_action, null);
        vRootView = vBaseRootLayout.findViewById(R.id.vRootView);

        // The subclass layout goes into vContainer before setContentView, so both are attached
        // together.
        View view = View.inflate(this, getLayoutId(), null);
        vContainer = vBaseRootLayout.findViewById(R.id.vContainer);
        vContainer.addView(view);

        setContentView(vBaseRootLayout);

        // Both hooks run after setContentView, so findViewById can reach the inflated views.
        initContentView();
        initViewListener();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.convertActivityToTranslucent(this);
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.transparent), 0);
    }

    protected void initContentView() {
        vPanelLayout = findViewById(R.id.vPanelLayout);
        // Moves the panel from one full panel height below its place (Y 1.0 of itself) up to 0
        // over 200 ms.
        TranslateAnimation animIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
        animIn.setDuration(200);
        vPanelLayout.setVisibility(View.VISIBLE);
        vPanelLayout.startAnimation(animIn);
    }

    @Override
    protected void exitActivity() {
        // If the panel was never found, the activity closes without animating.
        if (vPanelLayout == null) {
            super.exitActivity();
            return;
        }

        TranslateAnimation animIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        animIn.setDuration(200);
        // The panel is set to GONE so it stays hidden after the slide-down ends. The finish posted
        // after 200 ms matches the animation length, and the isFinishing check stops a second
        // finish.
        vPanelLayout.setVisibility(View.GONE);
        vPanelLayout.startAnimation(animIn);
        vPanelLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 200);
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the system transition so only the panel's own slide is seen.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP counts, and onTouchEvent receives only touches that no child view
        // consumed.
        if (mCanceledOnTouchOutside && event.getAction() == MotionEvent.ACTION_UP) {
            if (isOutsideView(vPanelLayout, event)) {
                exitActivity();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back runs the animated exit instead of the default finish.
        exitActivity();
    }

    protected void initViewListener() {
    }

    protected abstract int getLayoutId();

    protected void initData(Bundle savedInstanceState) {
    }
}
