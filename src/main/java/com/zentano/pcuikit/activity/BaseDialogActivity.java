/*
 * Translucent, dialog-like activity whose content is a fragment from initFragment, placed in a
 * bottom content area sized by getContentHeight. The fragment is added only on a fresh start. A
 * tap outside the content sets RESULT_CANCELED and slides the content down for 200 ms before
 * finishing with no system transition. The back key does nothing.
 */
package com.zentano.pcuikit.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.Utils;

public abstract class BaseDialogActivity extends BaseActivity {

    private FrameLayout vContentLayout;
    private ViewGroup vRootLayout;

    /**
     * Defaults to true, unlike the bottom-action base.
     */
    protected boolean mCanceledOnTouchOutside = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_dialog);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.convertActivityToTranslucent(this);
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.transparent), 0);

        vRootLayout = findViewById(R.id.vRootLayout);
        vContentLayout = findViewById(R.id.vContentLayout);
        // Changes the height in the existing layout params before the first layout pass, so the
        // size applies without setLayoutParams.
        vContentLayout.getLayoutParams().height = getContentHeight();
        // On recreation the fragment is not added again, which avoids a second copy in
        // vContentLayout.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.vContentLayout, initFragment());
            transaction.commit();
        }
    }


    /**
     * 内容区域高度，默认334dp
     */
    public int getContentHeight() {
        // 334 dp converted to pixels; override to use a different content height.
        return ScreenUtils.dp2Px(334);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees each touch before child views, so an outside tap is caught even
        // over other views; the event is still passed on afterwards.
        if (mCanceledOnTouchOutside && ev.getAction() == MotionEvent.ACTION_UP) {
            if (isOutsideView(vContentLayout, ev)) {
                setResult(RESULT_CANCELED);
                exitActivity();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The empty body ignores the back key, so the dialog closes only through an outside tap or
     * exitActivity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void exitActivity() {
        if (vContentLayout == null) {
            super.exitActivity();
            return;
        }

        TranslateAnimation animIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        animIn.setDuration(200);
        // As in the bottom-action base, the content is hidden and slid down, and finish runs after
        // the 200 ms animation.
        vContentLayout.setVisibility(View.GONE);
        vContentLayout.startAnimation(animIn);
        vContentLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 200);
    }


    public abstract Fragment initFragment();
}
