/*
 * Lets the user pick up to six labels from the full set the presenter loads, then sends the chosen
 * set back through the presenter. The caller passes the current selection as a parcelable list
 * extra. initData reads it into selectedData, which each chip's click listener then edits in
 * place, while updateTitle keeps the title count and the finish button in step. Chips are built
 * only in getAllLablesSuccess, so selection marks appear once that callback has run.
 * setLabelResult closes the screen only on success.
 */
package com.zentano.sutang.editdata.label;

import android.content.Context;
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
import com.zentano.sutang.skillaudit.edittextdata.setlabels.ISetLabelsContract;
import com.zentano.sutang.skillaudit.edittextdata.setlabels.SetLabelsPresenter;

import java.util.ArrayList;
import java.util.List;

public class UpdateLabelsActivity
        extends BasePresenterActivity<SetLabelsPresenter, ISetLabelsContract.ISetLabelsView>
        implements ISetLabelsContract.ISetLabelsView {

    /**
     * Intent extra key under which newIntent stores the selection and initData reads it back.
     */
    public static final String ARG_SELECTED_DATA = "selected_data";

    /**
     * Cap checked before a label is added to selectedData; removing a label is never blocked.
     */
    private static final int MAX_COUNT = 6;
    /**
     * Pixel sizes computed once at class load from dp: horizontal chip padding here, chip height
     * below.
     */
    private static final int LENGTH_12 = ScreenUtils.dp2Px(12);
    private static final int LENGTH_24 = ScreenUtils.dp2Px(24);

    private TextView vCancel;
    private TextView vTitle;
    private TextView vFinish;
    private FlexBoxLayout vLabelLayout;

    /**
     * Working selection; null when the intent carried no extra, created on the first chip click.
     * Entries added by a click carry only text.
     */
    private ArrayList<LabelEntity> selectedData;

    /**
     * Copies into an ArrayList because putParcelableArrayListExtra needs that type; a null or
     * empty list adds no extra, so the screen starts with selectedData null.
     */
    public static Intent newIntent(Context context, List<LabelEntity> selectedData) {
        Intent intent = new Intent(context, UpdateLabelsActivity.class);
        if (selectedData != null && !selectedData.isEmpty()) {
            ArrayList<LabelEntity> data = new ArrayList<>();
            data.addAll(selectedData);
            intent.putParcelableArrayListExtra(ARG_SELECTED_DATA, data);
        }
        return intent;
    }

    @Override
    protected SetLabelsPresenter initPresenter() {
        return new SetLabelsPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        vCancel = findViewById(R.id.vCancel);
        vTitle = findViewById(R.id.vTitle);
        vFinish = findViewById(R.id.vFinish);
        vLabelLayout = findViewById(R.id.vLabelLayout);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                exitActivity();
            }
        });

        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Sends whatever selectedData holds at click time; updateTitle enables this button
                // only while the count is above zero.
                if (presenter == null) {
                    return;
                }
                presenter.setUserLabel(selectedData);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Hides the base class header; this layout has its own cancel, title and finish views.
        headerLayout.setVisibility(View.GONE);
        selectedData = getIntent().<LabelEntity>getParcelableArrayListExtra(ARG_SELECTED_DATA);
        // Title and finish state are set before labels load, since chips exist only after the
        // success callback.
        updateTitle(selectedData == null ? 0 : selectedData.size());
        if (presenter != null) {
            // The result arrives in getAllLablesSuccess or getAllLablesFail.
            presenter.getAllLables();
        }
    }

    @Override
    public void getAllLablesSuccess(List<LabelEntity> labels) {
        // A null or empty result leaves the layout empty; the title set in initData stays.
        if (labels == null || labels.isEmpty()) {
            return;
        }
        for (LabelEntity labelEntity : labels) {
            vLabelLayout.addView(getLabelView(labelEntity), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Puts count into the title string and enables finish only above zero, e.g. 0 disables it and
     * 3 enables it.
     */
    private void updateTitle(int count) {
        vTitle.setText(getString(R.string.title_user_label, count));
        if (count > 0) {
            vFinish.setEnabled(true);
        } else {
            vFinish.setEnabled(false);
        }
    }

    @Override
    public void getAllLablesFail(int errorCode, String msg) {
        updateTitle(selectedData == null ? 0 : selectedData.size());
    }

    @Override
    public void setLabelResult(boolean isSuccess) {
        // On failure the screen stays open with the selection kept; nothing is shown here.
        if (isSuccess) {
            ToastUtils.toastNormal(R.string.modify_success);
            exitActivity();
        }
    }

    private TextView getLabelView(LabelEntity labelEntity) {
        final TextView labelView = new TextView(this);
        labelView.setText(labelEntity.text);
        labelView.setTextSize(12);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextColor(getResources().getColor(R.color.sutang_color_1));
        labelView.setPadding(LENGTH_12, 0, LENGTH_12, 0);
        labelView.setHeight(LENGTH_24);
        labelView.setBackgroundResource(R.drawable.selector_user_label);

        // A label counts as selected when any entry in selectedData has equal text; matching uses
        // text alone.
        boolean selected = false;
        if (selectedData==null||selectedData.isEmpty()){
            selected=false;
        }else {
            for (LabelEntity entity : selectedData) {
                if (TextUtils.equals(entity.text,labelEntity.text)) {
                    selected = true;
                    break;
                }
            }
        }
        labelView.setSelected(selected);

        labelView.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (selectedData == null) {
                    selectedData = new ArrayList<>();
                }
                // Finds an entry with this chip's text; a match is removed and the loop stops at
                // once, so the list is not iterated after it changes.
                boolean has = false;
                for (LabelEntity data : selectedData) {
                    if (TextUtils.equals(data.text, labelView.getText().toString())) {
                        has = true;
                        selectedData.remove(data);
                        break;
                    }
                }
                if (!has) {
                    // Adds a text-only entity only while fewer than MAX_COUNT are held: with 6
                    // selected, a seventh tap shows the error toast and the chip stays unselected.
                    if (MAX_COUNT > selectedData.size()) {
                        LabelEntity entity = new LabelEntity();
                        entity.text = labelView.getText().toString();
                        selectedData.add(entity);
                        // The chip toggles only after the add succeeds, so its look matches
                        // selectedData.
                        labelView.setSelected(!labelView.isSelected());
                    } else {
                        ToastUtils.toastError(getString(R.string.tips_cannot_select_user_label,MAX_COUNT));
                    }
                } else {
                    labelView.setSelected(!labelView.isSelected());
                }
                // Runs on every tap, the rejected one included, so the title follows
                // selectedData.size().
                updateTitle(selectedData == null ? 0 : selectedData.size());
            }
        });
        return labelView;
    }

    @Override
    protected ISetLabelsContract.ISetLabelsView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_labels;
    }
}
