/*
 * Bottom-anchored confirmation dialog with a title, an OK button and a Cancel button, configured
 * through chained setters before show. The setters only store values, and init copies them into
 * the views once onViewCreated has found them. Where a value is null or empty, the layout's own
 * text stays. Either button runs its listener, if one is set, and then dismisses the dialog;
 * onDestroyView drops both listeners. show first dismisses any earlier showing of this instance
 * and clears the base class's shared manager record, so the base class's repeat check does not
 * skip it.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

public class BottomTipDialog extends BaseDialogFragment {
    private static final String TAG = "BottomTipDialog";


    /**
     * Title text; null or empty keeps the layout's default title.
     */
    protected String mTitle;

    /**
     * Button labels, applied only when non-empty, like the title.
     */
    protected String mOk;
    protected String mCancel;

    /**
     * Read only by init, once, when the view is created; changing it after that has no effect on
     * the shown buttons.
     */
    protected DialogState mState;

    /**
     * Kept until onDestroyView clears them, so for a later show after the view is destroyed they
     * must be set again.
     */
    protected OnPositiveButtonClickListener mOkClickListener = null;
    protected OnNegativeButtonClickListener mCancelClickListener = null;

    /**
     * Found in onViewCreated and null before then; init tests vTitle to tell whether the views
     * exist yet.
     */
    private TextView vTitle;
    private TextView vOk;
    private TextView vCancel;

    public BottomTipDialog() {
        // Defaults to NORMAL so the OK button keeps its layout color unless setState is called.
        mState = DialogState.NORMAL;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Screen width less dp2Px(32); for example, if that returns 96 px, a 1080 px wide
                // screen gives a 984 px wide dialog.
                int width = ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(32);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(R.style.BottomUpAnimation);

                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.4f;
                // Anchors the dialog to the bottom edge; FLAG_DIM_BEHIND is what makes the window
                // manager apply dimAmount.
                params.gravity = Gravity.BOTTOM;
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                window.setAttributes(params);
                // A transparent window background, so the window's default background does not
                // show around the inflated layout.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layout = R.layout.dialog_bottom_tip;
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vTitle = view.findViewById(R.id.vTitle);
        vOk = view.findViewById(R.id.vOk);
        vCancel = view.findViewById(R.id.vCancel);
        // init runs here, after the three views are found, because it writes directly into them.
        init();
    }


    private void init() {
        if (vTitle == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        // getResources below throws when the fragment is not attached, so init logs and stops
        // instead.
        if (activity == null || !isAdded()) {
            Logger.e("BottomTipDialog init return because activity = " + activity + "     , isAdd = " + isAdded());
            return;
        }

        if (mState == DialogState.WARMING) {
            vOk.setTextColor(getResources().getColorStateList(R.color.selector_btn_ok_warning_text));
        } else if (mState == DialogState.ERROR) {
            vOk.setTextColor(getResources().getColorStateList(R.color.selector_btn_ok_error_text));
        }


        if (!TextUtils.isEmpty(mTitle)) {
            vTitle.setText(mTitle);
        }

        if (!TextUtils.isEmpty(mOk)) {
            vOk.setText(mOk);
        }

        if (!TextUtils.isEmpty(mCancel)) {
            vCancel.setText(mCancel);
        }

        // The caller's listener runs first, then the dialog dismisses itself whether or not a
        // listener was set.
        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mOkClickListener != null) {
                    mOkClickListener.onClick(view);
                }
                dismiss();
            }
        });

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick(view);
                }
                dismiss();
            }
        });
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Removes this instance first if it is already showing, so a second show does not add it
        // twice; this does nothing when the activity is null or finishing.
        dismissAllowingStateLoss();
        // Reset the shared manager so the base class does not treat this as a duplicate show
        fragmentManager = null;
        super.show(manager, tag);
    }

    /**
     * Setters store the value and return this for chaining; call them before show, since init
     * reads the values once when the view is created.
     */
    public BottomTipDialog setState(DialogState state) {
        mState = state;
        return this;
    }

    public BottomTipDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public BottomTipDialog setOk(String ok) {
        mOk = ok;
        return this;
    }

    public BottomTipDialog setCancel(String cancel) {
        mCancel = cancel;
        return this;
    }

    public OnPositiveButtonClickListener getPositiveButtonClickListener() {
        return mOkClickListener;
    }

    public BottomTipDialog setPositiveButtonClickListener(OnPositiveButtonClickListener listener) {
        mOkClickListener = listener;
        return this;
    }

    public OnNegativeButtonClickListener getNegativeButtonClickListener() {
        return mCancelClickListener;
    }

    public BottomTipDialog setNegativeButtonClickListener(OnNegativeButtonClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    @Override
    public void onDestroyView() {
        // Listeners are dropped together with the view, so if the view is created again without
        // new listeners, the buttons only dismiss.
        if (mOkClickListener != null) {
            mOkClickListener = null;
        }

        if (mCancelClickListener != null) {
            mCancelClickListener = null;
        }

        super.onDestroyView();
    }

    public enum DialogState {
        /**
         * WARMING and ERROR each give the OK text its own color selector in init; NORMAL leaves
         * the layout color.
         */
        NORMAL, WARMING, ERROR,
    }

    /**
     * Each button has its own interface and receives the clicked view, and the dialog dismisses
     * after the listener returns.
     */
    public interface OnPositiveButtonClickListener {
        void onClick(View view);
    }

    public interface OnNegativeButtonClickListener {
        void onClick(View view);
    }


}
