/*
 * Lets the user assemble 4 to 12 photos in a three-column PhotoPanel, then uploads them and
 * returns the saved count to the caller. Saved photos seed mDatas on start. The panel reports each
 * change through onSelectedChanged, which refreshes mDatas, the title count and the finish button.
 * Finish hands a copy of mDatas to SetupPhotoPresenter, whose save step calls
 * onSaveToLocalSuccess.
 */
package com.zentano.sutang.skillaudit.media.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaActivity;
import com.zentano.sutang.view.photopanel.Container;
import com.zentano.sutang.view.photopanel.ModuleProxy;
import com.zentano.sutang.view.photopanel.PhotoPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置生活照页面
 */
public class SetupPhotoActivity extends BaseSetupMediaActivity<SetupPhotoPresenter, SetupPhotoContract.ISetupPhotoView>
        implements SetupPhotoContract.ISetupPhotoView, ModuleProxy {

    /**
     * Finish is enabled only at this many photos or more, and the title shows this value as the
     * minimum.
     */
    public static final int MIN_SELECTABLE_COUNT = 4;
    /**
     * Panel capacity passed to Container, also shown as the title's upper bound.
     */
    public static final int MAX_SELECTABLE_COUNT = 12;

    private static final int REQUEST_CODE_SELECT_PHOTO = 101;
    private static final int SPAN_COUNT = 3;

    private PhotoPanel mPhotoPanel;

    private List<UserPhotoEntity> mDatas = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SetupPhotoActivity.class);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setup_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SetupPhotoPresenter initPresenter() {
        return new SetupPhotoPresenter();
    }

    @Override
    protected SetupPhotoContract.ISetupPhotoView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        // The activity itself is the ModuleProxy, so panel selection changes come back to
        // onSelectedChanged.
        Container container = new Container(this, MAX_SELECTABLE_COUNT, SPAN_COUNT, this);
        mPhotoPanel = new PhotoPanel(container, vContainer);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != presenter) {
                    // A copy is sent, so later edits to mDatas don't change the list being
                    // uploaded, but the entities are shared and the presenter writes uploaded URLs
                    // into them.
                    List<UserPhotoEntity> outputList = getStringPaths();
                    presenter.uploadPhotos(outputList);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);

        List<UserPhotoEntity> photos = SkillAuditDataHelper.getPhotoList();
        // Only the panel and the title are set here; the finish button is next evaluated in
        // onSelectedChanged.
        if (photos != null && photos.size() > 0) {
            mDatas.clear();
            mDatas.addAll(photos);
            mPhotoPanel.setDatas(mDatas);
            updateTitle(mDatas.size());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        // No request code is filtered here; the panel receives every OK result.
        mPhotoPanel.onPhotoSelected(requestCode, data);
    }

    @Override
    protected int examImage() {
        return R.drawable.apply_seller_exam_photo;
    }

    @NonNull
    @Override
    protected String titleText() {
        return getString(R.string.setup_media_photo_title, MIN_SELECTABLE_COUNT, 0, MAX_SELECTABLE_COUNT);
    }

    @Override
    protected String descText() {
        return getString(R.string.setup_media_photo_desc);
    }

    @Override
    protected int getExamImageWidth() {
        return ScreenUtils.dp2Px(286);
    }

    @Override
    protected int getExamImageHeight() {
        return ScreenUtils.dp2Px(261);
    }

    private void updateTitle(int count) {
        // Format arguments are minimum, current count and maximum, e.g. 5 photos gives 4, 5, 12.
        vTitle.setText(getString(R.string.setup_media_photo_title, MIN_SELECTABLE_COUNT, count, MAX_SELECTABLE_COUNT));
    }

    private void checkFinishBtnEnable() {
        vFinish.setEnabled(mDatas.size() >= MIN_SELECTABLE_COUNT);
    }

    @Override
    public void onSelectedChanged(@NonNull List<UserPhotoEntity> selected) {
        // The panel's list is copied in rather than held by reference.
        mDatas.clear();
        mDatas.addAll(selected);
        updateTitle(selected.size());
        checkFinishBtnEnable();
    }

    @Override
    public void onSaveToLocalSuccess(List<String> results) {
        Intent data = new Intent();
        if (null != results) {
            // Returns how many URLs were saved, not the URLs; a null list returns RESULT_OK with
            // no extra.
            data.putExtra(INTENT_RESULT_CONTENT, results.size());
        }
        setResult(RESULT_OK, data);
        exitActivity();
    }

    private List<UserPhotoEntity> getStringPaths() {
        List<UserPhotoEntity> uriList = new ArrayList<>();
        uriList.addAll(mDatas);
        return uriList;
    }
}
