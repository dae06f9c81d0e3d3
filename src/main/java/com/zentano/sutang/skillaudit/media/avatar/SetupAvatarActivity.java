/*
 * Lets the user pick and crop one photo as an avatar, preview it, upload it and return the picked
 * path to the caller. A stored avatar URL is shown on start. Picking goes through PhotoPicker and
 * onActivityResult into onImgSelected, which records mAvatarPath and enables finish. Tapping
 * finish shows a progress dialog and passes mAvatarPath to SetupAvatarPresenter, whose save step
 * calls onSaveToLocalSuccess to set RESULT_OK and close.
 */
package com.zentano.sutang.skillaudit.media.avatar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zentano.pcphotopicker.PhotoPicker;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.util.ScreenUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.sutang.R;
import com.zentano.sutang.skillaudit.data.SkillAuditDataHelper;
import com.zentano.sutang.skillaudit.media.BaseSetupMediaActivity;

import java.util.List;

/**
 * 设置头像页面
 */
public class SetupAvatarActivity extends BaseSetupMediaActivity<SetupAvatarPresenter, SetupAvatarContract.ISetupAvatarView>
        implements SetupAvatarContract.ISetupAvatarView {

    /**
     * Request code for the photo picker; onActivityResult routes only this code to onImgSelected.
     */
    private static final int REQUEST_CODE_CHANGE_AVATAR = 2;

    private ImageView vAvatar;
    private ImageView vAvatarIcon;

    /**
     * Local path of the last picked image, read both for the upload and for the returned result;
     * null until a pick is handled.
     */
    private String mAvatarPath;

    /**
     * Both transition values are 0, so the page opens without an animation; the caller gets the
     * result under requestCode.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SetupAvatarActivity.class);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setup_avatar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected SetupAvatarPresenter initPresenter() {
        return new SetupAvatarPresenter();
    }

    @Override
    protected SetupAvatarContract.ISetupAvatarView createView() {
        return this;
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        vAvatar = (ImageView) findViewById(R.id.vAvatar);
        vAvatarIcon = (ImageView) findViewById(R.id.vAvatarIcon);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        vAvatar.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                onAvatarClick();
            }
        });

        // Uploads whatever mAvatarPath holds at click time; onImgSelected enables this button only
        // once a path resolves and disables it on an empty pick.
        vFinish.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                DialogMaker.showProgressDialog(mContext, getString(R.string.tips_uploading), false);
                presenter.uploadAvatar(mAvatarPath);
            }
        });
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);

        // A non-empty saved avatar is shown with the edit badge; with none, neither view is
        // touched here.
        String avatarUrl = SkillAuditDataHelper.getAvatar();
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance()
                    .load(avatarUrl)
                    .placeholder(R.drawable.common_avatar_placeholder)
                    .into(vAvatar);
            ImageLoader.getInstance().load(R.drawable.add_avatar_edit).into(vAvatarIcon);
        }
    }

    private void onAvatarClick() {
        // The picker allows a single cropped photo, so onImgSelected reads only the first Uri.
        PhotoPicker.from(this)
                .selectPhoto()
                .cropImage(true)
                .maxSelectable(1)
                .mulitySelect(false)
                .start(REQUEST_CODE_CHANGE_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks are ignored, leaving the preview and the button state unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CHANGE_AVATAR:
                onImgSelected(data);
                break;
        }
    }

    private void onImgSelected(@Nullable Intent data) {
        // A missing Intent returns without touching the finish button, unlike an empty result,
        // which disables it.
        if (data == null) {
            return;
        }
        List<Uri> photoUrls = PhotoPicker.obtainResult(data);
        if (photoUrls == null || photoUrls.size() == 0) {
            vFinish.setEnabled(false);
            return;
        }

        // The path is overwritten before the check, so a Uri that yields no path also clears the
        // earlier pick and leaves finish disabled.
        mAvatarPath = BitmapUtils.getPathByUri(mContext, photoUrls.get(0));
        if (TextUtils.isEmpty(mAvatarPath)) {
            vFinish.setEnabled(false);
            return;
        }

        // Previews the local file and shows the edit badge, the same look that initData gives a
        // stored avatar.
        ImageLoader.getInstance()
                .load(mAvatarPath)
                .placeholder(R.drawable.common_avatar_placeholder)
                .into(vAvatar);

        ImageLoader.getInstance().load(R.drawable.add_avatar_edit).into(vAvatarIcon);
        vFinish.setEnabled(true);
    }

    @Override
    protected int examImage() {
        return R.drawable.apply_seller_exam_avatar;
    }

    @Override
    @NonNull
    protected String titleText() {
        return getString(R.string.setup_media_avatar_title);
    }

    @Override
    protected String descText() {
        return getString(R.string.setup_media_avatar_desc);
    }

    @Override
    protected int getExamImageWidth() {
        return ScreenUtils.dp2Px(60);
    }

    @Override
    protected int getExamImageHeight() {
        return ScreenUtils.dp2Px(83);
    }

    /**
     * Returns the local mAvatarPath under INTENT_RESULT_CONTENT, not the uploaded URL in results.
     */
    @Override
    public void onSaveToLocalSuccess(List<String> results) {
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT_CONTENT, mAvatarPath);
        setResult(RESULT_OK, data);
        exitActivity();
    }
}
