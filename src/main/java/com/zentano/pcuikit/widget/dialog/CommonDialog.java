/*
 * Builds a centered confirm dialog from values set through chainable setters. init copies those
 * values into the views. It runs from onViewCreated and again from show, and returns early until
 * the views are bound, so values set before the first show take effect once the view is created.
 * onStart then sizes the window and applies the two cancel flags. Each button calls its listener
 * before dismissing.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

/**
 * 通用dialog，
 * 中间内容： title + content + commonView
 * 底部：取消按钮 + 确认按钮
 */
public class CommonDialog extends BaseDialogFragment {

    private static final String ARG_IMG_RES = "ARG_IMG_RES";
    private static final String ARG_CONTENT = "ARG_CONTENT";
    private static final String ARG_CANCEL = "ARG_CANCEL";
    private static final String ARG_OK = "ARG_OK";
    private static final String ARG_COMMON_VIEW = "ARG_COMMON_VIEW";
    private static final String ARG_HIDEN_CANCEL = "ARG_HIDEN_CANCEL";


    private static final String TAG = "CommonDialog";

    /** 以下var： 有值表示界面显示，否则隐藏*/
    protected int commonViewResId = 0; //对话框要求添加一个定制的view类型
    /**
     * A ready-made view for the custom area, used only when commonViewResId is not positive.
     */
    protected View commonView = null;
    protected String content; //dialog 的内容
    protected String cancel; //左下角取消按钮 的内容
    protected String ok; //右下角确认按钮 的内容
    /**
     * Paddings in pixels. The default -1, like 0, leaves the layout's padding untouched.
     */
    protected int drawableTopPadding = -1; //图片上边距
    protected int contentTopPadding = -1; //内容上边距
    protected Drawable contentTop; //内容上面图片drawable
    protected boolean isContentBold = false; //内容是否加粗
    /**
     * Only WARMING and ERROR change the OK text color, each through its own color selector. NORMAL
     * keeps the layout's color.
     */
    protected DialogState state = DialogState.NORMAL; //对话框属于何种状态
    protected OnPositiveButtonClickListener positiveButtonClickListener = null;
    protected OnNegativeButtonClickListener negativeButtonClickListener = null;

    protected TextView vTitle;
    protected TextView vContent;
    protected FrameLayout vCommonLayout;
    protected TextView vOk;
    protected TextView vCancel;
    protected View vBtnDivider;
    protected ImageView vTopDrawable;
    protected String title;//标题
    protected int imgRes;
    protected View vContentLayout;

    /**
     * Applied to the dialog in onStart, so they override the false values set in onCreateView and
     * the setCancelable call made in init.
     */
    private boolean mCanCancelable = true;
    private boolean mCanceledOnTouchOutside = true;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(mCanCancelable);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            Window window = dialog.getWindow();
            if (window != null) {
                // Width is the screen width less 100dp. For example, 1080px at 3x density gives
                // 1080 - 300 = 780px.
                window.setLayout(ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(100), WindowManager.LayoutParams.WRAP_CONTENT);
                //设置动画
                window.setWindowAnimations(R.style.LoadingDialogAnimation);

                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = 0.4F;
                attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(attributes);

            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so its cancel flags and transparent
        // background can be set here. onStart later replaces both flags with mCanCancelable and
        // mCanceledOnTouchOutside.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                //设置背景透明
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return inflater.inflate(R.layout.dialog_common, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vContentLayout = view.findViewById(R.id.vContentLayout);
        vTopDrawable = view.findViewById(R.id.vTopDrawable);
        vTitle = view.findViewById(R.id.vTitle);
        vContent = view.findViewById(R.id.vContent);
        vOk = view.findViewById(R.id.vOk);
        vCancel = view.findViewById(R.id.vCancel);
        vCommonLayout = view.findViewById(R.id.vCommonLayout);
        vBtnDivider = view.findViewById(R.id.vBtnDivider);

        init();
    }

    protected void init() {
        // vTitle stays null until onViewCreated binds the views, so a call from show before the
        // first view creation does nothing. onViewCreated then runs init with the views in place.
        if (vTitle == null)
            return;

        FragmentActivity activity = getActivity();
        // Skipped while detached, because the getResources and getLayoutInflater calls below need
        // an attached fragment.
        if (activity == null || !isAdded()) {
            Logger.e(TAG + " init return because activity = " + activity + "     , isAdd = " + isAdded());
            return;
        }
        if (imgRes > 0) {
            // A positive resource id puts that drawable left of the title at 24dp square.
            // setBounds is needed because setCompoundDrawables uses the drawable's bounds as
            // given.
            Drawable drawable = getResources().getDrawable(imgRes);
            drawable.setBounds(0, 0, ScreenUtils.dp2Px(24), ScreenUtils.dp2Px(24));
            vTitle.setCompoundDrawables(drawable, null, null, null);
        }
        if (!TextUtils.isEmpty(title)) {
            vTitle.setText(title);
            // While a title is shown, the content text is set to size 12 in scaled pixels.
            vContent.setTextSize(12);
        } else {
            vTitle.setVisibility(View.GONE);
        }

        if (contentTop != null) {
            vTopDrawable.setBackground(contentTop);

        }
        if (drawableTopPadding > 0) {
            // Only the top padding changes. The other sides are read back from the view so they
            // are kept.
            vContentLayout.setPadding(vContentLayout.getPaddingLeft(), drawableTopPadding, vContentLayout.getPaddingRight(), vContentLayout.getPaddingBottom());
        }
        if (contentTopPadding > 0) {
            vContent.setPadding(vContent.getPaddingLeft(), contentTopPadding, vContent.getPaddingRight(), vContent.getPaddingBottom());
        }

        if (!TextUtils.isEmpty(content)) {
            vContent.setVisibility(View.VISIBLE);
            vContent.setText(content);
            // Bold is faked on the paint, so it works with whatever typeface the layout set.
            vContent.getPaint().setFakeBoldText(isContentBold);
        } else {
            vContent.setVisibility(View.GONE);
        }


        // Without ok text the layout's own label stays.
        if (!TextUtils.isEmpty(ok)) {
            vOk.setText(ok);
        }

        //确认按钮的文本颜色
        if (state == DialogState.WARMING) {
            vOk.setTextColor(getResources().getColorStateList(R.color.selector_btn_ok_warning_text));
        } else if (state == DialogState.ERROR) {
            vOk.setTextColor(getResources().getColorStateList(R.color.selector_btn_ok_error_text));
        }


        // Cancel text shows the cancel button and its divider, and also makes the fragment
        // cancelable. Without cancel text, OK takes the full-width bottom background.
        if (!TextUtils.isEmpty(cancel)) {
            vCancel.setText(cancel);
            setCancelable(true);
            vCancel.setVisibility(View.VISIBLE);
            vBtnDivider.setVisibility(View.VISIBLE);
            vOk.setBackgroundResource(R.drawable.selector_bg_dialog_bottomright);
        } else {
            vCancel.setVisibility(View.GONE);
            vBtnDivider.setVisibility(View.GONE);
            setCancelable(false);
            vOk.setBackgroundResource(R.drawable.selector_bg_dialog_bottom);
        }

        //area for the common view
        if (commonViewResId > 0) {
            View view = getLayoutInflater().inflate(commonViewResId, null, false);
            vCommonLayout.addView(view);
            vCommonLayout.setVisibility(View.VISIBLE);
        } else if (commonView != null) {
            // A View can have only one parent, so commonView is first detached from its current
            // parent, or addView would throw.
            if (commonView.getParent() instanceof ViewGroup) {
                ((ViewGroup) commonView.getParent()).removeView(commonView);
            }
            vCommonLayout.addView(commonView);
            vCommonLayout.setVisibility(View.VISIBLE);
        } else {
            vCommonLayout.setVisibility(View.GONE);
        }

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The listener runs before dismiss, while the dialog is still showing.
                if (negativeButtonClickListener != null) {
                    negativeButtonClickListener.onClick(view);
                }
                dismiss();
            }
        });

        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (positiveButtonClickListener != null) {
                    positiveButtonClickListener.onClick(view);
                }
                dismiss();
            }
        });
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        // init tolerates being called before the view exists, so show can run it unconditionally.
        init();

        super.show(fragmentManager, tag);
    }

    public void show(FragmentManager fragmentManager, String tag, boolean needInit) {
        // Passing false skips this extra init pass; onViewCreated still runs init when the view is
        // created.
        if (needInit) {
            init();
        }

        super.show(fragmentManager, tag);
    }

    public CommonDialog disableCanceledOnTouchOutside() {
        // Stores the flag, which onStart applies on each start. When the fragment is not
        // attached it returns without touching the dialog.
        mCanceledOnTouchOutside = false;
        if (getHost() == null)
            return this;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }

        return this;
    }


    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public CommonDialog setCommonViewResId(int commonViewResId) {
        this.commonViewResId = commonViewResId;
        return this;
    }

    public CommonDialog setCommonView(View commonView) {
        this.commonView = commonView;
        return this;
    }

    public CommonDialog setCancel(String cancel) {
        this.cancel = cancel;
        return this;
    }

    public CommonDialog setOk(String ok) {
        this.ok = ok;
        return this;
    }

    public CommonDialog setState(DialogState state) {
        this.state = state;
        return this;
    }

    public CommonDialog setContentSize(int contentSize) {

        return this;
    }

    public CommonDialog setContentBold(boolean contentBold) {
        isContentBold = contentBold;
        return this;
    }

    public CommonDialog setTitleDrawableResources(int imgRes) {
        this.imgRes = imgRes;
        return this;
    }

    public CommonDialog setContentTop(Drawable res) {
        this.contentTop = res;
        return this;
    }

    public CommonDialog setDrawableTopPadding(int drawableTopPadding) {
        this.drawableTopPadding = drawableTopPadding;
        return this;
    }

    public CommonDialog setContentTopPadding(int contentTopPadding) {
        this.contentTopPadding = contentTopPadding;
        return this;
    }

    public OnPositiveButtonClickListener getPositiveButtonClickListener() {
        return positiveButtonClickListener;
    }

    public CommonDialog setPositiveButtonClickListener(OnPositiveButtonClickListener positiveButtonClickListener) {
        this.positiveButtonClickListener = positiveButtonClickListener;
        return this;
    }

    public OnNegativeButtonClickListener getNegativeButtonClickListener() {
        return negativeButtonClickListener;
    }

    public CommonDialog setNegativeButtonClickListener(OnNegativeButtonClickListener negativeButtonClickListener) {
        this.negativeButtonClickListener = negativeButtonClickListener;
        return this;
    }

    /**
     * Only stored here; it takes effect at the next onStart.
     */
    public void setCanCancelable(boolean mCanCancelable) {
        this.mCanCancelable = mCanCancelable;
    }

    public void setCanceledOnTouchOutside(boolean mCanceledOnTouchOutside) {
        this.mCanceledOnTouchOutside = mCanceledOnTouchOutside;
    }

    @Override
    public void onDestroyView() {
        // The listeners are dropped along with the view, so an instance shown again needs its
        // listeners set again.
        if (positiveButtonClickListener != null) {
            positiveButtonClickListener = null;
        }
        if (negativeButtonClickListener != null) {
            negativeButtonClickListener = null;
        }
        super.onDestroyView();
    }

    public enum DialogState{
        NORMAL,
        WARMING,
        ERROR
    }

    public interface OnPositiveButtonClickListener {
        void onClick(View view);
    }

    public interface OnNegativeButtonClickListener {
        void onClick(View view);
    }
}
