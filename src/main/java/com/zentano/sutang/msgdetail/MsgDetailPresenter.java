/*
 * Carries out the message detail screen's requests through the chat interface and the user
 * manager, and reports results to the attached view. Each request starts an asynchronous operation
 * with an OnOperationCallback. A failure arrives as a non-zero code in onOperationFinish, and data
 * arrives as a params map in onSuccessResult. Every callback that reaches the view first checks
 * that a view is still attached, so results that arrive after detaching are dropped. Marking read
 * and leaving the chat report nothing back, and neither do failed user lookups.
 */
package com.zentano.sutang.msgdetail;

import android.support.annotation.NonNull;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pcchat.chat.IChatInterface;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pcrtc.base.IRtcCallInterface;
import com.zentano.pcrtc.base.RtcCallInterfaceImpl;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuikit.schedulers.BaseSchedulerProvider;
import com.zentano.pcuikit.schedulers.SchedulerProvider;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;

import java.util.List;
import java.util.Map;

public class MsgDetailPresenter extends BasePresenter<MsgDetailContract.IView> implements MsgDetailContract.IPresenter {

    private static final String TAG = MsgDetailPresenter.class.getSimpleName();
    private IRtcCallInterface mRtcCallInterface;
    /**
     * Used by getMsgList and setMsgRead; sendMsg and clear fetch the current interface from
     * PcChatManager on each call instead.
     */
    private IChatInterface mChatInterface;

    public MsgDetailPresenter() {
        mRtcCallInterface = new RtcCallInterfaceImpl();
        mChatInterface = PcChatManager.getInstance().getChatInterface();
        schedulerProvider = new SchedulerProvider();
    }

    /**
     * Lets the caller supply every collaborator, including the scheduler provider held by the base
     * class.
     */
    public MsgDetailPresenter(IRtcCallInterface rci, IChatInterface ici, BaseSchedulerProvider schedulerProvider) {
        mRtcCallInterface = rci;
        mChatInterface = ici;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void getMsgList(@NonNull final ChatEntity chat, final MsgEntity baseMsg, final boolean next, final boolean first) {
        getMsgList(chat, baseMsg, next, first, mChatInterface);
    }

    @Override
    public void setMsgRead(int msgType, long msgMediaId, long fromUid) {
        setMsgRead(msgType, msgMediaId, fromUid, mChatInterface);
    }

    public void setMsgRead(int msgType, long msgMediaId, long fromUid, IChatInterface ici) {
        // Video and audio messages are marked as played, and every other type is marked as read;
        // the outcome of either is ignored.
        switch (msgType) {
            case IEntityUtils.MSG_TYPE_VIDEO:
            case IEntityUtils.MSG_TYPE_AUDIO:
                ici.setMsgPlayed(msgMediaId, fromUid, new OnOperationCallback() {
                    @Override
                    public void beforeOperation() {

                    }

                    @Override
                    public void onOperationFinish(int resultCode, String resultMsg) {

                    }

                    @Override
                    public void onSuccessResult(Map<String, Object> params) {

                    }
                });
                break;
            default:
                ici.setMsgReaded(msgMediaId, fromUid, new OnOperationCallback() {
                    @Override
                    public void beforeOperation() {

                    }

                    @Override
                    public void onOperationFinish(int resultCode, String resultMsg) {

                    }

                    @Override
                    public void onSuccessResult(Map<String, Object> params) {

                    }
                });
                break;
        }
    }

    @Override
    public void sendMsg(long fromUid, long toUid, @NonNull final MsgEntity msg, String msgExt) {
        final IChatInterface chatInterface = PcChatManager.getInstance().getChatInterface();
        sendMsg(fromUid, toUid, msg, msgExt, chatInterface);
    }

    public void sendMsg(long fromUid, long toUid, @NonNull final MsgEntity msg, String msgExt, IChatInterface ici) {
        // Text messages send their data and all other types send their local media, together with
        // the reply id, extension string and duration.
        ici.sendP2PMsg(fromUid, toUid, msg.msgType, (msg.msgType == IEntityUtils.MSG_TYPE_TEXT) ? msg.data : msg.localMedia,
                msg.replyMsgId, msgExt, msg.duration, new OnOperationCallback() {

                    @Override
                    public void beforeOperation() {

                    }

                    @Override
                    public void onOperationFinish(int resultCode, String resultMsg) {
                        if (view == null)
                            return;
                        // Only non-zero codes are reported here, passing back the original msg so
                        // the view can tell which message failed.
                        if (resultCode != 0) {
                            view.sendMsgFailed(resultCode, msg);
                        }
                    }

                    @Override
                    public synchronized void onSuccessResult(Map<String, Object> params) {
                        if (params == null || view == null)
                            return;
                        Object temp = params.get("data");
                        // The sent message comes back under the "data" key; any other value there
                        // is reported as failure code -2 against the original message.
                        if (temp instanceof MsgEntity) {
                            MsgEntity sendedMsg = (MsgEntity) params.get("data");
                            view.sendMsgSuccess(sendedMsg);
                        } else {
                            Logger.e(TAG + "::sendMsg result'data is no MsgEntity");
                            view.sendMsgFailed(-2, msg);
                        }
                    }
                });
    }

    @Override
    public void clear() {
        IChatInterface ici = PcChatManager.getInstance().getChatInterface();
        // Leaves the chat on the freshly fetched interface; the outcome is not passed on.
        ici.leaveChat(new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int resultCode, String resultMsg) {

            }

            @Override
            public void onSuccessResult(Map<String, Object> params) {

            }
        });
    }

    /**
     * Does the load with a caller-supplied interface. The flags choose which pair of view
     * callbacks gets the result, and first takes precedence over next.
     */
    public void getMsgList(@NonNull final ChatEntity chat, final MsgEntity baseMsg,
                           final boolean next, final boolean first, IChatInterface ici) {
        ici.getMsgList(chat, next, first, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int resultCode, String resultMsg) {
                if (view == null)
                    return;
                // Only non-zero codes count as failures here; the list itself comes through
                // onSuccessResult.
                if (resultCode != 0) {
                    if (first) {
                        view.firstLoadMsgListFailed(resultCode);
                    } else if (next) {
                        view.loadNextMsgListFailed(resultCode);
                    } else {
                        view.loadPreviewMsgListFailed(resultCode);
                    }
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> params) {
                if (view == null)
                    return;
                // A missing params map is reported as failure code -2 for the same kind of load.
                if (params == null) {
                    if (first) {
                        view.firstLoadMsgListFailed(-2);
                    } else if (next) {
                        view.loadNextMsgListFailed(-2);
                    } else {
                        view.loadPreviewMsgListFailed(-2);
                    }
                    return;
                }
                List<MsgEntity> msgList = (List<MsgEntity>) params.get("list");
                // A missing list still counts as a success and is passed to the view as null.
                if (msgList == null) {
                    if (first) {
                        view.firstLoadMsgListSuccess(null);
                    } else if (next) {
                        view.loadNextMsgListSuccess(null);
                    } else {
                        view.loadPreviewMsgListSuccess(null);
                    }
                    return;
                }
                // The first page goes to the view whole; later pages are cut around the base
                // message.
                if (first) {
                    view.firstLoadMsgListSuccess(msgList);
                } else {
                    int index;
                    if (baseMsg != null) {
                        // Finds the base message by msgId; if several entries share that id, the
                        // first one wins.
                        for (index = 0; index < msgList.size(); index++) {
                            if (msgList.get(index).msgId == baseMsg.msgId)
                                break;
                        }
                        // base message not in the list: start from the beginning
                        if (index == msgList.size()) {
                            index = 0;
                        }
                    } else {
                        index = 0;
                    }
                    // With msgIds 5, 6, 7, 8 and base 7, index is 2, so next gets [8] and previous
                    // gets [5, 6]. With index 0 (no base), next gets everything after the first
                    // entry and previous gets an empty list. Both results are subList views backed
                    // by msgList.
                    if (next) {
                        view.loadNextMsgListSuccess(msgList.subList(index + 1, msgList.size()));
                    } else {
                        view.loadPreviewMsgListSuccess(msgList.subList(0, index));
                    }
                }
            }
        });
    }

    @Override
    public void updateUser(long userId, boolean forceLocal) {
        // A failed lookup is not reported to the view; only a successful one updates it.
        PcUserManager.getInstance().getUserById(userId, forceLocal, new OnOperationCallback() {

            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int resultCode, String resultMsg) {

            }

            @Override
            public void onSuccessResult(Map<String, Object> params) {
                // Only the first user of the returned list is used; a null or empty list leaves
                // the view untouched.
                List<UserEntity> userList = (List<UserEntity>) params.get("list");
                if (userList == null || userList.size() < 1) {
                    return;
                }
                UserEntity updateUser = userList.get(0);
                if (view != null) {
                    view.updateUser(updateUser);
                }
            }
        });
    }
}
