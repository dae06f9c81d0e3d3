/*
 * Pairs the avatar page's view type with a presenter that uploads one path and then saves it.
 */
package com.zentano.sutang.skillaudit.media.avatar;

import com.zentano.sutang.skillaudit.media.IBaseSetupMediaView;

public interface SetupAvatarContract {

    interface ISetupAvatarView extends IBaseSetupMediaView {
    }

    interface ISetupAvatarPresenter {
        void uploadAvatar(String avatarPath);

        void saveAvatar();
    }
}
