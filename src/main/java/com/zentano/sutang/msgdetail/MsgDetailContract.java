/*
 * Defines how the message detail screen and its presenter talk. IPresenter takes requests to load
 * the message list, mark a message read, send a message, leave the chat and refresh a user. IView
 * receives the results of those requests. Load results come in three success and failure pairs
 * (first page, next page, previous page), chosen by the first and next flags of getMsgList.
 */
package com.zentano.sutang.msgdetail;

import android.support.annotation.NonNull;

import com.zentano.pcuikit.mvp.IBaseView;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.List;

public interface MsgDetailContract {

    interface IView extends IBaseView {
        void getUserStateFailed(int code);

        void firstLoadMsgListSuccess(List<MsgEntity> msgList);

        void firstLoadMsgListFailed(int code);

        void loadNextMsgListSuccess(List<MsgEntity> msgList);

        void loadNextMsgListFailed(int code);

        void loadPreviewMsgListSuccess(List<MsgEntity> msgList);

        void loadPreviewMsgListFailed(int code);

        void sendMsgSuccess(MsgEntity sendedMsg);

        void sendMsgFailed(int code, MsgEntity msg);

        void updateUser(UserEntity userEntity);
    }

    interface IPresenter {
        /**
         * baseMsg is the message the next or previous page is counted from; when first is true it
         * overrides next.
         */
        void getMsgList(ChatEntity chat, MsgEntity baseMsg, boolean next, boolean first);

        void setMsgRead(int msgType, long msgMediaId, long fromUid);

        void sendMsg(long fromUid, long toUid, @NonNull MsgEntity msgEntity, String msgExt);

        void clear();

        void updateUser(long userId, boolean forceLocal);
    }

}
