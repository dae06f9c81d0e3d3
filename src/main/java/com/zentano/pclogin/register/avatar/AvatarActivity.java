/*
 * Registration step where the user picks one image as an avatar before moving on to the nickname
 * screen. Tapping either the add button or the avatar opens the Matisse picker. The picked Uri
 * comes back in onActivityResult and is turned into a local path. The activity then shows a
 * progress dialog and asks the presenter to upload, and the presenter answers through
 * onUploadAvatarCallback. Only a successful callback enables the next button and shows the image.
 * The title wording depends on the gender saved earlier in RegisterDataHelper.
 */
package com.zentano.pclogin.register.avatar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pclogin.BaseLoginActivity;
import com.zentano.pclogin.R;
import com.zentano.pclogin.common.ReportPageBehaviorUtils;
import com.zentano.pclogin.common.util.CommonDialogUtils;
import com.zentano.pclogin.register.RegisterDataHelper;
import com.zentano.pclogin.register.nickname.NicknameActivity;
import com.zentano.pcuikit.imageloader.ImageLoader;
import com.zentano.pcuikit.util.BitmapUtils;
import com.zentano.pcuikit.view.ShapedImageView;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuikit.widget.dialog.DialogMaker;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.List;

/**
 * Acts as its own MVP view: initPresenter creates the AvatarPresenter, and createView hands this
 * activity back as the view the presenter calls.
 */
public class AvatarActivity extends BaseLoginActivity<AvatarPresenter, IAvatarContract.IAvatarView> implements IAvatarContract.IAvatarView {

    private TextView vTitleText;
    private ShapedImageView vAvatar;
    private Button vAdd;
    private Button vStart;

    /**
     * Kept so the success callback can load the same file that was sent for upload; it is not
     * written to RegisterDataHelper.
     */
    private String mAvatarPath;     //头像本地文件路径

    /**
     * The picker result comes back under this code, and onActivityResult acts only on it.
     */
    private static final int REQUEST_CODE_CHANGE_AVATAR = 0x02;

    /**
     * Plain startActivity with no request code, because this screen returns no result to its
     * caller.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AvatarActivity.class);
        context.startActivity(starter);
    }

    //////////////////////////////////////// lifecycle ///////////////////////////////////////////////

    @Override
    protected int getLayoutId() {
        return R.layout.activity_avatar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected AvatarPresenter initPresenter() {
        return new AvatarPresenter();
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        vTitleText = (TextView) findViewById(R.id.vTitleText);
        vAvatar = (ShapedImageView) findViewById(R.id.vAvatar);
        vAdd = (Button) findViewById(R.id.vAdd);
        vStart = (Button) findViewById(R.id.vStart);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();

        // The add button and the avatar image open the same picker, so either one can replace an
        // earlier pick.
        vAdd.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                onAvatarClick();
            }
        });
        vAvatar.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                onAvatarClick();
            }
        });

        vStart.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Goes straight to the nickname screen; the only thing guarding this step is
                // vStart's enabled state, which in this class becomes true only after a successful
                // upload callback.
                ReportPageBehaviorUtils.reportPageBehavior("点击下一步：设置昵称按钮");
                NicknameActivity.start(mContext);
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // Needs vTitleText, which initContentView binds.
        setTitleTextByGender();
    }

    private void setTitleTextByGender() {
        // Every value other than GENDER_MALE gets the second title, including GENDER_NONE when no
        // gender was stored.
        if (RegisterDataHelper.getGender() == IEntityUtils.GENDER_MALE) {
            vTitleText.setText("给自己选一个帅帅的头像吧");
        } else {
            vTitleText.setText("给自己选一个美美的头像吧");
        }
    }

    ////////////////////////////////////////////////// 选择头像 //////////////////////////////////////////////////

    private void onAvatarClick() {
        // Images only and at most one pick, with thumbnails at 0.85 scale loaded through Glide;
        // the result returns with REQUEST_CODE_CHANGE_AVATAR.
        Matisse.from(AvatarActivity.this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(REQUEST_CODE_CHANGE_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns here and leaves the previous avatar path and vStart state
        // unchanged.
        if (RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CHANGE_AVATAR:
                onImgSelected(data);
                break;
        }
    }

    private void onImgSelected(@Nullable Intent data) {

        if (data == null) {
            return;
        }

        // Matisse.obtainResult gives the picked content Uris; with maxSelectable(1) only the first
        // one is used.
        List<Uri> mSelected = Matisse.obtainResult(data);

        // An empty result disables the next step instead of keeping an earlier pick active.
        if (mSelected == null || 0 == mSelected.size()) {
            vStart.setEnabled(false);
            return;
        }

        //获取用户选择的头像图片本地路径
        mAvatarPath = BitmapUtils.getPathByUri(mContext, mSelected.get(0));

        // The Uri may not map to a file path. By this point mAvatarPath already holds the empty
        // value, so next is disabled as well.
        if (TextUtils.isEmpty(mAvatarPath)) {
            vStart.setEnabled(false);
            return;
        }

        // The dialog stays up until the presenter's callback path calls dismissDialog.
        DialogMaker.showProgressDialog(mContext, "", false);

        // The callback can run during this call, because AvatarPresenter answers synchronously.
        presenter.uploadAvatar(mAvatarPath);
    }

    @Override
    public void onUploadAvatarCallback(boolean result) {

        if (result) {
            // Enables next and loads the local file into the avatar view, so what is shown is the
            // file just uploaded.
            vStart.setEnabled(true);
            // 显示选择的头像
            ImageLoader.getInstance().load(mAvatarPath).into(vAvatar);

        } else {
            // The failure dialog appears only when there is no network; a failure while online
            // only disables next.
            if (!ApiUtil.isNetworkConnected()) {
                CommonDialogUtils.showOperationFailedDialog(this);
            }
            vStart.setEnabled(false);
        }
    }

    ////////////////////////////////////////// mvp /////////////////////////////////////////////////

    @Override
    protected IAvatarContract.IAvatarView createView() {
        return this;
    }
}
