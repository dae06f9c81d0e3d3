/*
 * Fetches the chat list, single chats, users' online states and user records, and hands each
 * asynchronous result to the attached view. Every request passes an OnOperationCallback:
 * onOperationFinish reports a nonzero code as a failure, and onSuccessResult unpacks the result
 * map's "data" or "list" entry into typed values. Both callbacks return early once view is null,
 * so a detached view receives nothing. A null result, and for some requests an empty one, is
 * reported as failure code -2. Chat list loading is split into a first load and load-more, and
 * load-more drops entries the view already holds.
 */
package com.zentano.sutang.chat;

import com.zentano.pcchat.PcChatManager;
import com.zentano.pcchat.chat.IChatInterface;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcuikit.mvp.BasePresenter;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatPresenter extends BasePresenter<ChatContract.IView>
        implements ChatContract.IPresenter {

    private static final String TAG = "ChatPresenter";

    /**
     * Delegates to the four-argument overload with the chat interface from PcChatManager; that
     * overload takes the interface as a parameter, so another implementation can be passed in
     * directly.
     */
    @Override
    public void getChats(final ChatEntity lastInChats, final boolean uploadNext, final boolean isFirstTimeLoad) {
        getChats(lastInChats, uploadNext, isFirstTimeLoad, PcChatManager.getInstance().getChatInterface());
    }

    @Override
    public void getChatById(long chatId) {
        // The false flag passed to the view callbacks marks this as a plain lookup, while
        // getNewChatById makes the same request and passes true. A present result is reported as
        // success even when its "data" entry is missing, in which case the view receives a null
        // chat.
        PcChatManager.getInstance().getChatInterface().getChatById(chatId, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.getChatFailed(code, false);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (view == null) {
                    return;
                }
                if (result == null) {
                    view.getChatFailed(-2, false);
                } else {
                    ChatEntity newChat = (ChatEntity) result.get("data");
                    view.getChatSuccess(newChat, false);
                }
            }
        });
    }

    @Override
    public void getNewChatById(long chatId, final MsgEntity msgEntity) {
        // Same lookup as getChatById, but every view callback gets true so the view can tell the
        // two requests apart.
        PcChatManager.getInstance().getChatInterface().getChatById(chatId, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.getChatFailed(code, true);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (view == null) {
                    return;
                }
                if (result == null) {
                    view.getChatFailed(-2, true);
                } else {
                    ChatEntity newChat = (ChatEntity) result.get("data");
                    // Logs chatId 0 when the "data" entry is absent.
                    Logger.i(TAG + "::WWS getNewChatById chatId = " + (newChat == null ? 0 : newChat.chatId));
                    view.getChatSuccess(newChat, true);
                }
            }
        });
    }

    @Override
    public void getUserOnLineState(List<Long> ids) {
        // Asks the chat interface for the online state of each id in ids. The result reaches the
        // view as one map rather than one callback per user.
        PcChatManager.getInstance().getChatInterface().checkOnlineState(ids, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.getUsersOnLineStateFailed(code);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (view == null) {
                    return;
                }
                // An empty map counts as a failure, the same as null. The "data" entry maps Long
                // keys to OnlineState values.
                if (result == null || result.isEmpty()) {
                    view.getUsersOnLineStateFailed(-2);
                } else {
                    // If "data" is missing from a non-empty result, the view receives null rather
                    // than a failure.
                    Map<Long, PcOnline.OnlineState> onLine = (Map<Long, PcOnline.OnlineState>) result.get("data");
                    view.getUsersOnLineStateSuccess(onLine);
                }
            }
        });
    }

    @Override
    public void getUsersByIds(List<Long> userIds) {
        // User records come from PcUserManager rather than the chat interface, under the "list"
        // key. An empty result map is reported as -2, the same as null.
        PcUserManager.getInstance().getUsers(userIds, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }
                if (code != 0) {
                    view.getUsersFailed(code);
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (view == null) {
                    return;
                }
                if (result == null || result.isEmpty()) {
                    view.getUsersFailed(-2);
                } else {
                    List<UserEntity> userEntities = (List<UserEntity>) result.get("list");
                    view.updateUsers(userEntities);
                }
            }
        });
    }

    /**
     * Failures and results are routed by isFirstTimeLoad first and uploadNext second. When both
     * flags are false, nothing is sent to the view. For load-more, a null result and an empty or
     * missing list both become loadChatsMoreSuccess(null), which the view takes as "no more
     * chats". For a first load they become firstLoadChatsEmpty.
     */
    public void getChats(final ChatEntity lastInChats, final boolean uploadNext, final boolean isFirstTimeLoad,
                  IChatInterface iChatInterface) {
        Logger.i(TAG + "::getChats uploadNext = " + uploadNext + " isFirstTimeLoadChat = " + isFirstTimeLoad);
        iChatInterface.getChatList(uploadNext, isFirstTimeLoad, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String errMsg) {
                if (view == null) {
                    return;
                }

                if (code != 0) {
                    if (isFirstTimeLoad) {
                        view.firstLoadChatsError(code);
                    } else if (uploadNext) {
                        view.loadChatsMoreFailed(code);
                    }
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> result) {
                if (view == null) {
                    return;
                }
                if (result == null) {
                    if (isFirstTimeLoad) {
                        view.firstLoadChatsEmpty();
                    } else if (uploadNext) {
                        view.loadChatsMoreSuccess(null);
                    }
                } else {
                    List<ChatEntity> chatList = (List<ChatEntity>) result.get("list");
                    if (null != chatList && chatList.size() > 0) {
                        if (isFirstTimeLoad) {
                            // The view receives a new ArrayList, so it holds its own list instead
                            // of the one inside the result map.
                            view.firstLoadChatsSuccess(new ArrayList<>(chatList));
                        } else if (uploadNext) {
                            // Load-more needs the last chat the view shows as an anchor. Without
                            // it, the request is reported as failure -2 and no entries are passed
                            // on.
                            if (lastInChats == null) {
                                view.loadChatsMoreFailed(-2);
                                return;
                            }
                            // Scanning from the end finds the last entry whose chatId matches, and
                            // only the entries after it are passed on. Example: ids [4, 7, 9] with
                            // 7 last shown give index 1, so the view gets [9]. With no match,
                            // index stays -1 and every entry is passed.
                            int index = -1;
                            for (int i = chatList.size() - 1; i >= 0; i--) {
                                if (chatList.get(i).chatId == lastInChats.chatId) {
                                    index = i;
                                    break;
                                }
                            }
                            Logger.i(TAG + "::targetIndex = " + index + " chatList.size = " + chatList.size());
                            // subList only gives a view backed by chatList, so it is copied into a
                            // new ArrayList before being handed over. When the anchor is the final
                            // entry, index + 1 equals size and the view gets an empty list.
                            view.loadChatsMoreSuccess(new ArrayList<>(chatList.subList(index + 1, chatList.size())));
                        }
                    } else {
                        if (isFirstTimeLoad) {
                            view.firstLoadChatsEmpty();
                        } else if (uploadNext) {
                            // 已经没有更多消息了（加载更多界面需要）
                            view.loadChatsMoreSuccess(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds four ChatEntity objects with only toId set and passes them as a first load. Any other
     * call reports that no more chats exist. Unlike the callbacks, it does not check view for
     * null.
     */
    private void getFakeChats(boolean isFirstLoad) {
        if (isFirstLoad) {
            List<ChatEntity> fakeChats = new ArrayList<>();
            ChatEntity chat1 = new ChatEntity();
            chat1.toId = 100012;
            fakeChats.add(chat1);

            ChatEntity chat2 = new ChatEntity();
            chat2.toId = 100013;
            fakeChats.add(chat2);

            ChatEntity chat3 = new ChatEntity();
            chat3.toId = 100014;
            fakeChats.add(chat3);

            ChatEntity chat4 = new ChatEntity();
            chat4.toId = 10015;
            fakeChats.add(chat4);

            view.firstLoadChatsSuccess(fakeChats);
        } else {
            view.loadChatsMoreSuccess(null);
        }
    }
}
