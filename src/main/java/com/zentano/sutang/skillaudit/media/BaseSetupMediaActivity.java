/*
 * Base for media setup screens shown as a panel. onCreate builds and attaches the presenter,
 * inflates a shared shell layout and puts the subclass layout into its container. It fills the
 * title, description and example image from abstract hooks, then slides the panel up. The
 * presenter reports back through onUploadCallback, which toggles vFinish, and
 * onSaveToLocalSuccess, which sets RESULT_OK and exits. vFinish's enabled state decides the back
 * path: with it enabled, back or cancel asks for confirmation; otherwise exitActivity slides the
 * panel down and finishes after 200 ms.
 */
package com.zentano.sutang.skillaudit.media;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BaseActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.Utils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.sutang.R;
import com.trello.rxlifecycle2.LifecycleTransformer;

import java.util.List;

public abstract class BaseSetupMediaActivity<P extends BasePresenter<V>, V extends IBaseView> extends BaseActivity implements
        IBaseSetupMediaView {

    public static final String INTENT_RESULT_CONTENT = "intent_result_content";

    protected P presenter;

    protected V view;

    protected TextView vDesc;

    protected TextView vTitle;

    protected TextView vCancel;

    protected TextView vFinish;

    protected ImageView vExampleImg;

    protected FrameLayout vContainer;

    protected ViewGroup vRootView;

    protected ViewGroup vBaseRootLayout;

    protected ViewGroup vPanelLayout;


    /**
     * Called in onCreate before super.onCreate, so it cannot rely on views or on state the base
     * activity sets up.
     */
    protected abstract P initPresenter();

    /**
     * A null presenter or a null view skips attaching in onCreate.
     */
    protected abstract V createView();

    /**
     * Layout inflated into vContainer inside the shared shell.
     */
    protected abstract int getLayoutId();

    @NonNull
    protected abstract String titleText();

    protected abstract String descText();

    @DrawableRes
    protected abstract int examImage();

    /**
     * Width and height passed to the image loader's resize for the example image.
     */
    protected abstract int getExamImageWidth();

    protected abstract int getExamImageHeight();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Presenter and view are created and attached before super.onCreate and before any view
        // exists, so work done on attach cannot touch views.
        presenter = initPresenter();
        view = createView();
        if (presenter != null && view != null) {
            presenter.onAttachView(view);
        }

        super.onCreate(savedInstanceState);
        // The theme is set before initView inflates the layouts, so the inflated views pick it up.
        setTheme(R.style.TransparentNoScreenTheme);
        setSwipeBackEnable(false);
        initView();
        initData(savedInstanceState);
    }


    /**
     * Order matters: the subclass layout is added to vContainer before setContentView, and the
     * findViewById lookups in initContentView need the content view set, so initContentView and
     * initViewListener run after it.
     */
    private void initView() {
        vBaseRootLayout = (ViewGroup) View.inflate(this, R.layout.activity_setup_media, null);
        vRootView = (ViewGroup) vBaseRootLayout.findViewById(R.id.root_view);
        View view = View.inflate(this, getLayoutId(), null);
        vContainer = (FrameLayout) vBaseRootLayout.findViewById(R.id.vContainer);
        vContainer.addView(view);
        setContentView(vBaseRootLayout);
        initContentView();
        initViewListener();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Utils.convertActivityToTranslucent(this);
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.transparent), 0);
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void initContentView() {
        vPanelLayout = (ViewGroup) findViewById(R.id.vPanelLayout);
        vCancel = (TextView) findViewById(R.id.vCancel);
        vTitle = (TextView) findViewById(R.id.vTitle);
        vDesc = (TextView) findViewById(R.id.vDesc);
        vExampleImg = (ImageView) findViewById(R.id.vExampleImg);
        vFinish = (TextView) findViewById(R.id.vFinish);

        // Slides the panel from one full own height below its place up into position over 200 ms.
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);  //平移动画
        translate.setDuration(200);
        vPanelLayout.setVisibility(View.VISIBLE);
        vPanelLayout.startAnimation(translate);

        vTitle.setText(titleText());
        vDesc.setText(descText());
        // The example image is loaded from the drawable returned by examImage and scaled to the
        // subclass's width and height.
        ImageLoader.getInstance().load(examImage()).resize(getExamImageWidth(), getExamImageHeight()).into(vExampleImg);
    }

    protected void initViewListener() {
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBack();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.onDetachView();
            presenter = null;
        }

        dismissDialog();
        super.onDestroy();
    }

    @Override
    public LifecycleTransformer bindLifecycle() {
        return bindToLifecycle();
    }

    @Override
    public void showDialog() {
        // Progress dialog with the uploading message; mContext is inherited from BaseActivity.
        DialogMaker.showProgressDialog(mContext, getString(R.string.tips_uploading), null);
    }

    @Override
    public void dismissDialog() {
        DialogMaker.dismissProgressDialog();
    }

    /**
     * Success enables vFinish and failure disables it; the operation-failed dialog is shown only
     * when no network is detected.
     */
    @Override
    public void onUploadCallback(boolean success) {
        DialogMaker.dismissProgressDialog();
        if (success) {
            vFinish.setEnabled(true);
        } else {
            if (!ApiUtil.isNetworkConnected()) {
                CommonDialogUtils.showOperationFailedDialog(this);
            }
            vFinish.setEnabled(false);
        }
    }

    @Override
    public void onSaveToLocalSuccess(List<String> localMediaPath) {
        // Sets RESULT_OK with no data intent, then leaves through the animated exit.
        setResult(Activity.RESULT_OK);
        exitActivity();
    }

    @Override
    protected void exitActivity() {
        // Without the panel there is nothing to animate, so the base exit runs directly.
        if (vPanelLayout == null) {
            super.exitActivity();
            return;
        }
        // Reverse of the entry slide: moves the panel down by its own height while it is set to
        // GONE.
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);  //平移动画
        translate.setDuration(200);
        vPanelLayout.setVisibility(View.GONE);
        vPanelLayout.startAnimation(translate);
        // Finishes after the 200 ms animation; the isFinishing check stops a second finish if the
        // activity is already closing.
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
        // Zero transition resources remove the system exit animation, so only the panel slide is
        // seen.
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back goes through onBack, so the hardware back key and the cancel button behave the
        // same.
        onBack();
    }


    protected void onBack() {
        // An enabled vFinish is treated as unsaved work, so the user confirms before leaving.
        if (vFinish.isEnabled()) {
            showBackTip();
        } else {
            exitActivity();
        }
    }

    private void showBackTip() {
        // Bottom dialog with exit and continue-edit buttons; only the positive button exits, and
        // cancel leaves the screen open.
        new BottomTipDialog().setTitle(getString(R.string.exit_edit_tip)).setOk(getString(R.string.common_exit)).setCancel(getString(R.string.continue_edit))
                .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitActivity();
                    }
                }).show(getSupportFragmentManager(), "showBackTip");
    }
}
