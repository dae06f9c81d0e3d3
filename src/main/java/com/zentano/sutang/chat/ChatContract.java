package com.zentano.sutang.chat;

import android.support.annotation.NonNull;

import com.zentano.pcproto.PcOnline;
import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;
import java.util.Map;

/**
 * Contract between the chat list and its presenter.
 */
public interface ChatContract {
    interface IView extends IBaseView {
        void firstLoadChatsSuccess(@NonNull List<ChatEntity> chatList);

        void firstLoadChatsEmpty();

        void firstLoadChatsError(int errorCode);

        /**
         * Null or empty means there are no more chats.
         */
        void loadChatsMoreSuccess(List<ChatEntity> chatEntities);

        void loadChatsMoreFailed(int errorCode);

        /**
         * fromLoop is true for a chat fetched because a message of an unknown chat came in.
         */
        void getChatSuccess(ChatEntity chatEntity, boolean fromLoop);

        void getChatFailed(int errorCode, boolean fromLoop);

        void getUsersOnLineStateSuccess(Map<Long, PcOnline.OnlineState> data);

        void getUsersOnLineStateFailed(int errorCode);

        void updateUsers(List<UserEntity> userList);

        void getUsersFailed(int errorCode);
    }

    interface IPresenter {
        void getChats(ChatEntity lastInChats, boolean uploadNext, boolean isFirstTimeLoad);

        void getChatById(long chatId);

        void getNewChatById(long chatId, MsgEntity msgEntity);

        void getUserOnLineState(List<Long> ids);

        void getUsersByIds(List<Long> userIds);
    }
}
