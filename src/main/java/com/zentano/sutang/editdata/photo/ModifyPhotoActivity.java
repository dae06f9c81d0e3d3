/*
 * Lets the user edit their profile photos in a grid and upload the result through
 * ModifyPhotoPresenter. Photos come from the intent extra, or from the current user's photoList
 * when no extra is given. mDatas holds the working list that PhotoPanel shows, and
 * onSelectedChanged replaces it whenever the panel reports a change. The finish button is enabled
 * only after a change with at least four photos, and its state also decides whether leaving asks
 * for confirmation. The presenter drives showDialog, dismissDialog and the result callbacks.
 */
package com.zentano.sutang.editdata.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zentano.pclogger.Logger;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserPhotoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.view.photopanel.Container;
import com.zentano.sutang.view.photopanel.ModuleProxy;
import com.zentano.sutang.view.photopanel.PhotoPanel;

import java.util.ArrayList;
import java.util.List;

public class ModifyPhotoActivity
        extends BasePresenterActivity<ModifyPhotoPresenter, ModifyPhotoContract.IModifyPhotoView>
        implements ModifyPhotoContract.IModifyPhotoView, ModuleProxy {

    /**
     * Columns in the photo grid, passed to Container.
     */
    private static final int SPAN_COUNT = 3;

    private static final String ARG_PHOTO_LIST = "photo_list";

    protected TextView vFinish;
    private TextView vCancel;
    private TextView vTitle;
    /**
     * Turns true on any panel change and any upload result; together with the four-photo minimum
     * it gates the finish button.
     */
    private boolean isModified = false;
    private List<UserPhotoEntity> mDatas = new ArrayList<>();
    private PhotoPanel mPhotoPanel;

    /**
     * Photo count last passed to updateTitle; showDialog sizes the progress timeout from it.
     */
    private int mCount;

    /**
     * Copies into an ArrayList for the parcelable extra; a null or empty list adds no extra, so
     * initData falls back to the current user's photos.
     */
    public static void start(Context context, List<UserPhotoEntity> photoList) {
        Intent intent = new Intent(context, ModifyPhotoActivity.class);
        if (photoList != null && !photoList.isEmpty()) {
            ArrayList<UserPhotoEntity> photos = new ArrayList<>();
            photos.addAll(photoList);
            intent.putParcelableArrayListExtra(ARG_PHOTO_LIST, photos);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ModifyPhotoPresenter initPresenter() {
        return new ModifyPhotoPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        headerLayout.setVisibility(View.GONE);
        // This activity is passed as the ModuleProxy, so the panel reports changes back through
        // onSelectedChanged.
        Container container = new Container(this, 12, SPAN_COUNT, this);
        mPhotoPanel = new PhotoPanel(container, rootView);
        vCancel = findViewById(R.id.vCancel);
        vTitle = findViewById(R.id.vTitle);
        vFinish = findViewById(R.id.vFinish);
        // The title shows zero until initData loads photos.
        updateTitle(0);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        vCancel.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBack();
            }
        });

        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter != null) {
                    // Hands the presenter a separate list, so onSelectedChanged clearing mDatas
                    // does not empty the list it received.
                    List<UserPhotoEntity> datas = getStringPaths();
                    presenter.uploadPhotos(datas);
                }
            }
        });
    }

    private List<UserPhotoEntity> getStringPaths() {
        List<UserPhotoEntity> paths = new ArrayList<>();
        paths.addAll(mDatas);
        return paths;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        List<UserPhotoEntity> photoList = getIntent().getParcelableArrayListExtra(ARG_PHOTO_LIST);
        // With no extra, the current user's photos are used; with no current user nothing loads
        // and the title stays at zero.
        if (photoList == null) {
            UserEntity user = PcUserManager.getInstance().getCurrentUser();
            if (user == null) {
                return;
            }
            photoList = user.photoList;
        }
        // An empty list leaves the panel, title and finish button untouched.
        if (photoList != null && photoList.size() > 0) {
            mDatas.clear();
            mDatas.addAll(photoList);
            mPhotoPanel.setDatas(mDatas);
            updateTitle(mDatas.size());
            // isModified is still false here, so loaded photos alone leave finish disabled.
            checkFinishBtnEnable();
        }
    }

    private void updateTitle(int count) {
        this.mCount = count;
        // minimum 4, current count, maximum 12
        vTitle.setText(getString(R.string.setup_media_photo_title, 4, count, 12));
    }

    private void checkFinishBtnEnable() {
        // E.g. five photos after a change enable finish; three photos, or no change yet, disable
        // it.
        vFinish.setEnabled(isModified && mDatas.size() >= 4);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored; only RESULT_OK data reaches the panel, keyed by
        // requestCode.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        mPhotoPanel.onPhotoSelected(requestCode, data);
    }


    @Override
    protected ModifyPhotoContract.IModifyPhotoView createView() {
        return this;
    }

    @Override
    public void onUpdateSuccess() {
        isModified = true;
        ToastUtils.toastSuccess(R.string.modify_success);
        exitActivity();
    }

    @Override
    public void errorNetwork() {
        isModified = true;
        // Closes the progress dialog opened by showDialog before the failure dialog appears.
        dismissDialog();
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void onServerError() {
        isModified = true;
        dismissDialog();
        ToastUtils.toastError(R.string.modify_failed);
    }

    @Override
    public void onSelectedChanged(@NonNull List<UserPhotoEntity> photoUrls) {
        // The panel's list replaces mDatas wholesale, then the panel, title and finish state are
        // refreshed from it.
        isModified = true;
        mDatas.clear();
        mDatas.addAll(photoUrls);
        mPhotoPanel.setDatas(mDatas);
        updateTitle(photoUrls.size());
        checkFinishBtnEnable();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modify_photo;
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    protected void onBack() {
        // An enabled finish button means unsaved changes meeting the minimum, so leaving asks for
        // confirmation; otherwise the screen closes at once.
        if (vFinish.isEnabled()) {
            showBackTip();
        } else {
            exitActivity();
        }
    }

    private void showBackTip() {
        // Only the positive button is wired to exitActivity.
        new BottomTipDialog()
                .setTitle(this.getString(R.string.exit_edit_tip))
                .setOk(getString(R.string.common_exit))
                .setCancel(getString(R.string.continue_edit))
                .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitActivity();
                    }
                })
                .show(getSupportFragmentManager(), "showBackTip");
    }

    /**
     * Timeout grows with mCount, e.g. 5 photos give 5 × 30000 = 150000 ms.
     */
    @Override
    public void showDialog() {
        // A count of zero or less logs a warning and shows no dialog.
        if (mCount <= 0) {
            Logger.w(TAG + "::showDialog selected photo's count no greater than zero, please check");
            return;
        }
        // 30 seconds timeout per photo
        DialogMaker.showProgressDialog(mContext, getString(R.string.tips_uploading),
                mCount * 30000L, null);
    }

    @Override
    public void dismissDialog() {
        DialogMaker.dismissProgressDialog();
    }
}
