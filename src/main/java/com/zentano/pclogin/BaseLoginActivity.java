/*
 * Base class for login screens built on the presenter activity. During creation it makes the
 * status bar translucent, moves the header below the bar and sets the root background. It inflates
 * a plant overlay from a ViewStub on first use, and its dialog dismissal also closes the shared
 * progress dialog.
 */
package com.zentano.pclogin;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.zentano.pclogin.common.base.IBaseLoginView;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.widget.dialog.DialogMaker;

public abstract class BaseLoginActivity<P extends BasePresenter<V>, V extends IBaseLoginView>
        extends BasePresenterActivity<P, V> implements IBaseLoginView {
    private View vPlantLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base onCreate already sees false.
        needChangeStatusBar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTranslucentForCoordinatorLayout(this, 0);
        //设置头部高度
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
        // The header's parent must be a RelativeLayout for this cast. The margin equal to the
        // status bar height keeps the header out from under the translucent bar.
        layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(this);
        rootView.setBackgroundColor(getResources().getColor(R.color.sutang_color_6));
    }

    private void showPlantLayout() {
        // A ViewStub can be inflated only once, so the inflated view is cached and later calls
        // only make it visible again.
        if (vPlantLayout == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.vViewStub);
            viewStub.setLayoutResource(R.layout.layout_login_plant);
            vPlantLayout = viewStub.inflate();
        }
        vPlantLayout.setVisibility(View.VISIBLE);
    }

    public void hidePlantLayout() {
        // Does nothing until the overlay has been shown at least once.
        if (vPlantLayout != null) {
            vPlantLayout.setVisibility(View.GONE);
        }
    }

    protected void removeRootBg() {
        if (rootView != null) {
            rootView.setBackground(null);
        }
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
        // Also closes the progress dialog held by DialogMaker, beyond whatever the base class
        // dismisses.
        DialogMaker.dismissProgressDialog();
    }
}
