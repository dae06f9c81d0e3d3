/*
 * Shows a permission prompt as a dialog fragment, configured through chained setters that store an
 * optional background image, a text, a list of permission rows and two button listeners. show
 * calls init before the views exist, where it returns at once; onViewCreated binds the views and
 * calls init again to apply the stored values. init adds one text row per entry, with an icon
 * chosen by its state, and wires the close and OK buttons to call their listener and then dismiss.
 * onStart sizes and dims the window, and onDestroyView drops both listeners.
 */
package com.zentano.pcuikit.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentano.pcuikit.R;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;

import java.util.List;

public class PermissionDialog extends BaseDialogFragment {

    private static final String TAG = "PermissionDialog";

    private TextView vContent;
    private TextView vOk;
    private LinearLayout vPermissionLayout;
    private ImageView vGuideBg;
    private ImageView vCancel;

    private int guideBg;
    private String content;
    private List<PermissionEntity> permissionList;

    public PermissionDialog() {
        // -1 means no background image; init applies only values above 0.
        this.guideBg = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                Point displaySize = ScreenUtils.getScreenSize();
                // Width is the screen width minus 100 dp. For example, on a 1080 px wide screen
                // where dp2Px(100) returns 300, the window is 780 px wide; height wraps the
                // content.
                window.setLayout(displaySize.x - ScreenUtils.dp2Px(100), ViewGroup.LayoutParams.WRAP_CONTENT);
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
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return inflater.inflate(R.layout.dialog_permission, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vGuideBg = (ImageView) view.findViewById(R.id.vGuideBg);
        vCancel = (ImageView) view.findViewById(R.id.vCancel);
        vContent = (TextView) view.findViewById(R.id.vContent);
        vPermissionLayout = (LinearLayout) view.findViewById(R.id.vPermissionLayout);
        vOk = (TextView) view.findViewById(R.id.vOk);

        init();
    }

    /**
     * Runs twice. From show() the views are unbound and vContent is null, so it returns at once;
     * from onViewCreated it does the binding. A null or empty list binds no rows, but the button
     * listeners are still bound.
     */
    private void init() {
        if (vContent == null) return;

        // Only positive resource ids are set, so the -1 default leaves the layout's own image.
        if (guideBg > 0) {
            vGuideBg.setImageResource(guideBg);
        }

        vContent.setText(content);

        // Each non-null entry becomes one TextView row, appended to vPermissionLayout in list
        // order.
        if (permissionList != null) for (PermissionEntity permissionEntity : permissionList) {
            if (permissionEntity == null) continue;
            Context context = getContext();
            TextView textView = new TextView(context);
            textView.setText(permissionEntity.text);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextSize(14);
            textView.setPadding(0, ScreenUtils.dp2Px(8), 0, ScreenUtils.dp2Px(8));
            textView.setTextColor(context.getResources().getColor(R.color.sutang_color_1_80));

            Drawable drawable = null;
            // FORBID gets the warning icon and PASS the selected icon, drawn 16 dp square at the
            // row's right end. Any other state, such as the PERMISSION_NONE default, gets no icon
            // and centred text.
            if (permissionEntity.state == PermissionEntity.PERMISSION_FORBID) {
                drawable = context.getResources().getDrawable(R.drawable.common_icon_warming);
            } else if (permissionEntity.state == PermissionEntity.PERMISSION_PASS) {
                drawable = context.getResources().getDrawable(R.drawable.icon_common_selected);
            }
            if (drawable != null) {
                drawable.setBounds(0, 0, ScreenUtils.dp2Px(16), ScreenUtils.dp2Px(16));
                textView.setCompoundDrawables(null, null, drawable, null);
            } else {
                textView.setGravity(Gravity.CENTER);
            }
            // Rows are the screen width minus 144 dp, which is narrower than the window's 100 dp
            // inset.
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ScreenUtils.getScreenSize().x - ScreenUtils.dp2Px(144),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vPermissionLayout.addView(textView, layoutParam);
        }

        // Each button calls its listener first and then dismisses; with a null listener it only
        // dismisses.
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (negativeButtonClickListener != null) {
                    negativeButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });

        vOk.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (positiveButtonClickListener != null) {
                    positiveButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        init();
        super.show(manager, tag);
    }

    /**
     * The setters return this for chaining and take effect only if called before the view is
     * created, because init reads the fields when onViewCreated runs.
     */
    public PermissionDialog setGuideBg(int guideBg) {
        this.guideBg = guideBg;
        return this;
    }

    public PermissionDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public PermissionDialog setPermissionList(List<PermissionEntity> permissionList) {
        this.permissionList = permissionList;
        return this;
    }

    public PermissionDialog setPositiveButtonClickListener(OnPositiveButtonClickListener positiveButtonClickListener) {
        this.positiveButtonClickListener = positiveButtonClickListener;
        return this;
    }

    public PermissionDialog setNegativeButtonClickListener(OnNegativeButtonClickListener negativeButtonClickListener) {
        this.negativeButtonClickListener = negativeButtonClickListener;
        return this;
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared with the view, so buttons on a view created again later only
        // dismiss.
        if (this.positiveButtonClickListener != null) {
            this.positiveButtonClickListener = null;

        }
        if (this.negativeButtonClickListener != null) {
            this.negativeButtonClickListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Called by the OK button before dismissal; set through setPositiveButtonClickListener and
     * cleared in onDestroyView.
     */
    protected OnPositiveButtonClickListener positiveButtonClickListener = null;
    public interface OnPositiveButtonClickListener {
        void onClick(View view);
    }

    /**
     * Called by the close icon before dismissal, and cleared in onDestroyView.
     */
    protected OnNegativeButtonClickListener negativeButtonClickListener = null;
    public interface OnNegativeButtonClickListener {
        void onClick(View view);
    }
}
