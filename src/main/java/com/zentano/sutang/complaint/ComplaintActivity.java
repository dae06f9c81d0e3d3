/*
 * Collects a complaint against a user: a free-text description plus up to four photos, picked
 * through a PhotoPanel that reports the selection back through the ModuleProxy callback
 * onSelectedChanged. The selection is kept in mDatas and, together with the description, decides
 * whether the submit button is enabled. On submit, the local photo paths and the trimmed text go
 * to ComplaintPresenter, which later reads the description again through getDesc and answers with
 * onReportSuccess or onReportFailed. The target user id travels in the launching intent and is
 * handed to the presenter in parseIntent.
 */
package com.zentano.sutang.complaint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.complaint.ComplaintContract.IComplaintView;
import com.zentano.sutang.view.photopanel.Container;
import com.zentano.sutang.view.photopanel.ModuleProxy;
import com.zentano.sutang.view.photopanel.PhotoPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * 投诉
 */
public class ComplaintActivity extends BasePresenterActivity<ComplaintPresenter,
        IComplaintView> implements IComplaintView, ModuleProxy {
    /**
     * Extra key written by start and read by parseIntent; both sides must use this same key.
     */
    private static final String INTENT_USERID = "userId";

    /**
     * Photo limit handed to the Container and used as the second format argument of the photo
     * title, next to the current count.
     */
    private static final int MAX_SELECTABLE_COUNT = 4;
    private static final int SPAN_COUNT = 3;

    private EditText vEtDesc;
    private TextView vLimitTip;
    private TextView vPhotoTitle;
    private TextView vSubmit;
    private PhotoPanel mPhotoPanel;
    /**
     * Used only as the second format argument of the length counter beside the current length, for
     * example 12 and 100 after twelve characters are typed.
     */
    private int mMaxDescLength = 100;
    /**
     * Current photo selection, emptied and refilled on each onSelectedChanged; its size gates the
     * submit button and its localPath values are what gets submitted.
     */
    private List<UserPhotoEntity> mDatas = new ArrayList<>();

    public static void start(Context context, long userId) {
        Intent intent = new Intent(context, ComplaintActivity.class);
        intent.putExtra(INTENT_USERID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra yields user id 0, and presenter is dereferenced without a null check, so
        // it must already exist when this runs.
        presenter.mUserId = intent.getLongExtra(INTENT_USERID, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ComplaintPresenter initPresenter() {
        return new ComplaintPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_complaint;
    }

    @Override
    protected IComplaintView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerCenter.setText(R.string.complaint);
        vEtDesc = findViewById(R.id.vEtDesc);
        vLimitTip = findViewById(R.id.vLimitTip);
        vPhotoTitle = findViewById(R.id.vPhotoTitle);
        vSubmit = findViewById(R.id.vSubmit);

        // The Container gets the photo limit, SPAN_COUNT and this activity as its ModuleProxy,
        // which is how selection changes come back to onSelectedChanged.
        Container container = new Container(this,
                MAX_SELECTABLE_COUNT, SPAN_COUNT, this);

        mPhotoPanel = new PhotoPanel(container, rootView);
        // Counter and title start at zero so they show before any typing or picking happens.
        vLimitTip.setText(getString(R.string.process_count, 0, mMaxDescLength));
        updateTitle(0);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vSubmit.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter != null) {
                    // Paths are gathered at click time, so they always match the latest selection.
                    List<String> realPaths = getStringPaths();
                    presenter.complaint(mContext, vEtDesc.getText().toString().trim(),
                            realPaths);
                }
            }
        });

        vEtDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                vLimitTip.setText(getString(R.string.process_count, s.length(),
                        mMaxDescLength));
                // Re-checked on every edit, since clearing the text must disable submit even while
                // photos are chosen.
                checkFinishBtnEnable();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored; only RESULT_OK data reaches the panel, which interprets
        // the requestCode itself.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        mPhotoPanel.onPhotoSelected(requestCode, data);
    }

    private void updateTitle(int count) {
        vPhotoTitle.setText(getString(R.string.complaint_photo_title, count, MAX_SELECTABLE_COUNT));
    }

    private List<String> getStringPaths() {
        List<String> realPaths = new ArrayList<>();
        for (UserPhotoEntity entity : mDatas) {
            realPaths.add(entity.localPath);
        }
        return realPaths;
    }

    private void checkFinishBtnEnable() {
        // Submit needs at least one photo and a non-empty description; the check uses untrimmed
        // text, so a field holding only spaces enables the button while the presenter later sees
        // an empty string after trim.
        boolean enable = mDatas.size() > 0 && !TextUtils.isEmpty(vEtDesc.getText());
        vSubmit.setEnabled(enable);

    }

    @Override
    public void onReportSuccess() {
        ToastUtils.toastSuccess(R.string.send_success);
        exitActivity();
    }

    @Override
    public void onSaveToLocalSuccess(List<String> pathList) {

    }

    @Override
    public void onReportFailed() {
        // The screen stays open after a failure so the user can retry; any progress dialog is
        // closed before the toast.
        DialogMaker.dismissProgressDialog();
        ToastUtils.toastNormal(R.string.send_failed);
    }

    @Override
    public void onSelectedChanged(@NonNull List<UserPhotoEntity> realPaths) {
        // The list is cleared and refilled rather than reassigned, so mDatas stays this activity's
        // own list object.
        mDatas.clear();
        mDatas.addAll(realPaths);
        updateTitle(realPaths.size());
        checkFinishBtnEnable();
    }

    @Override
    public void onUploadCallback(boolean isSuccess) {

    }

    @Override
    public String getDesc() {
        // Read by the presenter after the uploads finish, so the text sent is whatever the field
        // holds at that moment.
        return vEtDesc.getText().toString().trim();
    }
}
