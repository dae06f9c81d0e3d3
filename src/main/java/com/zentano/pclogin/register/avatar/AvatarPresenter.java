/*
 * Answers an upload request without any network call: when a view is attached it dismisses the
 * dialog and reports success.
 */
package com.zentano.pclogin.register.avatar;

import com.zentano.pcuikit.mvp.BasePresenter;

public class AvatarPresenter extends BasePresenter<IAvatarContract.IAvatarView> implements IAvatarContract.IAvatarPresenter {

    @Override
    public void uploadAvatar(String avatarPath) {

        if (view == null) return;

        //不做实际上传，直接回调成功
        view.dismissDialog();
        view.onUploadAvatarCallback(true);
    }
}
