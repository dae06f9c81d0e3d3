/*
 * Lets the user replace their profile video: it shows the cover and length of the current user's
 * first stored video, opens a picker to choose a new one, and hands that choice to
 * ModifyVideoPresenter for upload. The presenter answers through the view callbacks at the end of
 * the class, which close the progress dialog, show a toast or dialog, and exit. The enabled state
 * of vFinish acts as the marker of an unsaved choice: a valid pick enables it, resetVideo or a
 * rejected pick disables it, and onBack reads it to decide whether to ask before leaving.
 */
package com.zentano.sutang.editdata.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcphotopicker.entity.VideoEntity;
import com.zentano.pcuikit.activity.BasePresenterActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.BottomTipDialog;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.entity.UserVideoEntity;
import com.zentano.sutang.R;
import com.zentano.sutang.util.SutangVideoUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ModifyVideoActivity extends BasePresenterActivity<ModifyVideoPresenter, ModifyVideoContract.IModifyVideoView> implements ModifyVideoContract.IModifyVideoView {
    /**
     * Passed to the picker and matched in onActivityResult so that only the picker's result
     * reaches onVideoSelected.
     */
    private static final int REQUEST_CODE_VIDEO = 0xac;

    private ImageView vVideoImg;
    private ImageView vDelete;
    private TextView vDuration;
    private TextView vFinish;

    /**
     * The picked video waiting to be uploaded; null until a valid pick and again after resetVideo.
     */
    private VideoEntity mVideoEntity;

    /**
     * Opens the screen with no extras, because initData reads the current video from PcUserManager
     * rather than from the intent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ModifyVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ModifyVideoPresenter initPresenter() {
        return new ModifyVideoPresenter(this);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // Removes the header's left icon so it reads as a text cancel button; its click goes
        // through onBack, the same as the system back key.
        headerLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        headerLeft.setText(R.string.cancel);
        vVideoImg = findViewById(R.id.vVideoImg);
        vDelete = findViewById(R.id.vDelete);
        vDuration = findViewById(R.id.vDuration);
        vFinish = findViewById(R.id.vFinish);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        headerLeft.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBack();
            }
        });
        vVideoImg.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The chosen video comes back through onActivityResult with REQUEST_CODE_VIDEO.
                PhotoPicker.from(ModifyVideoActivity.this).selectVideo().start(REQUEST_CODE_VIDEO);
            }
        });
        vDelete.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                resetVideo();
            }
        });
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (presenter == null) {
                    return;
                }
                DialogMaker.showProgressDialog(mContext, getString(R.string.tips_uploading), false);
                if (mVideoEntity == null) {
                    return;
                }
                // The presenter either compresses or uploads directly, and the outcome returns
                // through onUpdateSuccess, onServerError or errorNetwork.
                presenter.uploadVideo(mVideoEntity);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Only the first entry of userVideos is shown; with no user, no videos, a null first entry
        // or an empty cover URL, the method returns and the views keep their layout state.
        UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
        if (userEntity == null || userEntity.userVideos == null || userEntity.userVideos.size() == 0 || userEntity.userVideos.get(0) == null) {
            return;
        }
        UserVideoEntity userVideoEntity = userEntity.userVideos.get(0);
        // The cover URL is built from the stored video key by SutangVideoUtils, not read from the
        // entity's cover field.
        String cover = SutangVideoUtils.getCoverUrl(userVideoEntity.video);
        if (TextUtils.isEmpty(cover)) {
            return;
        }
        ImageLoader.getInstance().load(cover)
                .placeholder(R.drawable.common_user_placeholder)
                .error(R.drawable.common_user_placeholder)
                .into(vVideoImg);
        // Showing the stored video neither sets mVideoEntity nor touches vFinish, so it alone
        // gives the presenter nothing to upload.
        vDelete.setVisibility(View.VISIBLE);
        setDurationUI(userEntity.userVideos.get(0).duration);
        vDuration.setVisibility(View.VISIBLE);
    }

    /**
     * The duration is formatted as milliseconds since the epoch, in UTC. For
     * example, 95000 gives "01:35". Hours are dropped, so 3661000 gives "01:01".
     */
    private void setDurationUI(long duration) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(duration);
        vDuration.setText(time);
    }

    /**
     * 重置视频
     */
    private void resetVideo() {
        // Disabling vFinish here also lets onBack close the screen without the confirmation
        // dialog.
        vFinish.setEnabled(false);
        vDelete.setVisibility(View.GONE);
        // The add-video drawable replaces the cover, so the same image view now invites a new
        // pick.
        ImageLoader.getInstance().load(R.drawable.common_add_video).into(vVideoImg);
        mVideoEntity = null;
        vDuration.setText("");
        vDuration.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current selection and views as they were.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_VIDEO:
                onVideoSelected(data);
                break;
            default:
                break;
        }
    }

    private void onVideoSelected(Intent data) {
        if (data == null) {
            return;
        }
        // A null result or one with an empty path disables vFinish; a pathless entity stays in
        // mVideoEntity, but the disabled button cannot send it.
        mVideoEntity = PhotoPicker.obtainVideoResult(data);
        if (mVideoEntity == null) {
            vFinish.setEnabled(false);
            return;
        }
        if (TextUtils.isEmpty(mVideoEntity.getPath())) {
            vFinish.setEnabled(false);
            return;
        }
        // The thumbnail is loaded from the local file path and, unlike the stored cover, has no
        // error drawable.
        ImageLoader.getInstance().load(mVideoEntity.getPath())
                .placeholder(R.drawable.common_user_placeholder)
                .into(vVideoImg);
        vDelete.setVisibility(View.VISIBLE);
        setDurationUI(mVideoEntity.getDuration());
        vDuration.setVisibility(View.VISIBLE);
        vFinish.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }


    /**
     * An enabled vFinish means a picked video has not been sent yet, so the user is asked before
     * leaving; otherwise the screen closes at once.
     */
    protected void onBack() {
        if (vFinish.isEnabled()) {
            showBackTip();
        } else {
            exitActivity();
        }
    }


    private void showBackTip() {
        // Only the exit button has a listener; the continue button just closes the dialog and
        // editing goes on.
        new BottomTipDialog()
                .setTitle(getString(R.string.exit_edit_tip))
                .setOk(getString(R.string.common_exit))
                .setCancel(getString(R.string.continue_edit))
                .setPositiveButtonClickListener(new BottomTipDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitActivity();
                    }
                })
                .show(getSupportFragmentManager(), "showBackTip");
    }

    @Override
    public void showDialog() {
        // Progress dialog with an empty message and a limit of 60 * 1000 = 60000 ms, one minute.
        DialogMaker.showProgressDialog(mContext, "", 60 * 1000L, null);
    }

    @Override
    public void dismissDialog() {
        DialogMaker.dismissProgressDialog();
    }

    @Override
    public void onUpdateSuccess() {
        DialogMaker.dismissProgressDialog();
        ToastUtils.toastError(R.string.modify_success);
        exitActivity();
    }

    @Override
    public void errorNetwork() {
        CommonDialogUtils.showOperationFailedDialog(this);
    }

    @Override
    public void onServerError() {
        // On an upload failure the presenter dismisses the progress dialog before calling this.
        ToastUtils.toastError(R.string.modify_failed);
    }

    @Override
    protected ModifyVideoContract.IModifyVideoView createView() {
        return this;
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_modify_video; }
}
