/*
 * Pairs the avatar screen's upload-result callback with the presenter call that starts an upload
 * from a local path.
 */
package com.zentano.pclogin.register.avatar;

import com.zentano.pclogin.common.base.IBaseLoginView;

public interface IAvatarContract {

    interface IAvatarView extends IBaseLoginView {

        void onUploadAvatarCallback(boolean result);
    }

    interface IAvatarPresenter {

        void uploadAvatar(String avatarPath);
    }
}
