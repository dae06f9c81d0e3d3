/*
 * Lets the user pick up to six labels from the full list and returns the picks to the caller.
 * startForResult passes any existing picks, and initData reads them back, shows their count and
 * asks the presenter for all labels. Each loaded label becomes a TextView in the flex layout,
 * pre-selected when its text matches a pick, and a tap toggles it in selectedData. Finish returns
 * selectedData with RESULT_OK, while Cancel returns no result. Enter and exit animations are both
 * turned off.
 */
package com.zentano.sutang.skillaudit.edittextdata.setlabels;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.view.FlexBoxLayout;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.LabelEntity;
import com.zentano.sutang.R;

import java.util.ArrayList;
import java.util.List;

public class SetLabelsActivity extends BasePresenterActivity<SetLabelsPresenter, ISetLabelsContract.ISetLabelsView>
        implements ISetLabelsContract.ISetLabelsView {
    /**
     * The same key carries the incoming picks and the returned result.
     */
    public static final String ARG_SELECTED_DATA = "selected_data";

    /**
     * Holds the current picks, matched by text only; stays null when nothing was passed in and no
     * label has been tapped yet.
     */
    private ArrayList<LabelEntity> selectedData;

    /**
     * Upper bound enforced in the label click handler; a seventh pick is refused with a toast.
     */
    private static final int MAX_COUNT = 6;

    /**
     * Converted from dp to pixels once, when the class loads.
     */
    private static final int LENGTH_12 = ScreenUtils.dp2Px(12);
    private static final int LENGTH_24 = ScreenUtils.dp2Px(24);

    public static void startForResult(Activity activity, List<LabelEntity> selectedData, int requestCode) {
        Intent starter = new Intent(activity, SetLabelsActivity.class);
        // No extra is written for a null or empty list, so getParcelableArrayListExtra returns
        // null on the receiving side.
        if (selectedData != null && !selectedData.isEmpty()) {
            // The list is copied into an ArrayList because putParcelableArrayListExtra takes only
            // that type.
            ArrayList<LabelEntity> args = new ArrayList<>();
            args.addAll(selectedData);
            starter.putParcelableArrayListExtra(ARG_SELECTED_DATA, args);
        }
        activity.startActivityForResult(starter, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected SetLabelsPresenter initPresenter() {
        return new SetLabelsPresenter();
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after finish so the screen closes without an exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_labels;
    }

    @Override
    protected ISetLabelsContract.ISetLabelsView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // updateTitle in initData writes to vTitle and vFinish, so these lookups must already have
        // run.
        vCancel = (TextView) findViewById(R.id.vCancel);
        vTitle = (TextView) findViewById(R.id.vTitle);
        vFinish = (TextView) findViewById(R.id.vFinish);
        vLabelLayout = (FlexBoxLayout) findViewById(R.id.vLabelLayout);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // No setResult here, so the caller receives Android's default RESULT_CANCELED.
                exitActivity();
            }
        });

        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                // Finish is enabled only while the count is above zero, so selectedData is
                // non-null when this runs.
                intent.putParcelableArrayListExtra(ARG_SELECTED_DATA, selectedData);
                setResult(RESULT_OK, intent);
                exitActivity();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // The base header is hidden because this layout has its own bar with Cancel, title and
        // Finish.
        headerLayout.setVisibility(View.GONE);

        // 选中的标签
        selectedData = getIntent().getParcelableArrayListExtra(ARG_SELECTED_DATA);

        // Sets the count and Finish state before the labels arrive, so an existing selection can
        // be confirmed at once.
        updateTitle(selectedData == null ? 0 : selectedData.size());

        if (presenter != null) {
            // The fetch is asynchronous; its result arrives in getAllLablesSuccess or
            // getAllLablesFail.
            presenter.getAllLables();
        }
    }

    @Override
    public void getAllLablesSuccess(List<LabelEntity> data) {
        // A null or empty list adds no views, and existing children are never cleared.
        if (data != null && !data.isEmpty()) {
            for (LabelEntity entity : data) {
                TextView labelView = getLabelView(entity);
                vLabelLayout.addView(labelView, new ViewGroup.LayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Puts the count into the title string and enables Finish only when size is above 0; for
     * example, 0 disables it and 3 enables it.
     */
    private void updateTitle(int size) {
        vTitle.setText(getString(R.string.title_user_label, size));
        if (size > 0) {
            vFinish.setEnabled(true);
        } else {
            vFinish.setEnabled(false);
        }
    }

    @Override
    public void getAllLablesFail(int code, String message) {
        // On failure no labels are added, and only the title and Finish state are refreshed.
        updateTitle(selectedData == null ? 0 : selectedData.size());
    }

    private TextView getLabelView(final LabelEntity entity) {
        final TextView labelView = new TextView(this);
        labelView.setText(entity.text);
        labelView.setTextSize(12);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextColor(getResources().getColor(R.color.sutang_color_1));
        labelView.setPadding(LENGTH_12, 0, LENGTH_12, 0);
        labelView.setHeight(LENGTH_24);
        labelView.setBackgroundResource(R.drawable.selector_user_label);
        // Pre-selection compares text, so a passed-in label matches a loaded one with the same
        // text even when they are different objects.
        boolean isSelected = false;
        if (selectedData != null && !selectedData.isEmpty()) {
            for (LabelEntity selectedLabel : selectedData) {
                if (TextUtils.equals(selectedLabel.text, entity.text)) {
                    isSelected = true;
                    break;
                }
            }
        }
        labelView.setSelected(isSelected);

        labelView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (selectedData == null) {
                    // Created lazily on the first tap when the screen started with no picks.
                    selectedData = new ArrayList<>();
                }
                boolean isRemove = false;
                // Looks for the tapped text among the picks, and the break right after remove
                // stops the loop before the changed list is iterated again.
                for (LabelEntity labelEntity : selectedData) {
                    if (TextUtils.equals(labelEntity.text, labelView.getText().toString())) {
                        isRemove = true;
                        selectedData.remove(labelEntity);
                        break;
                    }
                }
                if (!isRemove) {
                    // With 6 already picked, tapping an unpicked label only shows the toast and
                    // leaves the view unselected; tapping a picked one instead removes it, giving
                    // 5.
                    if (MAX_COUNT > selectedData.size()) {
                        // The new pick carries only the text, so a returned entry keeps no other
                        // field from the loaded label.
                        LabelEntity labelEntity = new LabelEntity();
                        labelEntity.text = labelView.getText().toString();
                        selectedData.add(labelEntity);
                        labelView.setSelected(!labelView.isSelected());
                    } else {
                        ToastUtils.toastError(getString(R.string.tips_cannot_select_user_label, MAX_COUNT));
                    }
                } else {
                    labelView.setSelected(!labelView.isSelected());
                }
                updateTitle(selectedData == null ? 0 : selectedData.size());
            }
        });
        return labelView;
    }

    @Override
    public void setLabelResult(boolean result) {

    }

    private TextView vCancel;
    private TextView vTitle;
    private TextView vFinish;
    private FlexBoxLayout vLabelLayout;
}
