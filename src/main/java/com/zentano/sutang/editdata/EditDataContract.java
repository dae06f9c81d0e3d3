package com.zentano.sutang.editdata;

import com.zentano.pcuikit.mvp.IBaseView;

public interface EditDataContract {
    /**
     * The avatar goes through file upload and then a profile update. Age is updated directly.
     */
    interface IEditDataPresenter {
        void changeAvatar(String path);

        void changeAge(int age);
    }

    /**
     * errorNetwork() is for network failures, and onServerError() is for everything else.
     */
    interface IEditDataView extends IBaseView {
        void onServerError();

        void errorNetwork();

        void onAvatarUpdateSuccess(String path);
    }
}
