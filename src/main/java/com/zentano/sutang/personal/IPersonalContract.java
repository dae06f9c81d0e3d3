/*
 * Declares the personal page's presenter requests, each keyed by a user id, and the view callbacks
 * that take a loaded user or a chat to open.
 */
package com.zentano.sutang.personal;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

public interface IPersonalContract {
    interface IPersonalPresenter {
        void getUserInfo(long userId);

        void getChatByUserId(long userId);

        void reportCheckSellerPage(long userId);

        void checkAndSendReport(long userId);
    }

    interface IPersonalView extends IBaseView {
        void updateUserInfo(UserEntity user);
        void toMsgDetail(ChatEntity chat);
    }
}
