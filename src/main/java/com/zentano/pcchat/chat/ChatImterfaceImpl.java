/*
 * Runs the client's one-to-one chat features on top of a per-user local database, a protobuf chat
 * API and a shared thread service. Public calls run on IThreadService tasks and report through
 * OnOperationCallback, either with a code alone or with a {code, message, data} map. Chats and
 * messages are written to the database first, then paged into three in-memory caches: chats, the
 * open chat's messages and blocked user ids. currentChat is set by the message-page loaders and
 * decides how incoming messages are counted as unread. initManager must run first because it
 * stores the bucket and endpoint that uploads use and syncs block list, chats and server updates.
 * After initManager, initTcp registers this object for pushed updates, and resetManager clears all
 * caches.
 */
package com.zentano.pcchat.chat;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.zentano.pcchat.chat.api.ChatApiImpl;
import com.zentano.pcchat.chat.api.IChatApi;
import com.zentano.pccommon.CommonServiceManager;
import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.service.IDatabaseService;
import com.zentano.pccommon.service.IThreadService;
import com.zentano.pccommon.thread.PcThreadTask;
import com.zentano.pccommon.thread.ThreadResult;
import com.zentano.pccommon.thread.ThreadTask;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.KitUtil;
import com.zentano.pccommon.utils.SharedPreferenceKey;
import com.zentano.pccommon.utils.SharedPreferenceUtil;
import com.zentano.pcdatabase.IDbTransactionCallback;
import com.zentano.pcdatabase.IPcDatabase;
import com.zentano.pcdatabase.param.QueryParam;
import com.zentano.pclogger.Logger;
import com.zentano.pclogger.util.LogFile;
import com.zentano.pcossloader.PcOssLoaderManager;
import com.zentano.pcossloader.callback.UploadCallback;
import com.zentano.pcproto.PcBase;
import com.zentano.pcproto.PcBlock;
import com.zentano.pcproto.PcChat;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcproto.PcTypes;
import com.zentano.pctcp.PcTcpManager;
import com.zentano.pctcp.connection.IUpdateListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.YinboConfig;
import com.zentano.pcyinboentity.entity.BlockEntity;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;

import com.zentano.pcyinboentity.util.IEntityUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves callers through IChatInterface and receives pushed server updates through
 * IUpdateListener.onReceiveUpdate once initTcp has registered it with the TCP manager.
 */
public class ChatImterfaceImpl implements IChatInterface, IUpdateListener {
    private static final String TAG = "ChatImterfaceImpl";

    /**
     * Upper bound on msgListCache; addMsgsToCache drops entries from the far end before appending
     * when a new page would pass it.
     */
    private static final int MSG_SIZE = 5000;
    /**
     * Upper bound on chatListCache, applied by addChatsToCache in the same way as MSG_SIZE.
     */
    private static final int CHAT_SIZE = 5000;

    /**
     * Final upload state written by MyUploadCallback.uploadFailed; sendMsg then stores the message
     * as failed and does not send it.
     */
    private static final int UPLOAD_FAILED = -1;
    /**
     * Pending state set by uploadFile; sendMsg keeps polling while the shared AtomicInteger holds
     * this value.
     */
    private static final int UPLOAD_INIT = 0;
    /**
     * Initial state of sendMsg's upload flag, so text, video and unknown types never wait; also
     * written by uploadSuccess.
     */
    private static final int UPLOAD_SUCCESS = 1;

    /**
     * One day in milliseconds (86,400,000, which fits in an int). It throttles the block-list
     * fetch and the token refresh to one attempt per day.
     */
    public final static int ONE_DAY_TIME = 1000 * 60 * 60 * 24;

    /**
     * Every network request goes through this object. In each caller, a null response counts as a
     * transport failure, usually reported as code -2.
     */
    private IChatApi chatApi;

    //临时全局seq变量，用于处理tcp推送消息
    private long tempSeq = 0;
    /**
     * Chat whose message page is open. The message-page loaders and a chat created during a send
     * set it; leaveChat and resetManager clear it. It affects unread marking in parseNewMsg and
     * updateChatFailedMsgCount.
     */
    private ChatEntity currentChat;
    //缓存的聊天列表数据
    private List<ChatEntity> chatListCache;
    //缓存的消息列表数据
    private List<MsgEntity> msgListCache;
    //缓存的屏蔽列表
    private List<Long> blockListCache;

    /**
     * Storage bucket and endpoint given to initManager. uploadFile and parseGetLog upload into the
     * bucket, and the upload callback joins bucket, endpoint and object key into the https URL
     * stored as the media id.
     */
    private String aliyunBucketName, aliyunEndpoint;

    /**
     * The chat cache is a CopyOnWriteArrayList, so loops over it see a snapshot while other tasks
     * insert chats at the front. The message and block caches are plain ArrayLists.
     */
    public ChatImterfaceImpl() {
        chatApi = new ChatApiImpl();
        chatListCache = new CopyOnWriteArrayList<>();
        msgListCache = new ArrayList<>();
        blockListCache = new ArrayList<>();
    }

    /**
     * Setting null closes the open chat, so the isCurrentChat checks return false after that.
     */
    private void setCurrentChat(ChatEntity currentChat) {
        this.currentChat = currentChat;
    }

    /**
     * Compares by chatId only, so a different ChatEntity instance for the same chat still counts
     * as current.
     */
    private boolean isCurrentChat(long chatId) {
        return currentChat != null && currentChat.chatId == chatId;
    }

    /**
     * Same id comparison as the long overload, and false when either entity is null.
     */
    private boolean isCurrentChat(ChatEntity chatEntity) {
        return chatEntity != null && currentChat != null
                && chatEntity.chatId == currentChat.chatId;
    }

    /**
     * 创建单聊会话，成功后入库并通知
     *
     * @param toId    under one-one condition
     * @param trigger 触发条件
     * @return Map
     */
    private Map<String, Object> createChat(long toId, int trigger) {
        int code;
        // The result map carries "code" (0 on success, 400 for a non-positive toId, -2 for no
        // response, otherwise the server code), "message" only on a server error and "data" with
        // the ChatEntity only on success. Both the async createChat and sendMsg unpack it.
        Map<String, Object> map = new HashMap<>();
        //参数错误
        if (toId <= 0) {
            code = 400;
            map.put("code", code);
            return map;
        }
        PcChat.CreateChatRequest.Builder builder = PcChat.CreateChatRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        builder.setToId(toId);
        builder.setTrigger(trigger);
        PcChat.CreateChatRequest request = builder.build();
        PcChat.CreateChatResponse response = chatApi.createChat(request);
        // A null response means the request never got an answer, reported as -2 with no message.
        if (response == null) {
            code = -2;
            map.put("code", code);
            return map;
        }
        PcBase.BaseResponse baseResponse = response.getBaseResponse();
        // On a server-side failure the map carries the server's code and message, and nothing is
        // stored locally.
        if (!ApiUtil.checkResponse(baseResponse)) {
            code = baseResponse.getCodeValue();
            map.put("code", code);
            map.put("message", baseResponse.getMessage());
            return map;
        }
        // Builds the local row from the response. lastUpdateTime starts at the creation time, so a
        // new chat with no messages still sorts by when it was made in the update-time-ordered
        // chat list queries.
        ChatEntity chatEntity = new ChatEntity();
        chatEntity.chatId = response.getChatId();
        chatEntity.createdAt = response.getCreatedAt();
        chatEntity.lastUpdateTime = response.getCreatedAt();
        chatEntity.toId = toId;
        chatEntity.chatType = IEntityUtils.CHAT_TYPE_P2P;
        chatEntity.enableInvite = false;
        chatEntity.state = IEntityUtils.CHAT_STATE_OK;
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        // The chat is stored and the newChat notification is sent only when a user is logged in.
        // Without a user the method still returns code 0 and the entity, but nothing is written or
        // broadcast.
        if (user != null) {
            chatEntity.creatorId = user.userId;
            IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
            IPcDatabase pcDatabase = service.getDatabase(YinboConfig.getDataDbName(user.userId));
            List<ChatEntity> list = new ArrayList<>();
            list.add(chatEntity);
            // Replace-on-conflict means creating a chat the server already knows by the same
            // chatId overwrites the existing local row instead of failing.
            pcDatabase.insert(list, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
            // Listeners receive the new ChatEntity as the notification payload.
            PcNotification notification = new PcNotification(PcNotification.PcNotifyType.newChat, chatEntity);
            PcNotificationManager.getInstance().notifyData(notification);
        }
        code = 0;
        map.put("code", code);
        map.put("data", chatEntity);
        return map;
    }

    /**
     * 创建会话
     *
     * @param toId      send to where
     * @param trigger   触发条件
     * @param callback  接口回调
     */
    @Override
    public void createChat(final long toId, final int trigger, final OnOperationCallback callback) {
        // Without a thread service the call returns without running anything or finishing the
        // callback here.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        // Work runs in three phases: beforeExecute signals start, onExecute does the blocking
        // network call, and onFinish delivers the ThreadResult to the callback.
        threadService.execute(new ThreadTask<ChatEntity>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<ChatEntity> onExecute() {
                // Unpacks the helper's map. A missing code falls back to 400, and missing message
                // or data become null.
                Map<String, Object> map = createChat(toId, trigger);
                Object codeObj = map.get("code");
                int code = codeObj != null ? (int) codeObj : 400;
                Object messageObj = map.get("message");
                String message = messageObj != null ? (String) messageObj : null;
                Object dataObj = map.get("data");
                ChatEntity chatEntity = dataObj != null ? (ChatEntity) dataObj : null;
                return new ThreadResult<>(code, message, chatEntity);
            }

            @Override
            public void onFinish(ThreadResult<ChatEntity> result) {
                // Without a callback the result is dropped, though the chat was still created and
                // stored by onExecute.
                if (callback == null) {
                    return;
                }
                // The finish callback always fires with the code and message. The success map
                // follows only when the result counts as successful, so failures produce exactly
                // one callback.
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                if (!result.isRetSuccess()) {
                    return;
                }
                // The success map has the same keys as the helper's map, with data holding the
                // created ChatEntity.
                Map<String, Object> map = new HashMap<>();
                map.put("code", result.getRetCode());
                map.put("message", result.getRetMsg());
                map.put("data", result.getResult());
                callback.onSuccessResult(map);
            }
        });
    }

    /**
     * 插入单条消息
     *
     * @param msgEntity 消息实体类
     */
    @SuppressWarnings("ConstantConditions")
    private void insertMsg(MsgEntity msgEntity, boolean needNotify) {
        // Wraps one message in a list so single and batch inserts share the same transaction,
        // recount and notification path.
        if (msgEntity == null) {
            return;
        }
        List<MsgEntity> list = new ArrayList<>();
        list.add(msgEntity);
        insertMsgList(list, needNotify);
    }

    /**
     * 消息入库方法
     *
     * @param msgList numb of msg to insert
     */
    private void insertMsgList(final List<MsgEntity> msgList, final boolean needNotify) {
        // A null or empty list returns at once, so no transaction and no notification happen.
        if (msgList == null || msgList.size() <= 0) {
            return;
        }
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        // Without a logged-in user nothing is written and no error is reported. The database is
        // named after the user id, so each user's messages stay in their own file.
        if (user != null) {
            IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
            IPcDatabase pcDatabase = service.getDatabase(YinboConfig.getDataDbName(user.userId));
            // Insert, chat recount and notifications all run inside one database transaction
            // callback, so listeners are told about the messages inside the same unit of work that
            // stored them.
            pcDatabase.doTransaction(new IDbTransactionCallback() {
                @Override
                public boolean onTransaction(IPcDatabase database) {
                    database.insert(msgList, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                    //每个会话只更新一次统计数据
                    Set<Long> alreadyProcess = new HashSet<>();
                    // Each chat is recounted once per batch no matter how many of its messages are
                    // in the list. For three messages in chat 7 and one in chat 9, updateChatByMsg
                    // runs twice. Messages with a non-positive chatId are stored but trigger no
                    // recount.
                    for (MsgEntity msg : msgList) {
                        if (msg != null && msg.chatId > 0) {
                            if (!alreadyProcess.contains(msg.chatId)) {
                                // Recomputes the chat row's counters and last message from the msg
                                // table, which now holds the rows just inserted.
                                updateChatByMsg(database, msg.chatId, msg.msgId);
                            }
                            alreadyProcess.add(msg.chatId);
                        }
                    }
                    // newMsg carries the whole inserted list. updateTabState carries a null
                    // payload and follows every batch that asks for notifications.
                    if (needNotify) {
                        PcNotification notification = new PcNotification(PcNotification.PcNotifyType.newMsg, msgList);
                        PcNotificationManager.getInstance().notifyData(notification);

                        PcNotification tabNotification = new PcNotification(PcNotification.PcNotifyType.updateTabState, null);
                        PcNotificationManager.getInstance().notifyData(tabNotification);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Recounts unread messages for one chat with a correlated subquery: rows in that chat with
     * is_read = 0 and state 0, 10002 or 10003. The result is written to the chat row's
     * unread_msg_count.
     */
    private void updateUnreadMsgCount(IPcDatabase database, long chatId) {
        String sql = "update chat set unread_msg_count = (select count(*) from msg where ((state = 0"
                + " or state = 10003 or state = 10002) and chat_id = "
                + chatId + " and is_read = 0)) where chat_id = " + chatId;
        database.execSql(sql);
    }

    /**
     * update at_me_msg_count of the chat
     *
     * @param database  database instance
     * @param chatId    chat id
     * @param self      current user
     */
    private void updateAtMeMsgCount(IPcDatabase database, long chatId, UserEntity self) {
        // msgIds is a subquery listing the ids of messages the current user sent in this chat. A
        // message in the chat counts toward at_me_msg_count when it replies to one of those ids,
        // is unread, and has state 0, 10002 or 10003. Example: the user sent msg 100 and two
        // unread replies have reply_msg_id 100, so the count becomes 2.
        String msgIds = "(select msg_id from msg where (from_id = " + self.userId
                + " and chat_id = " + chatId + "))";
        database.execSql("update chat set at_me_msg_count = (select count(*) from msg "
                + "where (reply_msg_id in " + msgIds + " and chat_id = " + chatId
                + " and is_read = 0 and (state = 0"
                + " or state = 10002"
                + " or state = 10003))) where chat_id = "
                + chatId);
    }

    /**
     * Counts every message in the chat with state 0, 10002 or 10003, read or not, and writes the
     * total to total_msg_count.
     */
    private void updateTotalMsgCount(IPcDatabase database, long chatId) {
        database.execSql("update chat set total_msg_count = (select count(*) from msg where ((state = 0"
                + " or state = 10003 or state = 10002) and chat_id = "
                + chatId + ")) where chat_id = " + chatId);
    }

    /**
     * update last msg info
     *
     * @param data   database instance
     * @param chatId chat id
     */
    private void updateLastMsgId(IPcDatabase data, long chatId) {
        // Picks the message with the highest msg_id among the chat's rows in the same three states
        // and makes it the chat's last message, if it is not older than the chat's current time.
        QueryParam queryParam = new QueryParam();
        String where = "(state = 0 or state = 10002 or state = 10003) and chat_id = " + chatId;
        queryParam.setSelection(where);
        // Asks for all columns plus max(msg_id). The aggregate collapses the result to one row,
        // which is taken as the newest message.
        queryParam.setColumns(new String[]{"*", "max(msg_id)"});
        List<MsgEntity> values = data.query(queryParam, MsgEntity.class);
        if (values != null && values.size() > 0) {
            ChatEntity chatEntity = getChatById(chatId);
            if (chatEntity != null) {
                MsgEntity msgEntity = values.get(0);
                // The chat's lastUpdateTime only moves forward or stays equal. Example: chat at
                // 2000 and message at 1500 leaves the row unchanged; a message at 2000 or later
                // rewrites last_update_time and last_msg_id. The chat comes from getChatById, so a
                // cached copy's time is the one compared.
                if (msgEntity.createdAt >= chatEntity.lastUpdateTime) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put(ChatEntity.columnLastUpdateTime, msgEntity.createdAt);
                    updateValues.put(ChatEntity.columnLastMsgId, msgEntity.msgId);
                    data.update(updateValues, "chat_id = " + chatId, ChatEntity.class);
                }
            }
        }
    }

    /**
     * 从数据库获取单个会话数据
     *
     * @param chatId chat ID
     * @return ChatEntity
     */
    private ChatEntity getDbChatById(long chatId) {
        // Non-positive ids are never looked up, so callers can pass an unresolved id without a
        // query.
        if (chatId <= 0) {
            return null;
        }
        IPcDatabase data = getDataDb();
        if (data != null) {
            QueryParam queryParam = new QueryParam();
            // Returns the first matching row, or null when there is no data database (no logged-in
            // user) or no row.
            String where = "chat_id = " + chatId;
            queryParam.setSelection(where);
            List<ChatEntity> entityList = data.query(queryParam, ChatEntity.class);
            if (entityList != null && entityList.size() > 0) {
                return entityList.get(0);
            }
        }
        return null;
    }

    /**
     * 从缓存获取单个会话数据
     *
     * @param chatId chat ID
     * @return ChatEntity
     */
    private ChatEntity getMemChatById(long chatId) {
        // Linear scan of the chat cache that returns the first entry with the id, or null. It
        // never touches the database.
        if (chatId <= 0) {
            return null;
        }
        ChatEntity chat = null;
        for (ChatEntity temp : chatListCache) {
            if (temp != null && temp.chatId == chatId) {
                chat = temp;
                break;
            }
        }
        return chat;
    }

    /**
     * 获取单个会话数据
     *
     * @param chatId chat ID
     * @return ChatEntity
     */
    private ChatEntity getChatById(long chatId) {
        // Three-tier lookup: the memory cache, then the database, then the server. A chat found in
        // the database is moved to the front of the cache. A chat fetched from the server is
        // inserted into the database and also put at the front.
        ChatEntity chat = getMemChatById(chatId);
        if (chat != null) {
            return chat;
        } else {
            // Removing before adding keeps the chat from appearing twice in the cache when an
            // equal entry is already there.
            chat = getDbChatById(chatId);
            if (chat != null) {
                chatListCache.remove(chat);
                chatListCache.add(0, chat);
                return chat;
            } else {
                List<Long> ids = new ArrayList<>();
                ids.add(chatId);
                // The server lookup returns null when offline or on any failure, so the method
                // returns null and caches nothing.
                List<ChatEntity> list = getChatByIdsFromNet(ids);
                if (list != null && list.size() > 0) {
                    chat = list.get(0);
                    insertChat(chat);
                    chatListCache.add(0, chat);
                }
            }
        }
        return chat;
    }

    /**
     * Returns null when offline, on no response, on a server error, on an empty result or with no
     * logged-in user. Otherwise it returns one ChatEntity per FullChat in response order, built
     * for the current user id.
     */
    private List<ChatEntity> getChatByIdsFromNet(final List<Long> chatIds) {
        // The offline check comes before any request is built, so no network call is attempted
        // without a connection.
        if (ApiUtil.isNetworkError()) {
            return null;
        }

        PcChat.GetChatsByIDsRequest.Builder builder = PcChat.GetChatsByIDsRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        if (chatIds != null) {
            builder.addAllChatIds(chatIds);
        }
        PcChat.GetChatsByIDsRequest request = builder.build();
        PcChat.GetChatsByIDsResponse response = chatApi.getChatsByIds(request);
        if (response == null) {
            return null;
        }
        PcBase.BaseResponse baseResponse = response.getBaseResponse();
        if (!ApiUtil.checkResponse(baseResponse)) {
            return null;
        }
        // Parsed entities are only returned, not stored. Callers such as getChatById decide
        // whether to insert them.
        List<PcChat.FullChat> fullChatList = response.getChatsList();
        ChatEntity chatEntity;
        if (fullChatList != null && fullChatList.size() > 0) {
            UserEntity user = PcUserManager.getInstance().getCurrentUser();
            if (user == null) {
                return null;
            }
            long currentUserId = user.userId;
            List<ChatEntity> parsedEntityList = new ArrayList<>();
            for (int i = 0; i < fullChatList.size(); i++) {
                chatEntity = ChatEntity.createFromFullChat(fullChatList.get(i), currentUserId);
                parsedEntityList.add(chatEntity);
            }
            return parsedEntityList;
        }
        return null;
    }

    /**
     * Looks a message up by its client_msg_id (the parameter holds a client id string), returning
     * the first matching row. An empty id logs and returns null before any query.
     */
    private MsgEntity getMsgById(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            Logger.i(TAG + " getMsgById return null because clientMsgId is null");
            return null;
        }
        IPcDatabase data = getDataDb();
        if (data != null) {
            QueryParam queryParam = new QueryParam();
            // The id is placed straight into the where clause; callers pass a digits-only client
            // id.
            String where = "client_msg_id = " + msgId;
            queryParam.setSelection(where);
            List<MsgEntity> entityList = data.query(queryParam, MsgEntity.class);
            if (entityList != null && entityList.size() > 0) {
                return entityList.get(0);
            }
        }
        return null;
    }

    /**
     * Puts a message that could not be sent into its failed form and stores it. The caller must
     * set entity.state first. The message is tied to the resolved chat, marked read as the user's
     * own message, and audio is marked played.
     */
    private void processSendMsgFail(MsgEntity msgEntity, long chatId, String clientMsgId) {
        msgEntity.chatId = chatId;
        msgEntity.isRead = true;
        if (msgEntity.msgType == IEntityUtils.MSG_TYPE_AUDIO) {
            msgEntity.isPlayed = true;
        }
        //新发的消息（clientMsgId为空）发送失败时，创建时间取当前时间
        if (TextUtils.isEmpty(clientMsgId)) {
            // A fresh send gets the current time. A retry (non-empty clientMsgId) keeps the
            // createdAt it already has, so it stays in its original place in time-ordered lists.
            msgEntity.createdAt = System.currentTimeMillis();
        }
        // The cached chat is updated before the row is written, so the in-memory list shows the
        // failed message even before the database notification arrives.
        updateMemChatLastMsg(msgEntity);
        insertMsg(msgEntity, true);
    }

    /**
     * 直接更新内存中Chat的最后一条消息、未读消息数、总消息数和失败消息数
     *
     * @param msgEntity MsgEntity
     */
    private void updateMemChatLastMsg(@NonNull MsgEntity msgEntity) {
        // Updates only the cached copy of the chat; a chat that is not in memory is left alone
        // here and relies on the database recount. No database access happens in this method.
        ChatEntity chat = getMemChatById(msgEntity.chatId);
        if (chat == null) {
            return;
        }
        boolean needProcess = false;
        if (chat.lastMsg != null) {
            // Case of a local message (msgId 0) that has now been sent: same clientMsgId, real
            // msgId. Example: lastMsg has msgId 0 and clientMsgId 123; the incoming one has msgId
            // 555 and clientMsgId 123. It replaces lastMsg and keeps all counters as they are,
            // because the message was already counted when stored locally.
            if (msgEntity.msgId != 0 && chat.lastMsg.msgId == 0
                    && msgEntity.clientMsgId == chat.lastMsg.clientMsgId) {
                //同一条本地消息发送成功，只替换最后一条消息，不重复计数
                chat.lastMsg = msgEntity;
                chat.lastMsgId = msgEntity.msgId;
                chat.lastUpdateTime = msgEntity.createdAt;
            } else if (msgEntity.msgId != 0 && chat.lastMsg.msgId != msgEntity.msgId) {
                //msgId不同，视为新消息
                needProcess = true;
            } else if (msgEntity.msgId == 0 && msgEntity.clientMsgId != chat.lastMsg.clientMsgId) {
                //msgId为0时，clientMsgId不同也视为新消息
                needProcess = true;
            }
        } else {
            // A chat with no last message always counts the incoming message as new.
            needProcess = true;
        }
        if (needProcess) {
            chat.lastMsg = msgEntity;
            chat.lastMsgId = msgEntity.msgId;
            chat.lastUpdateTime = msgEntity.createdAt;
            // Counters change only for a message judged new above. An incoming server message
            // whose msgId equals the current lastMsg's is skipped, so a duplicate delivery is not
            // counted twice. Unread grows only for unread messages; failed grows only for
            // MSG_STATE_LOCAL.
            chat.unReadMsgCount += msgEntity.isRead ? 0 : 1;
            chat.totalMsgCount++;
            // Example: a new local failed message adds one to totalMsgCount and failedMsgCount and
            // nothing to unReadMsgCount, because processSendMsgFail marks it read.
            chat.failedMsgCount += (msgEntity.state == IEntityUtils.MSG_STATE_LOCAL) ? 1 : 0;
        }
    }

    /**
     * 上传媒体文件，结果由MyUploadCallback写回builder和uploadState
     */
    private synchronized void uploadFile(PcMsg.SendMsgRequest.Builder builder,
                                         String local, MsgEntity msgEntity, int msgType,
                                         AtomicInteger uploadState) {
        // The suffix defaults by type (.wav for audio, .jpg otherwise). It is replaced by the
        // local path's extension when the path has a dot after its first character, e.g.
        // /sdcard/a.png gives .png.
        String suffix;
        switch (msgType) {
            case IEntityUtils.MSG_TYPE_AUDIO:
                suffix = ".wav";
                break;
            case IEntityUtils.MSG_TYPE_PICTURE:
                suffix = ".jpg";
                break;
            default:
                suffix = ".jpg";
                break;
        }
        // lastIndexOf searches the whole path string, and index > 0 ignores a dot at position 0.
        int index = local.lastIndexOf(".");
        if (index > 0) {
            suffix = local.substring(index);
        }
        // The object key is the current millis, 18 random characters and the suffix. The callback
        // compares incoming events with this key, so it must stay unique per upload.
        String objectKey = System.currentTimeMillis()
                + KitUtil.getRandomString(18, false) + suffix;
        // UPLOAD_INIT is set and the callback is registered before the upload starts.
        uploadState.set(UPLOAD_INIT);
        // The method is synchronized on this instance, so concurrent sends register and start
        // their uploads one at a time. Waiting for the result happens later in sendMsg, outside
        // this lock.
        UploadCallback uploadCallback = new MyUploadCallback(builder, local, msgEntity, msgType, uploadState,
                objectKey);
        PcOssLoaderManager.getInstance().registerUploadCallback(uploadCallback);
        // Starts the upload into the bucket stored by initManager. MyUploadCallback later writes
        // the message data into the builder and moves uploadState to success or failure, then
        // unregisters itself.
        PcOssLoaderManager.getInstance().upload(aliyunBucketName, objectKey, local, false, false);
    }

    /**
     * For 发送消息
     * it will try to create and save msgEntity to db and notify
     * it will try to create the chat if the chat has not beeen created
     *
     * @param chatId     ID of chatEntity
     * @param toId       ID of user (property (other side) of the chat)
     * @param msgType    type of msg (TEXT, AUDIO OR IMAGE)
     * @param msg        content of the message
     * @param replyMsgId id 被回复的消息的id
     * @param clientMsgId 重发时传入的clientMsgId
     * @param duration   duration of audio msg
     * @param callback   interface return to UI for updating db
     */
    private void sendMsg(long chatId, long toId, int msgType, String msg, long replyMsgId,
                         String clientMsgId, long duration, final UserEntity user, final OnOperationCallback callback) {
        // Without a user the callback is finished with 1006 straight away, before any thread work.
        if (user == null) {
            ApiUtil.callbackFinishOperation(1006, "current user is null", callback);
            return;
        }
        // The rest runs as a background task, so the blocking chat lookup, upload wait and send
        // never run on the caller's thread.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new ThreadTask<MsgEntity>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<MsgEntity> onExecute() {
                // Needs either a chat id or a recipient id, plus non-empty content (text, or a
                // local file path for media). Otherwise it returns 400 with nothing stored.
                if ((chatId <= 0 && toId <= 0) || TextUtils.isEmpty(msg)) {
                    return new ThreadResult<>(400, null, null);
                }
                Logger.i(TAG + " sendMsg chatId = " + chatId + " ,toId = " + toId + " ,msgType = " + msgType
                        + " ,data = " + msg + " ,replyMsgId = " + replyMsgId + " ,retryId = " + clientMsgId);
                String sendClientMsgId;
                // A digits-only clientMsgId is reused so a retry updates the same row. Otherwise a
                // new id is made from the millis plus three random characters; it must be all
                // digits because it is parsed with Long.parseLong below (13 + 3 digits fits easily
                // in a long).
                if (TextUtils.isEmpty(clientMsgId) || !TextUtils.isDigitsOnly(clientMsgId)) {
                    //如果不是长按重发，需要新生成clientId
                    sendClientMsgId = System.currentTimeMillis() + KitUtil.getRandomString(3, true);
                } else {
                    sendClientMsgId = clientMsgId;
                }
                //已入库的消息直接使用库中的数据
                MsgEntity entity = getMsgById(sendClientMsgId);
                // When sendMsgToLocal has already stored this client id, the stored row is reused,
                // keeping its createdAt and local fields. Otherwise a new entity is built from the
                // arguments: text goes to data, audio stores duration and path and counts as
                // played, other types store the path as localMedia.
                if (entity == null) {
                    entity = new MsgEntity();
                    entity.fromId = user.userId;
                    entity.toId = toId;
                    entity.msgType = msgType;
                    // Text keeps its content in data. For media, data is filled later by the
                    // upload callback with the uploaded URL.
                    if (msgType == IEntityUtils.MSG_TYPE_TEXT) {
                        entity.data = msg;
                    } else if (msgType == IEntityUtils.MSG_TYPE_AUDIO) {
                        entity.duration = duration;
                        entity.localMedia = msg;
                        entity.isPlayed = true;
                    } else {
                        entity.localMedia = msg;
                    }
                    entity.replyMsgId = replyMsgId;
                    entity.clientMsgId = Long.parseLong(sendClientMsgId);
                }
                // Resolves a missing chat id: first the cached or stored chat with this recipient,
                // then a newly created chat with trigger 0. If creation fails, the message is
                // stored as failed with the still-unresolved id and the creation error is
                // returned.
                long mChatId = chatId;
                if (mChatId <= 0) {
                    ChatEntity chatEntity = getChatByUser(toId);
                    if (chatEntity != null) {
                        Logger.i(TAG + "::getChatByUser update msg chatId");
                        mChatId = chatEntity.chatId;
                    } else {
                        // A createChat failure does not stop the message from being kept locally;
                        // it stays available for a retry.
                        Map<String, Object> map = createChat(toId, 0);
                        Logger.i(TAG + "::createChat update msg chatId");
                        Object codeObj = map.get("code");
                        int code = codeObj != null ? (int) codeObj : 400;
                        if (code != 0) {
                            Object messageObj = map.get("message");
                            String message = messageObj != null ? (String) messageObj : null;
                            // Creation code 1058 marks the message MSG_STATE_INVALID; any other
                            // failure marks it MSG_STATE_LOCAL, which the failed-count queries
                            // count.
                            if (code == 1058) {
                                entity.state = IEntityUtils.MSG_STATE_INVALID;
                            } else {
                                entity.state = IEntityUtils.MSG_STATE_LOCAL;
                            }
                            processSendMsgFail(entity, mChatId, clientMsgId);
                            return new ThreadResult<>(code, message, entity);
                        }
                        // A newly created chat goes to the front of the chat cache and becomes the
                        // current chat, so later incoming messages for it are treated as belonging
                        // to the open page.
                        Object dataObj = map.get("data");
                        if (dataObj != null) {
                            ChatEntity chatEntity1 = (ChatEntity) dataObj;
                            mChatId = chatEntity1.chatId;
                            // Remove-then-add keeps a single entry even if createChat's
                            // notification already led to this chat being cached.
                            chatListCache.remove(chatEntity1);
                            chatListCache.add(0, chatEntity1);
                            setCurrentChat(chatEntity1);
                        }
                    }
                }
                // The request always carries the resolved chat id and the client id, so a retry
                // with the same client id is sent under the same id.
                PcMsg.SendMsgRequest.Builder builder = PcMsg.SendMsgRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest())
                        .setChatId(mChatId)
                        .setToId(toId)
                        .setReplyMsgId(replyMsgId)
                        .setClientMsgId(sendClientMsgId);
                // Chat type follows toId only: a positive toId means private, otherwise group.
                if (toId > 0) {
                    builder.setChatType(PcTypes.ChatType.ChatTypePrivate);
                } else {
                    builder.setChatType(PcTypes.ChatType.ChatTypeGroup);
                }

                // Starts at UPLOAD_SUCCESS so only the audio and picture branches, which call
                // uploadFile and reset it to UPLOAD_INIT, make the wait below block. Video sets
                // only the type and sends no data.
                AtomicInteger uploadState = new AtomicInteger(UPLOAD_SUCCESS);
                // Text is wrapped in a TextMsg protobuf and its serialized bytes become the
                // request data. Media data is set by the upload callback instead.
                switch (msgType) {
                    case IEntityUtils.MSG_TYPE_TEXT:
                        builder.setMsgType(PcTypes.MsgType.MsgTypeText);
                        PcMsg.TextMsg.Builder textBuilder = PcMsg.TextMsg.newBuilder();
                        textBuilder.setText(msg);
                        PcMsg.TextMsg textMsg = textBuilder.build();
                        ByteString text = ByteString.copyFrom(textMsg.toByteArray());
                        builder.setData(text);
                        break;
                    case IEntityUtils.MSG_TYPE_AUDIO:
                        builder.setMsgType(PcTypes.MsgType.MsgTypeAudio);
                        uploadFile(builder, msg, entity, msgType, uploadState);
                        break;
                    case IEntityUtils.MSG_TYPE_PICTURE:
                        builder.setMsgType(PcTypes.MsgType.MsgTypeImage);
                        uploadFile(builder, msg, entity, msgType, uploadState);
                        break;
                    case IEntityUtils.MSG_TYPE_VIDEO:
                        builder.setMsgType(PcTypes.MsgType.MsgTypeVideo);
                        break;
                    default:
                        break;
                }
                //等待上传结果
                while (uploadState.get() == UPLOAD_INIT) {
                }
                // Once the upload has finished, a failure stores the message as MSG_STATE_LOCAL
                // and returns 400 with an empty message, without sending the request.
                if (uploadState.get() == UPLOAD_FAILED) {
                    entity.state = IEntityUtils.MSG_STATE_LOCAL;
                    processSendMsgFail(entity, mChatId, clientMsgId);
                    return new ThreadResult<>(400, "", entity);
                }
                PcMsg.SendMsgRequest sendMsgRequest = builder.build();
                // Blocking send. The returned msgId and createdAt become the stored message's
                // server values.
                PcMsg.SendMsgResponse response = chatApi.sendMsg(sendMsgRequest);
                // A missing response stores the message as failed and returns -2 with no entity,
                // so the caller gets only the finish callback.
                if (response == null) {
                    entity.state = IEntityUtils.MSG_STATE_LOCAL;
                    processSendMsgFail(entity, mChatId, clientMsgId);
                    return new ThreadResult<>(-2, null, null);
                }
                // createdAt is taken from the response before the status check. On a server
                // rejection the stored time is the response value unless processSendMsgFail
                // replaces it for a send with an empty clientMsgId.
                entity.createdAt = response.getCreatedAt();
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    int localCode = baseResponse.getCodeValue();
                    // Server code 1058 makes the message MSG_STATE_INVALID, as in the create-chat
                    // path; other server errors make it MSG_STATE_LOCAL.
                    if (localCode == 1058) {
                        entity.state = IEntityUtils.MSG_STATE_INVALID;
                    } else {
                        entity.state = IEntityUtils.MSG_STATE_LOCAL;
                    }
                    processSendMsgFail(entity, mChatId, clientMsgId);
                    return new ThreadResult<>(localCode, baseResponse.getMessage(), null);
                }
                // Success: the message gets the resolved chat id, MSG_STATE_OK, is marked read and
                // (for audio) played, and takes the server msgId.
                entity.chatId = mChatId;
                entity.state = IEntityUtils.MSG_STATE_OK;
                entity.isRead = true;
                if (entity.msgType == IEntityUtils.MSG_TYPE_AUDIO) {
                    entity.isPlayed = true;
                }
                entity.msgId = response.getMsgId();
                // With a server msgId and the same clientMsgId as the pending last message, the
                // cache update only swaps in the sent copy without recounting. The replace insert
                // then overwrites the local row because the client id is the same.
                updateMemChatLastMsg(entity);
                insertMsg(entity, true);
                return new ThreadResult<>(0, null, entity);
            }

            @Override
            public void onFinish(ThreadResult<MsgEntity> result) {
                // Success maps from send carry only code and data (the sent MsgEntity) and no
                // message.
                if (callback == null) {
                    return;
                }
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                if (!result.isRetSuccess()) {
                    return;
                }
                // Only successful sends reach this map; failures were already reported by
                // callbackFinishOperation just above.
                Map<String, Object> map = new HashMap<>();
                map.put("code", result.getRetCode());
                map.put("data", result.getResult());
                callback.onSuccessResult(map);
            }
        });
    }

    /**
     * First of two stages: stores the message at once as MSG_STATE_SENDING with msgId 0 and the
     * current time, so it shows up immediately. onFinish then calls sendMsg with the same client
     * id, which finds the stored row and sends it. beforeExecute fires once per stage.
     */
    private void sendMsgToLocal(long chatId, long toId, int msgType, String msg, long replyMsgId,
            String retryId, long duration, final UserEntity user,
            final OnOperationCallback callback) {
        // The user has already been checked by sendP2PMsg, the only caller here, so user is not
        // null in this task.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new ThreadTask<MsgEntity>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<MsgEntity> onExecute() {
                // Same validation as sendMsg. Failing here returns 400 and never reaches the send
                // stage.
                if ((chatId <= 0 && toId <= 0) || TextUtils.isEmpty(msg)) {
                    return new ThreadResult<>(400, null, null);
                }
                String clientMsgId;
                // The client id is fixed in this stage and passed on as a string, so both stages
                // refer to the same row.
                if (TextUtils.isEmpty(retryId) || !TextUtils.isDigitsOnly(retryId)) {
                    //如果不是长按重发，需要新生成clientId
                    clientMsgId = System.currentTimeMillis() + KitUtil.getRandomString(3, true);
                } else {
                    clientMsgId = retryId;
                }
                // Unlike sendMsg, always builds a new entity. A retry with an existing client id
                // therefore overwrites the stored failed row through the replace insert.
                MsgEntity entity = new MsgEntity();
                entity.fromId = user.userId;
                entity.toId = toId;
                entity.msgType = msgType;
                if (msgType == IEntityUtils.MSG_TYPE_TEXT) {
                    entity.data = msg;
                } else if (msgType == IEntityUtils.MSG_TYPE_AUDIO) {
                    entity.duration = duration;
                    entity.localMedia = msg;
                    entity.isPlayed = true;
                } else {
                    entity.localMedia = msg;
                }
                entity.replyMsgId = replyMsgId;
                entity.clientMsgId = Long.parseLong(clientMsgId);
                // chatId may still be non-positive when only toId is known; sendMsg resolves it
                // and rewrites the row with the real chat.
                entity.chatId = chatId;
                entity.state = IEntityUtils.MSG_STATE_SENDING;
                entity.isRead = true;
                entity.msgId = 0;
                entity.createdAt = System.currentTimeMillis();
                List<MsgEntity> list = new ArrayList<>();
                list.add(entity);
                //插入数据库保存
                updateMemChatLastMsg(entity);
                // Stored with notifications, so listeners see the sending message before any
                // network traffic.
                insertMsgList(list, true);
                return new ThreadResult<>(0, null, entity);
            }

            @Override
            public void onFinish(ThreadResult<MsgEntity> result) {
                // A stored entity means the local stage succeeded, so the network stage starts
                // with the entity's client id. Otherwise only the validation error is reported.
                MsgEntity statusEntity = result.getResult();
                if (statusEntity != null) {
                    sendMsg(chatId, toId, msgType, msg, replyMsgId, String.valueOf(statusEntity.clientMsgId),
                            duration, user, callback);
                } else {
                    if (callback == null) {
                        return;
                    }
                    ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                }
            }
        });
    }

    /**
     * For sending p2pmsg, 先将消息存入本地, 改变消息状态为发送中，再发送
     *
     * @param chatId     ID of chatEntity
     * @param toId       ID of user (property (other side) of the chat)
     * @param msgType    type of msg (TEXT, AUDIO OR IMAGE...)
     * @param msg        content of the message
     * @param replyMsgId id 被回复的消息的id
     * @param retryId    重发消息的clientMsgId
     * @param duration   duration of audio msg
     * @param callback   interface return to UI for updating db
     */
    @Override
    public void sendP2PMsg(long chatId, long toId, int msgType, String msg, long replyMsgId,
            String retryId, long duration, final OnOperationCallback callback) {
        // Without a logged-in user the callback gets 1006 straight away. Otherwise the message
        // goes through the two-stage store-then-send flow.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user != null) {
            sendMsgToLocal(chatId, toId, msgType, msg, replyMsgId, retryId, duration, user, callback);
        } else {
            if (callback == null) {
                return;
            }
            ApiUtil.callbackFinishOperation(1006, "current user is null", callback);
        }
    }

    /**
     * For 获取会话详情.
     *
     * @param chatId   ID of chatEntity
     * @param forceNet 是否强制从服务器获取
     * @param callback interface return to UI for updating db
     */
    @Override
    public void getChatById(final long chatId, final boolean forceNet, final OnOperationCallback callback) {
        // Returns the chat for chatId. Unless forceNet is set it tries memory, database and server
        // through the private getChatById; otherwise it asks the server directly and stores what
        // comes back.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new ThreadTask<ChatEntity>() {
            @Override
            public void beforeExecute() {
                ApiUtil.callbackBeforeOperation(callback);
            }

            @Override
            public ThreadResult<ChatEntity> onExecute() {
                // A non-positive id is rejected with 400 before any lookup.
                if (chatId <= 0) {
                    return new ThreadResult<>(400, null, null);
                }
                // Code 1006 when there is no user or no per-user database, because results could
                // not be stored.
                UserEntity userEntity = PcUserManager.getInstance().getCurrentUser();
                IPcDatabase pcDatabase = getDataDb();
                if (userEntity == null || pcDatabase == null) {
                    return new ThreadResult<>(1006, null, null);
                }
                // The private lookup can itself reach the server when the chat is neither cached
                // nor stored, so forceNet only skips the cache and database tiers.
                if (!forceNet) {
                    ChatEntity entity = getChatById(chatId);
                    if (entity != null) {
                        return new ThreadResult<>(0, null, entity);
                    }
                }
                // Forced path: asks for this one id and handles the reply without the offline
                // pre-check that getChatByIdsFromNet does.
                PcChat.GetChatsByIDsRequest.Builder builder = PcChat.GetChatsByIDsRequest.newBuilder();
                builder.setBaseRequest(ApiUtil.getBaseRequest()).addChatIds(chatId);
                PcChat.GetChatsByIDsRequest request = builder.build();
                PcChat.GetChatsByIDsResponse response = chatApi.getChatsByIds(request);
                if (response == null) {
                    return new ThreadResult<>(-2, null, null);
                }
                PcBase.BaseResponse baseResponse = response.getBaseResponse();
                if (!ApiUtil.checkResponse(baseResponse)) {
                    return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                }
                List<PcChat.FullChat> fullChats = response.getChatsList();
                // Each FullChat becomes a ChatEntity plus, when present, its last message. Chats
                // and messages are replace-inserted in two separate inserts, without notifications
                // and without touching the chat cache.
                if (fullChats != null && !fullChats.isEmpty()) {
                    List<ChatEntity> chatList = new ArrayList<>();
                    List<MsgEntity> msgList = new ArrayList<>();
                    ChatEntity chatEntity;
                    ChatEntity result = null;
                    for (PcChat.FullChat chat : fullChats) {
                        chatEntity = ChatEntity.createFromFullChat(chat, userEntity.userId);
                        if (chatEntity != null) {
                            chatList.add(chatEntity);
                            //保存它的最后一条消息
                            MsgEntity lastMsg = MsgEntity.createFromMsg(chat.getMsg(), chatEntity.chatId, true, true);
                            if (lastMsg != null) {
                                msgList.add(lastMsg);
                            }
                        }
                    }
                    // The first converted chat is the result, since only one id was requested.
                    if (chatList.size() > 0) {
                        result = chatList.get(0);
                        pcDatabase.insert(chatList, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                    }
                    if (msgList.size() > 0) {
                        pcDatabase.insert(msgList, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                    }
                    // 1017 means the server answered but no chat could be built, both when the
                    // list was empty and when no entry converted.
                    if (result == null) {
                        return new ThreadResult<>(1017, null, null);
                    }
                    return new ThreadResult<>(0, null, result);
                }
                return new ThreadResult<>(1017, null, null);
            }

            @Override
            public void onFinish(ThreadResult<ChatEntity> result) {
                // Same callback contract as createChat: finish always, success map only on
                // success.
                if (callback == null) {
                    return;
                }
                ApiUtil.callbackFinishOperation(result.getRetCode(), result.getRetMsg(), callback);
                if (!result.isRetSuccess()) {
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("code", result.getRetCode());
                map.put("data", result.getResult());
                callback.onSuccessResult(map);
            }
        });
    }

    /**
     * 从缓存中查找与该用户的正常状态会话
     * @param toUserId user to talk with
     * @return ChatEntity
     */
    private ChatEntity getMemChatByUser(long toUserId) {
        // Only chats in CHAT_STATE_OK match in memory, so a cached chat in another state is
        // skipped and the database is asked instead.
        if (toUserId <= 0 || chatListCache == null || chatListCache.isEmpty()) {
            return null;
        }
        ChatEntity chat = null;
        for (ChatEntity temp : chatListCache) {
            if (temp != null && temp.toId == toUserId && temp.state == IEntityUtils.CHAT_STATE_OK) {
                chat = temp;
                break;
            }
        }
        return chat;
    }

    /**
     * 从数据库中查找与该用户的会话
     * @param toId user to talk with
     * @return ChatEntity
     */
    private ChatEntity getDbChatByUser(long toId) {
        // The database lookup has no state filter and returns the first row whose to_id matches,
        // whatever its state.
        if (toId <= 0) {
            Logger.i(TAG + " getChatByUser return null because toUserId = " + toId);
            return null;
        }
        IPcDatabase pcDatabase = getDataDb();
        if (pcDatabase != null) {
            QueryParam param = new QueryParam();
            param.setSelection("to_id = " + toId);
            List<ChatEntity> list = pcDatabase.query(param, ChatEntity.class);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * 先从缓存查找，找不到再查数据库
     * @param toId user to talk with
     * @return ChatEntity
     */
    private ChatEntity getChatByUser(long toId) {
        // Memory first, then the database; it never goes to the server, so a chat known only
        // remotely is not found here.
        ChatEntity chatEntity = getMemChatByUser(toId);
        if (chatEntity == null) {
            return getDbChatByUser(toId);
        } else {
            return chatEntity;
        }
    }

    /**
     * 获取与该用户的会话
     *
     * @param toId     user to talk with
     * @param callback OnOperationCallback Interface
     */
    @Override
    public void getChatByUser(final long toId, OnOperationCallback callback) {
        // Looks up the chat with a user on a background task. When the base task's onExecute
        // returns a result, that result is passed through and the lookup is skipped.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask<ChatEntity>(false, false, callback) {
            @Override
            public ThreadResult<ChatEntity> onExecute() {
                ThreadResult<ChatEntity> result = super.onExecute();
                if (result == null) {
                    ChatEntity chatEntity = getChatByUser(toId);
                    // 1017 signals that no chat with this user exists locally; 0 comes with the
                    // chat.
                    int code = chatEntity == null ? 1017 : 0;
                    result = new ThreadResult<>(code, null, chatEntity);
                }
                return result;
            }

        });
    }

    /**
     * For 获取会话列表
     *
     * @param isNext    check last chats
     * @param isRefresh 清空缓存重新加载
     * @param callback  interface return to UI for updating db
     */
    @Override
    public void getChatList(final boolean isNext, final boolean isRefresh,
                            OnOperationCallback callback) {
        // Pages the chat list from the database into chatListCache and returns the cache itself.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask<List<ChatEntity>>(false, false, callback) {
            @Override
            public ThreadResult<List<ChatEntity>> onExecute() {
                // Refresh clears the cache and loads the newest page. isNext appends the page that
                // follows the last cached chat. Otherwise a page is loaded relative to the first
                // cached chat and prepended.
                ThreadResult<List<ChatEntity>> result = super.onExecute();
                if (result == null) {
                    if (isRefresh) {
                        if (chatListCache != null) {
                            chatListCache.clear();
                        }
                        getChatListNext();
                    } else {
                        if (isNext) {
                            getChatListNext();
                        } else {
                            getChatListPrevious();
                        }
                    }
                    // The result holds the cache list object, not a copy, so later cache changes
                    // are visible to whoever holds it.
                    result = new ThreadResult<List<ChatEntity>>(0, null, chatListCache);
                }
                return result;
            }

        });
    }

    /**
     * Trims the cache so cache plus new page stays within CHAT_SIZE, then adds the page. Example:
     * 4980 cached plus 50 new gives 30 extra. When appending, the first 30 are dropped; when
     * prepending, the last 30 are dropped.
     */
    private void addChatsToCache(boolean isLast, List<ChatEntity> list) {
        int max = chatListCache.size() + list.size() - CHAT_SIZE;
        if (max > 0) {
            List<ChatEntity> temp = new ArrayList<>();
            // Entries are dropped from the end opposite to where the page is added, keeping the
            // cached window contiguous with the new page.
            if (isLast) {
                for (int i = 0; i < max; i++) {
                    temp.add(chatListCache.get(i));
                }
            } else {
                for (int i = 0; i < max; i++) {
                    temp.add(chatListCache.get(chatListCache.size() + i - max));
                }
            }
            chatListCache.removeAll(temp);
        }

        if (isLast) {
            chatListCache.addAll(list);
        } else {
            chatListCache.addAll(0, list);
        }
    }

    /**
     * 加载上一页聊天列表数据
     */
    private void getChatListPrevious() {
        // The boundary is the first cached chat's update time; -1 for an empty cache means no time
        // bound.
        long id = -1;
        long updateTime = -1;
        if (chatListCache != null && chatListCache.size() > 0) {
            ChatEntity firstChat = chatListCache.get(0);
            if (firstChat != null) {
                id = firstChat.chatId;
                updateTime = firstChat.lastUpdateTime;
            }
        }
        // Loads up to 50 one-to-one chats through loadChatPrevious and prepends them to the cache.
        List<ChatEntity> list = getChatList(id, updateTime, IEntityUtils.CHAT_TYPE_P2P, 50, false);
        if (list != null && list.size() > 0) {
            addChatsToCache(false, list);
        }
    }

    /**
     * 加载下一页聊天列表数据
     */
    private void getChatListNext() {
        // The boundary is the last cached chat's update time, so the next page holds chats updated
        // earlier. An empty cache passes -1 and gets the newest page.
        long id = -1;
        long updateTime = -1;
        if (chatListCache != null && chatListCache.size() > 0) {
            ChatEntity lastChat = chatListCache.get(chatListCache.size() - 1);
            if (lastChat != null) {
                id = lastChat.chatId;
                updateTime = lastChat.lastUpdateTime;
            }
        }
        List<ChatEntity> list = getChatList(id, updateTime, IEntityUtils.CHAT_TYPE_P2P, 50, true);
        if (list != null && list.size() > 0) {
            addChatsToCache(true, list);
        }
    }

    /**
     * Fills failedMsgCount in memory for the given chats from one grouped query counting
     * MSG_STATE_LOCAL messages per chat_id. Nothing is written back to the database.
     */
    private void updateChatFailedMsgCount(IPcDatabase pcDatabase, List<ChatEntity> chatList) {
        if (pcDatabase == null || chatList == null || chatList.isEmpty()) {
            return;
        }
        // One query covers all chats. The per-chat matching is done in Java below, so the cost is
        // one query plus chats times groups comparisons.
        List<ContentValues> tempList = pcDatabase.rawQueryContent("select chat_id"
                + ", count(*) from msg where state = "
                + IEntityUtils.MSG_STATE_LOCAL + " group by chat_id");
        if (tempList == null || tempList.isEmpty()) {
            for (ChatEntity entity : chatList) {
                entity.failedMsgCount = 0;
            }
            return;
        }
        // With no failed messages anywhere, every chat was already reset to 0 above. Otherwise
        // each chat takes the count of its group, and the open chat also gets unReadMsgCount set
        // to 0.
        for (ChatEntity entity : chatList) {
            if (entity == null) {
                continue;
            }
            for (int i = 0; i < tempList.size(); i++) {
                ContentValues contentValues = tempList.get(i);
                if (contentValues != null) {
                    Object idObj = contentValues.get(MsgEntity.columnChatId);
                    if (idObj != null) {
                        // The chat_id column value is cast to long, so it must come back from
                        // rawQueryContent as a Long.
                        if (entity.chatId == (long) idObj) {
                            Object temp = contentValues.get("count(*)");
                            if (temp != null) {
                                entity.failedMsgCount = (long) temp;
                                break;
                            }
                        } else {
                            // A chat that matches no group is reset to 0 when the scan reaches the
                            // last row. Example: groups for chats 3 and 5 with chat 9 gives chat 9
                            // a count of 0.
                            if (i == tempList.size() - 1) {
                                entity.failedMsgCount = 0;
                            }
                        }
                    }
                }
            }
            //只要是当前会话页面，未读消息数都置为0
            if (isCurrentChat(entity)) {
                entity.unReadMsgCount = 0;
            }
        }
    }

    /**
     * Attaches the newest message of each chat (in states OK, INVALID, LOCAL or SENDING) to the
     * chats in memory, overriding lastMsg, lastMsgId and lastUpdateTime with that message's
     * values.
     */
    private void updateChatLastMsg(IPcDatabase pcDatabase, List<ChatEntity> chatList) {
        if (pcDatabase == null || chatList == null || chatList.isEmpty()) {
            return;
        }
        // The inner query takes the maximum created_at per chat_id; the outer one selects messages
        // whose created_at is among those maxima.
        List<MsgEntity> msgList = pcDatabase.rawQuery("select * from msg"
                + " where (created_at in (select max("
                + "created_at) from msg where (("
                + "state = " + IEntityUtils.MSG_STATE_OK
                + " or state = " + IEntityUtils.MSG_STATE_INVALID
                + " or state = " + IEntityUtils.MSG_STATE_LOCAL
                + " or state = " + IEntityUtils.MSG_STATE_SENDING
                + ")) group by chat_id))", MsgEntity.class);
        if (msgList == null || msgList.isEmpty()) {
            return;
        }
        for (ChatEntity entity : chatList) {
            if (entity == null) {
                continue;
            }
            // The first message in list order with the chat's id wins and is removed from msgList,
            // so later chats scan a shorter list.
            for (MsgEntity temp : msgList) {
                if (temp != null && temp.chatId == entity.chatId) {
                    entity.lastMsg = temp;
                    entity.lastMsgId = temp.msgId;
                    entity.lastUpdateTime = temp.createdAt;
                    msgList.remove(temp);
                    break;
                }
            }
        }
    }

    /**
     * For 获取会话列表
     *
     * @param lastId   last chat id
     * @param lastUpdateTime last update time of the boundary chat
     * @param chatType chat type multi or sinlge
     * @param limit    limit items every time
     * @param isNext   check last chats
     * @return List
     */
    private List<ChatEntity> getChatList(long lastId, long lastUpdateTime, int chatType, int limit, boolean isNext) {
        // Returns null when no user database exists. Otherwise the loaded page gets failed counts
        // and last messages filled in memory before it is returned.
        List<ChatEntity> list = null;
        IPcDatabase database = getDataDb();
        if (database != null) {
            if (isNext) {
                list = loadChatsNext(database, lastId, lastUpdateTime, chatType, limit);
            } else {
                list = loadChatPrevious(database, lastId, lastUpdateTime, chatType, limit);
            }
            // Both fill-ins accept a null or empty list, so an empty page needs no special
            // handling here.
            updateChatFailedMsgCount(database, list);
            updateChatLastMsg(database, list);
        }
        return list;
    }

    /**
     * 按最后更新时间倒序加载下一页会话
     */
    private List<ChatEntity> loadChatsNext(IPcDatabase database, long lastId, long lastUpdateTime, int chatType, int limit) {
        // Builds: state OK, to_id > 0, the given chat type and, for a positive boundary,
        // last_update_time < boundary. Results are newest first, with chat_id descending as
        // tie-breaker, limited to limit rows.
        if (database == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("select * from ");
        builder.append(ChatEntity.tableName);
        builder.append(" where (");
        builder.append(ChatEntity.columnState);
        builder.append(IEntityUtils.EQUAL_SYMBLE);
        builder.append(IEntityUtils.CHAT_STATE_OK);
        builder.append(" and ");
        builder.append(ChatEntity.columnToId);
        builder.append(" > 0 and ");
        builder.append(ChatEntity.columnChatType);
        builder.append(IEntityUtils.EQUAL_SYMBLE);
        builder.append(chatType);
        // The comparison is strict, so a chat whose update time equals the boundary time does not
        // come back on this page.
        if (lastUpdateTime > 0) {
            builder.append(" and (");
            builder.append(ChatEntity.columnLastUpdateTime);
            builder.append(" < ");
            builder.append(lastUpdateTime);
            builder.append(")");
        }
        // Sorting by chat_id after update time keeps the order of chats with equal times fixed
        // between calls.
        builder.append(") order by ");
        builder.append(ChatEntity.columnLastUpdateTime);
        builder.append(" desc, ");
        builder.append(ChatEntity.columnChatId);
        builder.append(" desc limit ");
        builder.append(limit);
        return database.rawQuery(builder.toString(), ChatEntity.class);
    }

    /**
     * 加载上一页会话
     * @param database data db
     * @param lastId last chat id
     * @param lastUpdateTime last update time of the boundary chat
     * @param chatType chat type
     * @param limit limit items every time
     * @return List
     */
    private List<ChatEntity> loadChatPrevious(IPcDatabase database, long lastId, long lastUpdateTime, int chatType, int limit) {
        // Two-level query: the inner select takes the limit oldest matching chats (ascending), and
        // the outer select returns them newest first to match the cache order. It has no to_id
        // filter, unlike loadChatsNext.
        if (database == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Wrapping the limited select in an outer select lets the limit apply to one order and the
        // output use the other.
        builder.append("select * from (select * from ");
        builder.append(ChatEntity.tableName);
        builder.append(" where (");
        builder.append(ChatEntity.columnState);
        builder.append(IEntityUtils.EQUAL_SYMBLE);
        builder.append(IEntityUtils.CHAT_STATE_OK);
        builder.append(" and ");
        builder.append(ChatEntity.columnChatType);
        builder.append(IEntityUtils.EQUAL_SYMBLE);
        builder.append(chatType);
        if (lastUpdateTime > 0) {
            builder.append(" and (");
            builder.append(ChatEntity.columnLastUpdateTime);
            builder.append(" < ");
            builder.append(lastUpdateTime);
            builder.append(")");
        }
        builder.append(") order by ");
        builder.append(ChatEntity.columnLastUpdateTime);
        builder.append(" asc, ");
        builder.append(ChatEntity.columnChatId);
        builder.append(" asc limit ");
        builder.append(limit);
        // Example with limit 50 and 200 matching chats: the inner query keeps the 50 with the
        // smallest update times, and the outer query returns those 50 from newest to oldest.
        builder.append(") order by ");
        builder.append(ChatEntity.columnLastUpdateTime);
        builder.append(" desc, ");
        builder.append(ChatEntity.columnChatId);
        builder.append(" desc ");
        return database.rawQuery(builder.toString(), ChatEntity.class);
    }

    /**
     * @param callback 用于退出会话，清空老会话所有数据
     */
    @Override
    public void leaveChat(OnOperationCallback callback) {
        // Closes the open message page: clears the message cache and the current chat. The chat
        // list cache is kept.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(false, false, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult result = super.onExecute();
                if (result == null) {
                    // After this, parseNewMsg no longer sees an open chat, so new messages for the
                    // chat that was open are marked unread again.
                    msgListCache.clear();
                    setCurrentChat(null);
                    result = new ThreadResult<>(0, null, null);
                }
                return result;
            }
        });
    }

    /**
     * For 获取历史消息
     *
     * @param chat      chatEntity instance
     * @param isNext    check last msgs
     * @param isRefresh 重新加载
     * @param callback  interface return to UI for updating db
     */
    @Override
    public void getMsgList(final ChatEntity chat, final boolean isNext, final boolean isRefresh,
                           OnOperationCallback callback) {
        // checkLegal rejects a null chat or non-positive chatId before any thread work.
        if (ApiUtil.checkLegal(chat != null && chat.chatId > 0, callback)) {
            IThreadService threadService = CommonServiceManager.getThreadService(callback);
            if (threadService == null) {
                return;
            }
            threadService.execute(new PcThreadTask(false, false, callback) {
                @Override
                public ThreadResult<List<MsgEntity>> onExecute() {
                    ThreadResult<List<MsgEntity>> result = super.onExecute();
                    if (result == null) {
                        // Choosing the refresh page: if every message is unread (total 30, unread
                        // 30) it loads from the oldest. If some are unread (total 100, unread 5)
                        // it jumps to the first unread. With none unread it loads the newest page.
                        if (isRefresh) {
                            if (chat.unReadMsgCount > 0) {
                                if (chat.totalMsgCount == chat.unReadMsgCount) {
                                    getMsgListFromStart(chat);
                                } else {
                                    getMsgListJumpTo(chat, -1);
                                }
                            } else {
                                getMsgListFromEnd(chat);
                            }
                        } else {
                            if (isNext) {
                                getMsgListFromNext(chat);
                            } else {
                                getMsgListFromPrevious(chat);
                            }
                        }
                        // As with the chat list, the cache list itself is returned.
                        result = new ThreadResult<>(0, null, msgListCache);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Loads the page before the first cached message and prepends it. msgId here holds that
     * message's createdAt, because the loaders bound on created_at.
     */
    private void getMsgListFromPrevious(ChatEntity chat) {
        if (chat == null || chat.chatId <= 0) {
            return;
        }
        setCurrentChat(chat);
        // -1 with an empty cache means no time bound, so the newest page is returned.
        long msgId = -1;
        if (msgListCache.size() > 0) {
            MsgEntity lastMsg = msgListCache.get(0);
            if (lastMsg != null) {
                msgId = lastMsg.createdAt;
            }
        }
        List<MsgEntity> results = getMsgList(chat.chatId, msgId, IEntityUtils.PAGE_SIZE_MSG, false);
        if (results != null && results.size() > 0) {
            addMsgsToCache(false, results);
        }
    }

    /**
     * Loads the page after the last cached message by createdAt and appends it. Each page loader
     * also makes the chat current.
     */
    private void getMsgListFromNext(ChatEntity chat) {
        if (chat == null || chat.chatId <= 0) {
            return;
        }
        setCurrentChat(chat);
        long msgId = -1;
        if (msgListCache.size() > 0) {
            MsgEntity lastMsg = msgListCache.get(msgListCache.size() - 1);
            if (lastMsg != null) {
                msgId = lastMsg.createdAt;
            }
        }
        List<MsgEntity> results = getMsgList(chat.chatId, msgId, IEntityUtils.PAGE_SIZE_MSG, true);
        if (results != null && results.size() > 0) {
            addMsgsToCache(true, results);
        }
    }

    /**
     * Trims the message cache to MSG_SIZE before adding a page, dropping from the end opposite to
     * where the page goes.
     */
    private void addMsgsToCache(boolean isLast, List<MsgEntity> results) {

        // Example: 4995 cached plus 20 new gives 15 extra. Appending drops the first 15;
        // prepending drops the last 15.
        int temp = msgListCache.size() + results.size() - MSG_SIZE;
        if (temp > 0) {
            List<MsgEntity> removeList = new ArrayList<>();
            if (isLast) {
                for (int i = 0; i < temp; i++) {
                    removeList.add(msgListCache.get(i));
                }
            } else {
                for (int i = 0; i < temp; i++) {
                    removeList.add(msgListCache.get(msgListCache.size() - temp + i));
                }
            }
            msgListCache.removeAll(removeList);
        }

        if (isLast) {
            msgListCache.addAll(results);
        } else {
            msgListCache.addAll(0, results);
        }
    }

    /**
     * Loads the newest page of the chat and replaces the cache with it.
     */
    private void getMsgListFromEnd(ChatEntity chat) {
        if (chat == null || chat.chatId <= 0) {
            return;
        }
        setCurrentChat(chat);
        List<MsgEntity> results = getMsgList(chat.chatId, -1, IEntityUtils.PAGE_SIZE_MSG, false);
        if (results != null && results.size() > 0) {
            // The cache is cleared only when the query returned rows, so an empty chat leaves the
            // previous cache contents in place.
            msgListCache.clear();
            addMsgsToCache(true, results);
        }
    }

    /**
     * Returns the createdAt, not the id, of the earliest unread message with state 0 in the chat,
     * or -1 when there is none.
     */
    private long getFirstUnReadMsgId(IPcDatabase database, ChatEntity chat) {
        if (database == null || chat == null || chat.chatId <= 0) {
            return -1;
        }
        long chatId = chat.chatId;
        QueryParam queryParam = new QueryParam();
        String where = "chat_id = " + chatId + " and "
                + "is_read = 0 and state = 0";
        queryParam.setSelection(where);
        queryParam.setOrderBy("created_at asc");
        queryParam.setLimit("1");
        List<MsgEntity> firstMs = database.query(queryParam, MsgEntity.class);
        if (firstMs != null && firstMs.size() > 0) {
            MsgEntity msgEntity = firstMs.get(0);
            if (msgEntity != null) {
                return msgEntity.createdAt;
            }
        }
        return -1;
    }

    /**
     * @param chat     chat
     * @param msgId    msgId
     */
    private void getMsgListJumpTo(ChatEntity chat, long msgId) {
        // Loads a page starting at a given created time, or at the first unread message when msgId
        // is not positive, and replaces the cache with it.
        if (chat == null || chat.chatId <= 0) {
            return;
        }
        IPcDatabase database = getDataDb();
        if (database == null) {
            return;
        }
        setCurrentChat(chat);
        long tempId = msgId;
        // When there is no unread message, tempId stays -1, the bound passed below becomes -2, and
        // loadMsgListNext applies no time filter, so the page starts at the oldest message.
        if (tempId <= 0) {
            tempId = getFirstUnReadMsgId(database, chat);
        }
        //减1以包含tempId对应的消息本身
        List<MsgEntity> results = getMsgList(chat.chatId, tempId - 1, IEntityUtils.PAGE_SIZE_MSG, true);
        if (results != null && results.size() > 0) {
            msgListCache.clear();
            addMsgsToCache(true, results);
        }
    }

    /**
     * Loads the oldest page of the chat into an emptied cache.
     */
    private void getMsgListFromStart(ChatEntity chat) {
        if (chat == null || chat.chatId <= 0) {
            return;
        }
        setCurrentChat(chat);
        // Cleared before the query, unlike getMsgListFromEnd, so an empty result leaves the cache
        // empty.
        msgListCache.clear();
        List<MsgEntity> results = getMsgList(chat.chatId, -1, IEntityUtils.PAGE_SIZE_MSG, true);
        if (results != null && results.size() > 0) {
            addMsgsToCache(true, results);
        }
    }

    /**
     * 获取会话中创建时间早于（isNext为false）或晚于（isNext为true）传入值的消息
     *
     * @param chatId   chat id
     * @param msgId    boundary created time
     * @param limit    limit numb
     * @param isNext   load op
     * @return List
     */
    private List<MsgEntity> getMsgList(long chatId, long msgId, int limit, boolean isNext) {
        // msgId is a created time here. isNext picks messages after it (ascending); otherwise
        // messages before it, returned in ascending order.
        IPcDatabase database = getDataDb();
        if (database == null || chatId <= 0) {
            return null;
        }
        if (isNext) {
            return loadMsgListNext(database, chatId, msgId, limit);
        } else {
            return loadMsgListPrevious(database, chatId, msgId, limit);
        }
    }

    /**
     * Selects the chat's messages with created_at strictly after the bound (when positive), oldest
     * first, tie-broken by client_msg_id. There is no state filter, so sending and failed messages
     * appear in pages.
     */
    private List<MsgEntity> loadMsgListNext(IPcDatabase database, long chatId, long msgId, int limit) {
        if (database == null || chatId <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(MsgEntity.columnChatId);
        builder.append(IEntityUtils.EQUAL_SYMBLE);
        builder.append(chatId);
        if (msgId > 0) {
            builder.append(" and ");
            builder.append(MsgEntity.columnCreatedAt);
            builder.append(" > ");
            builder.append(msgId);
        }
        builder.append(")");
        QueryParam queryParam = new QueryParam();
        queryParam.setSelection(builder.toString());
        // client_msg_id as tie-breaker keeps messages with the same created time in a fixed order
        // across pages.
        queryParam.setOrderBy("created_at asc"
                + ", client_msg_id asc");
        queryParam.setLimit("" + limit);
        return database.query(queryParam, MsgEntity.class);
    }

    /**
     * The inner query takes the limit newest messages before the bound; the outer one re-sorts
     * them oldest first for display. Example with limit 20 and 100 earlier messages: returns
     * messages 81 to 100 in ascending order.
     */
    private List<MsgEntity> loadMsgListPrevious(IPcDatabase database, long chatId, long msgId, int limit) {
        if (database == null || chatId <= 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Unlike loadMsgListNext this uses raw SQL, because the nested select cannot be written
        // with a single QueryParam.
        builder.append("select * from (select * from ");
        builder.append(MsgEntity.tableName);
        builder.append(" where (");
        builder.append(MsgEntity.columnChatId);
        builder.append(IEntityUtils.EQUAL_SYMBLE);
        builder.append(chatId);
        if (msgId > 0) {
            builder.append(" and ");
            builder.append(MsgEntity.columnCreatedAt);
            builder.append(" < ");
            builder.append(msgId);
        }
        builder.append(") order by ");
        builder.append(MsgEntity.columnCreatedAt);
        builder.append(" desc, ");
        builder.append(MsgEntity.columnClientMsgId);
        builder.append(" desc limit ");
        builder.append(limit);
        // The outer order matches the ascending order of the cache, so the page can be prepended
        // without resorting.
        builder.append(") order by ");
        builder.append(MsgEntity.columnCreatedAt);
        builder.append(" asc, ");
        builder.append(MsgEntity.columnClientMsgId);
        builder.append(" asc ");
        Logger.i(TAG + "::loadMsgListPrevious sb = " + builder.toString());
        return database.rawQuery(builder.toString(), MsgEntity.class);
    }

    /**
     * For 将消息更新为已读状态
     *
     * @param chatId   chatId
     * @param msgId    latest msgId
     * @param callback result
     */
    @Override
    public void setMsgReaded(final long chatId, final long msgId, final OnOperationCallback callback) {
        // Marks messages read in the local database and recounts the chat. The server is not told.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(false, false, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult result = super.onExecute();
                if (result == null) {
                    IPcDatabase data = getDataDb();
                    if (data != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("update ");
                        builder.append(MsgEntity.tableName);
                        builder.append(" set ");
                        builder.append(MsgEntity.columnIsRead);
                        builder.append(IEntityUtils.EQUAL_SYMBLE);
                        builder.append(IEntityUtils.READ_STATE_TRUE);
                        builder.append(" where (");
                        builder.append(MsgEntity.columnChatId);
                        builder.append(IEntityUtils.EQUAL_SYMBLE);
                        builder.append(chatId);
                        // msg_id < msgId + 1 means msg_id <= msgId. Example: msgId 500 marks every
                        // message up to 500, and local messages with msg_id 0 as well. A
                        // non-positive msgId marks the whole chat.
                        if (msgId > 0) {
                            builder.append(" and ");
                            builder.append(MsgEntity.columnMsgId);
                            builder.append(" < ");
                            builder.append(msgId + 1);
                        }
                        builder.append(")");
                        data.execSql(builder.toString());
                        // Recounts unread, total, at-me and last message for the chat, then sends
                        // updateTabState with the chat id as payload.
                        updateChatByMsg(data, chatId, msgId);
                        PcNotification notification = new PcNotification(PcNotification.PcNotifyType.updateTabState, chatId);
                        PcNotificationManager.getInstance().notifyData(notification);
                        result = new ThreadResult<>(0, null, "");
                    } else {
                        result = new ThreadResult<>(-2, null, "");
                    }
                }
                return result;
            }
        });
    }

    /**
     * Recounts unread, total and last message for the chat. The at-me count is refreshed whenever
     * a current user exists. The failed count is recomputed on the chat
     * returned by getChatById, and currentChat is replaced when this chat is open.
     */
    private void updateChatByMsg(IPcDatabase data, long chatId, long userId) {
        // Database updates run first, so a chat that getChatById has to load from the database
        // picks up the new counts.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        updateUnreadMsgCount(data, chatId);
        if (user != null) {
            updateAtMeMsgCount(data, chatId, user);
        }
        updateTotalMsgCount(data, chatId);
        updateLastMsgId(data, chatId);

        //更新才入库的chat
        ChatEntity chat = getChatById(chatId);
        // The failed-message count is refreshed on the in-memory chat so list views show it
        // without reloading.
        if (chat != null) {
            List<ChatEntity> list = new ArrayList<>();
            list.add(chat);
            updateChatFailedMsgCount(data, list);
        }
        // When the chat is open, currentChat is replaced by the looked-up instance, so later
        // comparisons use the latest object.
        if (isCurrentChat(chatId)) {
            //如果正在会话中，也更新当前会话
            setCurrentChat(chat);
        }
    }

    /**
     * Wraps one chat so it follows the same transactional insert as a list.
     */
    private void insertChat(@NonNull final ChatEntity chat) {
        List<ChatEntity> list = new ArrayList<>();
        list.add(chat);
        insertChatList(list);
    }

    /**
     * Without a logged-in user nothing is stored. Otherwise the chats are replace-inserted in one
     * transaction, with no notification.
     */
    private void insertChatList(final List<ChatEntity> list) {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        IPcDatabase pcDatabase = service.getDatabase(YinboConfig.getDataDbName(user.userId));
        pcDatabase.doTransaction(new IDbTransactionCallback() {
            @Override
            public boolean onTransaction(IPcDatabase database) {
                database.insert(list, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                return true;
            }
        });
    }

    /**
     * For 将消息更新为已播放状态
     */
    @Override
    public void setMsgPlayed(final long chatId, final long msgId, final OnOperationCallback callback) {
        // Like setMsgReaded but sets is_played for msg_id up to msgId, or for the whole chat when
        // msgId is not positive. It recounts nothing and sends no notification.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(false, false, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult result = super.onExecute();
                if (result == null) {
                    IPcDatabase data = getDataDb();
                    if (data != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("update ");
                        builder.append(MsgEntity.tableName);
                        builder.append(" set ");
                        builder.append(MsgEntity.columnIsPlayed);
                        builder.append(IEntityUtils.EQUAL_SYMBLE);
                        builder.append(IEntityUtils.PLAY_STATE_TRUE);
                        builder.append(" where (");
                        builder.append(MsgEntity.columnChatId);
                        builder.append(IEntityUtils.EQUAL_SYMBLE);
                        builder.append(chatId);
                        if (msgId > 0) {
                            builder.append(" and ");
                            builder.append(MsgEntity.columnMsgId);
                            builder.append(" < ");
                            builder.append(msgId + 1);
                        }
                        builder.append(")");
                        data.execSql(builder.toString());
                        result = new ThreadResult<>(0, null, "");
                    } else {
                        result = new ThreadResult<>(-2, null, "");
                    }
                }
                return result;
            }
        });
    }

    /**
     * For 获取今日问候
     */
    @Override
    public void getGreetings(OnOperationCallback callback) {
        // Fetches the greetings list from the server and returns it as the result. Nothing is
        // cached or stored.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask<List<PcChat.Greetings>>(true, false, callback) {
            @Override
            public ThreadResult<List<PcChat.Greetings>> onExecute() {
                ThreadResult<List<PcChat.Greetings>> result = super.onExecute();
                if (result == null) {
                    PcChat.GetGreetingsRequest.Builder builder = PcChat.GetGreetingsRequest.newBuilder();
                    builder.setBaseRequest(ApiUtil.getBaseRequest());
                    PcChat.GetGreetingsRequest request = builder.build();
                    PcChat.GetGreetingsResponse response = chatApi.getGreetings(request);
                    if (response == null) {
                        result = new ThreadResult<>(-2, null, null);
                    } else {
                        PcBase.BaseResponse baseResponse = response.getBaseResponse();
                        if (!ApiUtil.checkResponse(baseResponse)) {
                            result = new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                        } else {
                            result = new ThreadResult<>(0, null, response.getGreetingsList());
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * For 屏蔽用户
     */
    @Override
    public void blockUser(final long userId, OnOperationCallback callback) {
        // After the server accepts, the id is added to the block cache and a BlockEntity row is
        // replace-inserted, so the block applies to pushed messages at once and survives a
        // restart.
        if (ApiUtil.checkLegal(userId > 0, callback)) {
            IThreadService threadService = CommonServiceManager.getThreadService(callback);
            if (threadService == null) {
                return;
            }
            threadService.execute(new PcThreadTask(true, false, callback) {
                @Override
                public ThreadResult onExecute() {
                    ThreadResult result = super.onExecute();
                    if (result == null) {
                        PcBlock.BlockUserRequest.Builder builder = PcBlock.BlockUserRequest.newBuilder();
                        builder.setBaseRequest(ApiUtil.getBaseRequest()).setUserId(userId);
                        PcBlock.BlockUserRequest request = builder.build();
                        PcBlock.BlockUserResponse response = chatApi.blockUser(request);
                        if (response == null) {
                            return new ThreadResult<>(-2, null, null);
                        }
                        PcBase.BaseResponse baseResponse = response.getBaseResponse();
                        if (!ApiUtil.checkResponse(baseResponse)) {
                            return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                        }
                        // The cache may have been cleared but is recreated if null, so the add
                        // below has a list.
                        if (blockListCache == null) {
                            blockListCache = new ArrayList<>();
                        }
                        // Blocking the same user twice adds the id twice; checkIfBlock only needs
                        // one match.
                        blockListCache.add(userId);
                        IPcDatabase database = getDataDb();
                        if (database != null) {
                            List<BlockEntity> blockList = new ArrayList<>();
                            BlockEntity entity = new BlockEntity();
                            entity.userId = userId;
                            blockList.add(entity);
                            database.insert(blockList, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                        }
                        result = new ThreadResult<>(0, null, null);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * For 取消屏蔽用户
     */
    @Override
    public void unBlockUser(final long userId, OnOperationCallback callback) {
        // After the server accepts, the id is removed from the cache and its BlockEntity rows are
        // deleted.
        if (ApiUtil.checkLegal(userId > 0, callback)) {
            IThreadService threadService = CommonServiceManager.getThreadService(callback);
            if (threadService == null) {
                return;
            }
            threadService.execute(new PcThreadTask(true, false, callback) {
                @Override
                public ThreadResult onExecute() {
                    ThreadResult result = super.onExecute();
                    if (result == null) {
                        PcBlock.UnblockUserRequest.Builder builder = PcBlock.UnblockUserRequest.newBuilder();
                        builder.setBaseRequest(ApiUtil.getBaseRequest()).setUserId(userId);
                        PcBlock.UnblockUserRequest request = builder.build();
                        PcBlock.UnblockUserResponse response = chatApi.unBlockUser(request);
                        if (response == null) {
                            return new ThreadResult<>(-2, null, null);
                        }
                        PcBase.BaseResponse baseResponse = response.getBaseResponse();
                        if (!ApiUtil.checkResponse(baseResponse)) {
                            return new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                        }
                        if (blockListCache != null) {
                            // userId is a long, so this calls remove(Object) with the boxed value,
                            // not remove(int index), and only the first matching entry is removed.
                            blockListCache.remove(userId);
                        }
                        IPcDatabase database = getDataDb();
                        if (database != null) {
                            database.delete("user_id = " + userId, BlockEntity.class);
                        }
                        result = new ThreadResult<>(0, null, null);
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Fetches the full block list from the server. The map has "code", "message" on a server
     * error, and "list" with BlockEntity rows only when the server returned ids.
     */
    private Map<String, Object> getBlockUsers() {
        int code;
        Map<String, Object> map = new HashMap<>();
        PcBlock.GetBlockedUsersRequest.Builder builder = PcBlock.GetBlockedUsersRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        PcBlock.GetBlockedUsersRequest request = builder.build();
        PcBlock.GetBlockedUsersResponse response = chatApi.getBlockedUsers(request);
        if (response == null) {
            code = -2;
            map.put("code", code);
            return map;
        }
        PcBase.BaseResponse baseResponse = response.getBaseResponse();
        if (!ApiUtil.checkResponse(baseResponse)) {
            code = baseResponse.getCodeValue();
            map.put("code", code);
            map.put("message", baseResponse.getMessage());
            return map;
        } else {
            List<Long> list = response.getUsersList();
            if (list != null && list.size() > 0) {
                List<BlockEntity> blockList = new ArrayList<>();
                BlockEntity entity;
                // Ids of zero or below are skipped for the database rows.
                for (long userId : list) {
                    if (userId <= 0) {
                        continue;
                    }
                    entity = new BlockEntity();
                    entity.userId = userId;
                    blockList.add(entity);
                }
                IPcDatabase database = getDataDb();
                if (database != null) {
                    database.insert(blockList, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                }
                // The cache is replaced by the server list as given. Rows in the database that the
                // server no longer lists are not removed. An empty server list leaves both cache
                // and database untouched and still returns code 0.
                blockListCache = new ArrayList<>(list);
                map.put("list", blockList);
            }
        }
        code = 0;
        map.put("code", code);
        return map;
    }

    /**
     * For 获取屏蔽用户列表
     */
    @Override
    public void getBlockUsers(OnOperationCallback callback) {
        // Async wrapper over getBlockUsers. A missing list key yields a null result with code 0.
        IThreadService threadService = CommonServiceManager.getThreadService(callback);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask<List<BlockEntity>>(true, false, callback) {
            @Override
            public ThreadResult<List<BlockEntity>> onExecute() {
                ThreadResult<List<BlockEntity>> result = super.onExecute();
                if (result == null) {
                    Map<String, Object> map = getBlockUsers();
                    Object codeObj = map.get("code");
                    // A missing code falls back to 400, the same convention as the other map
                    // unpackers.
                    int code = codeObj != null ? (int) codeObj : 400;
                    Object messageObj = map.get("message");
                    String message = messageObj != null ? (String) messageObj : null;
                    Object listObj = map.get("list");
                    List<BlockEntity> list = listObj != null ? (List<BlockEntity>) listObj : null;
                    result = new ThreadResult<>(code, message, list);
                }
                return result;
            }
        });
    }

    /**
     * Example: last saved fetch at time T. At T + 23 hours the block list is read from the
     * database; at T + 25 hours, or when nothing was ever saved, it is fetched from the server.
     */
    private void fetchBlockUserFromNet() {
        long oldTime = SharedPreferenceUtil.getLong(SharedPreferenceKey.REQUEST_FILTER_TIME);
        long currentTimeMillis = System.currentTimeMillis();
        Logger.i(TAG + " fetchBlockUserFromNet old time = " + oldTime + "  currentTimeMillis = " + currentTimeMillis);
        // Fetches at most once per ONE_DAY_TIME. The timestamp is saved only on code 0, so a
        // failed fetch is tried again on the next init. Without a fetch, the saved list is loaded.
        if (oldTime <= 0 || (oldTime < currentTimeMillis - ONE_DAY_TIME)) {
            Map<String, Object> map = getBlockUsers();
            Object codeObj = map.get("code");
            if (codeObj != null && (int) codeObj == 0) {
                SharedPreferenceUtil.saveLong(SharedPreferenceKey.REQUEST_FILTER_TIME, currentTimeMillis);
            }
        } else {
            // The fallback reads every BlockEntity row into a new id list. A null query result
            // keeps whatever the cache held.
            IPcDatabase database = getDataDb();
            if (database != null) {
                List<BlockEntity> blocked = database.query(new QueryParam(), BlockEntity.class);
                if (blocked != null) {
                    List<Long> ids = new ArrayList<>();
                    for (BlockEntity blockEntity : blocked) {
                        ids.add(blockEntity.userId);
                    }
                    blockListCache = ids;
                }
            }
        }
    }

    /**
     * Asks the server for its last acknowledged seq and current seq and returns whether updates
     * should be pulled. It may also raise the user's stored seq.
     */
    private boolean fetchSyncStateFromNet() {
        PcMsg.GetSyncStateRequest.Builder builder = PcMsg.GetSyncStateRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        PcMsg.GetSyncStateRequest request = builder.build();
        PcMsg.GetSyncStateResponse response = chatApi.getSyncState(request);
        if (response == null || !ApiUtil.checkResponse(response.getBaseResponse())) {
            Logger.i(TAG + " fetchSyncStateFromNet and no need sync");
            return false;
        }
        long lastSeq = response.getLastSeq();
        long currSeq = response.getCurrSeq();
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        // Sync is needed when the server has newer updates than it has acknowledged, or when the
        // local seq differs from the server's last seq.
        if (user != null && (lastSeq < currSeq || user.updateSeq != lastSeq)) {
            // Example: local 0 with lastSeq 50 raises the local seq to 50. Local 40 leaves it at
            // 40 so the pull starts there. Local 60 passes this test, but updateUserSeq leaves 60
            // because it only moves forward.
            if (user.updateSeq == 0 || user.updateSeq > lastSeq) {
                updateUserSeq(user, lastSeq);
            }
            Logger.i(TAG + " fetchSyncStateFromNet and need sync");
            return true;
        }
        Logger.i(TAG + " fetchSyncStateFromNet and no need sync");
        return false;
    }

    /**
     * Moves the user's update seq forward only. It writes the seq to the in-memory user, the user
     * database row and the server through updateSeq. synchronized keeps push and pull tasks on
     * this instance from interleaving the compare and the write.
     */
    private synchronized void updateUserSeq(UserEntity user, long seq) {
        Logger.i(TAG + " updateUserSeq user seq = " + user.updateSeq + "  net seq = " + seq);
        // Equal or lower values are ignored, so replayed or out-of-order updates never lower the
        // seq.
        if (user.updateSeq >= seq) {
            return;
        }
        user.updateSeq = seq;
        // The in-memory user is updated first, so later seq checks see the new value even if the
        // database write below does not happen.
        PcUserManager.getInstance().setCurrentUser(user, false);
        IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (service != null) {
            IPcDatabase userDb = service.getDatabase(YinboConfig.USER_DB_NAME);
            if (userDb != null) {
                ContentValues values = new ContentValues();
                values.put(UserEntity.columnUpdateSeq, seq);
                userDb.update(values, "user_id = " + user.userId, UserEntity.class);
            }
        }
        // Reports the new seq to the server, so fetchSyncStateFromNet later sees it as the
        // server's last seq.
        updateSeq(seq);
    }

    /**
     * @param maxId      max server id or seq
     * @param repeat     repeat pull or not
     * @param broadcast  if broadcast
     */
    private void fetchChatListFromServer(long maxId, boolean repeat, boolean broadcast) {
        // Pulls chats from the server in pages of 100 below maxId, stores them with their last
        // messages and, when repeat is set, keeps paging while the server says there are more.
        Logger.i(TAG + " fetchChatListFromServer maxId = " + maxId + "  repeat = " + repeat);
        PcChat.GetChatsRequest.Builder builder = PcChat.GetChatsRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        builder.setCount(100);
        builder.setMaxId(maxId);
        PcChat.GetChatsRequest request = builder.build();
        PcChat.GetChatsResponse response = chatApi.getChats(request);
        if (response == null) {
            Logger.i(TAG + " fetchChatListFromServer return because response is null");
            return;
        }
        PcBase.BaseResponse baseResponse = response.getBaseResponse();
        if (!ApiUtil.checkResponse(baseResponse)) {
            return;
        }
        List<PcChat.FullChat> fullChatList = response.getChatsList();
        boolean hasMore = response.getHasMore();
        // tempId tracks the smallest positive chatId seen and becomes the next page's maxId.
        // Example: starting at Long.MAX_VALUE with chats 900 down to 801 gives a next maxId of
        // 801.
        long tempId = maxId;
        if (fullChatList != null && fullChatList.size() > 0) {
            // FINISH_SYNC_HISTORY is set false before saving and back to true with LAST_SYNC_ID
            // inside the transaction. If the save does not complete, getLastSyncHistory returns
            // the last saved id and the next initManager resumes from it.
            SharedPreferenceUtil.saveBoolean(SharedPreferenceKey.FINISH_SYNC_HISTORY, false);
            final List<ChatEntity> chatsToSave = new ArrayList<>();
            final List<MsgEntity> msgsToSave = new ArrayList<>();
            UserEntity user = PcUserManager.getInstance().getCurrentUser();
            if (user != null) {
                long currentUserId = user.userId;
                for (PcChat.FullChat fullChat : fullChatList) {
                    if (fullChat == null) {
                        continue;
                    }
                    ChatEntity chatEntity = ChatEntity.createFromFullChat(fullChat, currentUserId);
                    if (chatEntity == null) {
                        continue;
                    }
                    MsgEntity lastMsg = chatEntity.lastMsg;
                    // Only positive ids below the current bound move it down, so a chat with id 0
                    // cannot reset paging.
                    if (tempId > chatEntity.chatId && chatEntity.chatId > 0) {
                        tempId = chatEntity.chatId;
                    }
                    chatsToSave.add(chatEntity);
                    if (lastMsg != null) {
                        // A last message is skipped when it has no chat, when it comes from the
                        // official user but is addressed to someone else, or when its msgId is 0.
                        boolean filterSystemMsg = (lastMsg.chatId <= 0) ||
                                (lastMsg.fromId == IEntityUtils.OFFICIAL_CHAT_USER_ID && lastMsg.toId != currentUserId);
                        boolean filterBlankMsg = (lastMsg.msgId == 0);
                        if (!filterSystemMsg && !filterBlankMsg) {
                            msgsToSave.add(lastMsg);
                        }
                    }
                }
                IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
                IPcDatabase pcDatabase = service.getDatabase(YinboConfig.getDataDbName(user.userId));
                if (pcDatabase == null) {
                    Logger.w(TAG + "::user = " + user.userId + " 's db is null,please check!");
                    return;
                }
                final long syncMaxId = tempId;
                pcDatabase.doTransaction(new IDbTransactionCallback() {
                    @Override
                    public boolean onTransaction(IPcDatabase database) {
                        // With messages to save, chats are replace-inserted so server counters
                        // overwrite local ones. With none, ignore-on-conflict keeps existing local
                        // chat rows as they are.
                        if (msgsToSave.size() > 0) {
                            database.insert(chatsToSave, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
                        } else {
                            database.insert(chatsToSave, IPcDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT);
                        }
                        // broadcast decides whether the saved last messages send newMsg and
                        // updateTabState notifications. initManager passes false.
                        insertMsgList(msgsToSave, broadcast);
                        // syncMaxId is the smallest chat id of this page, so a resume continues
                        // below it.
                        SharedPreferenceUtil.saveLong(SharedPreferenceKey.LAST_SYNC_ID, syncMaxId);
                        SharedPreferenceUtil.saveBoolean(SharedPreferenceKey.FINISH_SYNC_HISTORY, true);
                        return true;
                    }
                });

            }
        }
        // Recursion is one level per page; a run ends when the server reports no more or repeat is
        // false.
        if (hasMore && repeat) {
            fetchChatListFromServer(tempId, repeat, broadcast);
        }
    }

    /**
     * 低优先级加载最新的更新事件
     *
     * @param needBroad if pull data instantly or not
     */
    private void fetchUpdateMsgsFromNet(boolean needBroad) {
        // Pulls server updates after the user's stored seq in pages of 100, processes them in
        // order, and then raises the stored seq to the highest one seen.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user == null) {
            Logger.i(TAG + " fetchUpdateMsgsFromNet return because current user is null");
            return;
        }
        PcMsg.GetUpdatesRequest.Builder builder = PcMsg.GetUpdatesRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        // The request starts at the stored seq, so updates handled by the push path and saved
        // through updateUserSeq are not requested again.
        builder.setSeq(user.updateSeq);
        builder.setCount(100);
        PcMsg.GetUpdatesRequest request = builder.build();
        PcMsg.GetUpdatesResponse response = chatApi.getUpdates(request);
        if (response == null || !ApiUtil.checkResponse(response.getBaseResponse())) {
            return;
        }
        List<PcMsg.Update> updatesList = response.getUpdatesList();
        boolean hasMore = response.getHasMore();
        // The stored seq is updated only after the whole page. parseNewMsg compares each update
        // with the old value; e.g. with stored seq 40, updates 41 to 60 are all processed against
        // 40 before the seq becomes 60.
        long maxSeq = user.updateSeq;
        Logger.i(TAG + " fetchUpdateMsgsFromNet max seq = " + maxSeq + " , hasMore = " + hasMore);
        if (updatesList != null && updatesList.size() > 0) {
            long tempSeq;
            for (PcMsg.Update update : updatesList) {
                tempSeq = update.getSeq();
                if (tempSeq > maxSeq) {
                    maxSeq = tempSeq;
                }
                // Each update is processed even if its seq is not above maxSeq; maxSeq only
                // decides the seq stored afterwards.
                processUpdate(update, needBroad);
            }
        }
        // Raising the seq before the next page makes the recursive call ask for updates after it.
        if (user.updateSeq < maxSeq) {
            updateUserSeq(user, maxSeq);
        }
        if (hasMore) {
            fetchUpdateMsgsFromNet(needBroad);
        }
    }

    /**
     * Decodes one server update by its numeric type value and routes its payload to a parser or a
     * notification. Types not listed, and type 4, are ignored.
     */
    private void processUpdate(PcMsg.Update update, boolean needBroad) {
        if (update == null) {
            return;
        }
        Logger.i(TAG + " processUpdate  type = " + update.getType() + " seq = " + update.getSeq()
                + "  needBroad = " + needBroad);
        try {
            // The data bytes are parsed with the protobuf type for each case; a parse error is
            // caught below, so one bad update does not stop a batch.
            switch (update.getTypeValue()) {
                case 0: //UpdateTypeNewMsg
                    parseNewMsg(PcMsg.UpdateNewMsg.parseFrom(update.getData()), update.getSeq(), needBroad);
                    break;
                case 11: //UpdateTypeNewFollower
                    parseNewFollower(PcMsg.UpdateNewFollower.parseFrom(update.getData()), needBroad);
                    break;
                case 15:
                    parseNewDial(PcMsg.UpdateNewDial.parseFrom(update.getData()));
                    break;
                case 16:
                    parseCancelDial(PcMsg.UpdateCancelDial.parseFrom(update.getData()), needBroad);
                    break;
                case 17:
                    parseVideoCallState(PcMsg.UpdateVideoCallState.parseFrom(update.getData()), needBroad);
                    break;
                case 25:
                    parseGetLog(PcMsg.UpdateGetLog.parseFrom(update.getData()));
                    break;
                case 4:
                    break;
                case 18:
                    PcNotification notification = new PcNotification(PcNotification.PcNotifyType.beSeller, "");
                    PcNotificationManager.getInstance().notifyData(notification);
                    break;
                case 19:
                    PcNotification notification2 = new PcNotification(PcNotification.PcNotifyType.inviteJoinUnion, "");
                    PcNotificationManager.getInstance().notifyData(notification2);
                    break;
                case 20:
                    PcNotification notification3 = new PcNotification(
                            PcNotification.PcNotifyType.revokeInviteJoinUnion, "");
                    PcNotificationManager.getInstance().notifyData(notification3);
                    break;
                case 22:
                    PcNotification notification4 = new PcNotification(
                            PcNotification.PcNotifyType.deleteUnionMember, "");
                    PcNotificationManager.getInstance().notifyData(notification4);
                    break;
                default:
                    break;
                case 23:
                    PcNotification notification5 = new PcNotification(PcNotification.PcNotifyType.newGift, PcMsg.UpdateReceiveGift.parseFrom(update.getData()));
                    PcNotificationManager.getInstance().notifyData(notification5);
                    break;
                case 24:
                    PcNotification notification6 = new PcNotification(PcNotification.PcNotifyType.closeChannel, PcMsg.UpdateCloseChannel.parseFrom(update.getData()));
                    PcNotificationManager.getInstance().notifyData(notification6);
                    break;
            }
        } catch (Exception e) {
            // Errors are only logged, and the update still counts toward the seq raised by the
            // caller.
            Logger.i(TAG + " processUpdate exception = " + e.toString());
        }
    }

    /**
     * Handles a server request for client logs: chooses the log file path, then uploads it as a
     * zip to the configured bucket. No upload callback is registered, so the result is not
     * tracked.
     */
    private void parseGetLog(PcMsg.UpdateGetLog update) {
        if (update == null) {
            return;
        }
        int strategy = update.getStrategyValue();
        long startTime = update.getStartAt();
        long endTime = update.getEndAt();
        try {
            String localPath;
            // Strategy 0 selects the path covering all logs; any other value selects logs between
            // the given start and end times.
            if (strategy == 0) {
                localPath = LogFile.getLogAllFilePath();
            } else {
                localPath = LogFile.getLogFilePathByTime(startTime, endTime);
            }
            UserEntity user = PcUserManager.getInstance().getCurrentUser();
            String tag = "";
            if (user != null) {
                tag += (user.userName + "_" + user.userId);
            }
            String bucket = aliyunBucketName;
            // The key groups uploads under a fixed prefix and includes the user name and id (when
            // logged in), the time and 18 random characters.
            String objectKey = "0_upload_log/" + tag + "_"
                    + System.currentTimeMillis() + "_"
                    + KitUtil.getRandomString(18, false) + ".zip";
            Logger.i(TAG + " getLog path " + localPath + "      "
                    + strategy + "    " + startTime + "    " + endTime
                    + "    " + bucket + "   " + objectKey);
            PcOssLoaderManager.getInstance().upload(bucket, objectKey, localPath, false, false);
        } catch (Exception e) {
        }
    }

    /**
     * Maps each video-call state to one notification. buyerRecharging and buyerRecharged carry the
     * update; the others carry null. Unknown states are ignored.
     */
    private void parseVideoCallState(PcMsg.UpdateVideoCallState update, boolean needBroad) {
        if (update == null) {
            return;
        }
        switch (update.getState()) {
            case VideoCallStateStopToRecharge:
                //余额不足，通话暂停等待充值
                PcNotification chatNotification = new PcNotification(PcNotification.PcNotifyType.buyerRecharging, update);
                PcNotificationManager.getInstance().notifyData(chatNotification);
                break;
            case VideoCallStateContinue:
                //通话继续
                PcNotification videoCallContinue = new PcNotification(PcNotification.PcNotifyType.videoCallContinue, null);
                PcNotificationManager.getInstance().notifyData(videoCallContinue);
                break;
            case VideoCallStateRechargeToContinue:
                //充值完毕，通话恢复
                PcNotification buyerRecharged = new PcNotification(PcNotification.PcNotifyType.buyerRecharged, update);
                PcNotificationManager.getInstance().notifyData(buyerRecharged);
                break;
            case VideoCallStateOtherStop:
                //对方停止通话
                PcNotification otherStop = new PcNotification(PcNotification.PcNotifyType.otherStop, null);
                PcNotificationManager.getInstance().notifyData(otherStop);
                break;
            case VideoCAllStateStopToPhone:
                //因接听电话暂停
                PcNotification stopToPhone = new PcNotification(PcNotification.PcNotifyType.stopToPhone, null);
                PcNotificationManager.getInstance().notifyData(stopToPhone);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the cancel-dial update to listeners as the payload, always broadcast.
     */
    private void parseCancelDial(PcMsg.UpdateCancelDial update, boolean needBroad) {
        if (update == null) {
            return;
        }
        PcNotification pcNotification = new PcNotification(
                PcNotification.PcNotifyType.cancelDial, update);
        PcNotificationManager.getInstance().notifyData(pcNotification);
    }

    /**
     * Posts the newDial notification directly and then again through notifyDataDelay with a delay
     * of 0, so it is delivered through both paths.
     */
    private void parseNewDial(PcMsg.UpdateNewDial update) {
        if (update == null) {
            return;
        }
        PcNotification pcNotification = new PcNotification(PcNotification.PcNotifyType.newDial, update);
        PcNotificationManager.getInstance().notifyData(pcNotification);
        // The same notification object is passed both times.
        PcNotificationManager.getInstance().notifyDataDelay(pcNotification, 0);
    }

    /**
     * The follower count is always saved to preferences; listeners are notified with the count
     * only when needBroad is set.
     */
    private void parseNewFollower(PcMsg.UpdateNewFollower update, boolean needBroad) {
        if (update == null) {
            return;
        }
        // The saved value is the count from the update, replacing any earlier one, not added to
        // it.
        SharedPreferenceUtil.saveInt(SharedPreferenceKey.NEW_FOLLOWER, update.getCount());
        if (needBroad) {
            PcNotification pcNotification = new PcNotification(
                    PcNotification.PcNotifyType.newFollower, update.getCount());
            PcNotificationManager.getInstance().notifyData(pcNotification);
        }
    }

    /**
     * 判断发消息的people是否由我拉黑
     *
     * @param userId from user Id
     * @return result
     */
    private boolean checkIfBlock(long userId) {
        // Linear scan of the cached ids; an empty or missing cache means nobody is blocked.
        if (userId <= 0 || blockListCache == null || blockListCache.isEmpty()) {
            return false;
        }
        for (long temp : blockListCache) {
            if (temp == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param msg       PcMsg.UpdateNewMsg message pusher from server
     * @param updateSeq update seq
     * @param needBroad if broad instantly or not
     */
    private synchronized void parseNewMsg(PcMsg.UpdateNewMsg msg, long updateSeq, boolean needBroad) {
        // Turns a pushed or pulled new-message update into a stored message. Filters blocked
        // senders and others' system messages, sets read and played flags, updates the chat cache
        // and inserts. synchronized on this instance, so push and pull tasks do not handle
        // messages at the same time.
        if (msg == null) {
            return;
        }
        // createFromMsg gets the update's chat id; a null result (unconvertible message) is
        // dropped.
        MsgEntity msgEntity = MsgEntity.createFromMsg(msg.getMsg(), msg.getChatId(), true, true);
        if (msgEntity == null) {
            return;
        }
        // The block check applies only to one-to-one chats, by sender.
        if (msgEntity.chatType == IEntityUtils.CHAT_TYPE_P2P && checkIfBlock(msgEntity.fromId)) {
            //如果是单聊并且是由我屏蔽的
            Logger.i(TAG + " parseNewMsg return because msg is block. "
                    + "from user id = " + msgEntity.fromId + "  send to "
                    + msgEntity.toId + "  data = " + msgEntity.data);
            return;
        }
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user != null) {
            if (msgEntity.fromId == IEntityUtils.OFFICIAL_CHAT_USER_ID && msgEntity.toId != user.userId) {
                //如果是系统消息但是不是发给当前用户的，不处理
                Logger.i(TAG + " parseNewMsg return because msg is system msg but not send to current user, current userId = " + user.userId);
                return;
            }
            //如果消息是自己发的，需要将isRead置为true
            if (msgEntity.fromId == user.userId) {
                msgEntity.isRead = true;
                msgEntity.isPlayed = true;
            }
            //如果消息是发给自己的，标记未播放，必要时标记未读
            if (msgEntity.toId == user.userId) {
                // A message to the user is marked unread when its chat is not open and its seq is
                // above the stored one, or when it comes from the official user. Otherwise it
                // keeps the flag createFromMsg set. Example: stored seq 40, update 41, chat closed
                // gives unread; same update with the chat open keeps the flag.
                if ((!isCurrentChat(msgEntity.chatId) && user.updateSeq < updateSeq) || msgEntity.fromId == IEntityUtils.OFFICIAL_CHAT_USER_ID) {
                    msgEntity.isRead = false;
                }
                msgEntity.isPlayed = false;
            }
            boolean tempBroad;
            // Notifications are forced on for an official message at stored seq + 1 or any message
            // at stored seq + 2. Otherwise the caller's needBroad decides. Example: stored seq 40
            // and update 42 always notifies.
            if ((msgEntity.fromId == IEntityUtils.OFFICIAL_CHAT_USER_ID && user.updateSeq + 1 == updateSeq) || user.updateSeq + 2 == updateSeq) {
                tempBroad = true;
            } else {
                tempBroad = needBroad;
            }
            Logger.i(TAG + "::" + msgEntity.fromId + " send to " + msgEntity.toId + " data = "
                    + msgEntity.data + " currentSeq = " + user.updateSeq
                    + " updateSeq = " + updateSeq + " current chat is " + currentChat
                    + " parseNewMsg needBroad = " + tempBroad + " msgType = " + msgEntity.msgType);
            // For one-to-one chats the chat is looked up, which may load it from the database or
            // server, and moved to the front of the cache. Its in-memory last message and counters
            // are updated before the insert.
            if (msgEntity.chatType == IEntityUtils.CHAT_TYPE_P2P) {
                ChatEntity entity = getChatById(msgEntity.chatId);
                updateMemChatLastMsg(msgEntity);

                //移除旧的会话数据，将会话置为最顶端
                if (entity != null) {
                    chatListCache.remove(entity);
                    chatListCache.add(0, entity);
                }
            }
            // The insert recounts the chat in the database and notifies according to the decision
            // above.
            insertMsg(msgEntity, tempBroad);
        }
    }

    /**
     * Sends the new seq to the server; the response is not checked, so a failed report does not
     * change local state.
     */
    @Override
    public void updateSeq(final long seq) {
        PcMsg.UpdateSeqRequest.Builder builder = PcMsg.UpdateSeqRequest.newBuilder();
        builder.setBaseRequest(ApiUtil.getBaseRequest());
        builder.setSeq(seq);
        PcMsg.UpdateSeqRequest request = builder.build();
        chatApi.updateSeq(request);
    }

    /**
     * Runs on the caller's thread and calls chatApi directly; the sync steps run one after another
     * and finish before chatInited is posted.
     */
    @Override
    public void initManager(String bucket, String endpoint, final boolean localCreate,
            OnOperationCallback callback) {
        // Resetting tempSeq makes the next pushed update re-seed it from the user's stored seq.
        tempSeq = 0;
        this.aliyunBucketName = bucket;
        this.aliyunEndpoint = endpoint;
        if (localCreate) {
            fetchBlockUserFromNet();
            final boolean needSync = fetchSyncStateFromNet();
            fetchChatListFromServer(Long.MAX_VALUE, true, false);
            if (needSync) {
                fetchUpdateMsgsFromNet(false);
            }
        } else {
            updateTokenFromNet();
            fetchBlockUserFromNet();
            fetchSyncStateFromNet();
            long maxId = getLastSyncHistory();
            if (maxId > 0) {
                fetchChatListFromServer(maxId, true, false);
            }
            fetchUpdateMsgsFromNet(false);
        }
        //将仍处于发送中状态的消息改为发送失败
        fixMsgState();

        PcNotification notification = new PcNotification(PcNotification.PcNotifyType.chatInited, null);
        PcNotificationManager.getInstance().notifyData(notification);
    }

    /**
     * 每次登陆之后，初始化完成先修复MSG表的数据
     */
    private void fixMsgState() {
        // Rewrites every message in state 10001 to MSG_STATE_LOCAL in the user's database, so
        // those messages count as failed and can be retried.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        IPcDatabase database = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE)
                .getDatabase(YinboConfig.getDataDbName(user.userId));
        ContentValues values = new ContentValues();
        values.put(MsgEntity.columnState, IEntityUtils.MSG_STATE_LOCAL);
        database.update(values, "state = 10001", MsgEntity.class);
    }

    /**
     * Returns 0 when the last history sync finished, which initManager takes as nothing to resume.
     * Otherwise it returns the saved chat id to resume below.
     */
    private long getLastSyncHistory() {
        boolean historyFinish = SharedPreferenceUtil.getBoolean(SharedPreferenceKey.FINISH_SYNC_HISTORY);
        if (historyFinish) {
            return 0;
        }
        return SharedPreferenceUtil.getLong(SharedPreferenceKey.LAST_SYNC_ID);
    }

    /**
     * Refreshes the token at most once per ONE_DAY_TIME according to UPDATE_TOKEN_TIME. A new
     * token and expiry are saved to the user database, given to ApiUtil for later requests and set
     * on the cached user.
     */
    private void updateTokenFromNet() {
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        Logger.i(TAG + " updateTokenFromNet user = " + user);
        if (user == null) {
            return;
        }
        long oldTime = SharedPreferenceUtil.getLong(SharedPreferenceKey.UPDATE_TOKEN_TIME);
        long currentTimeMillis = System.currentTimeMillis();
        Logger.i(TAG + " updateTokenFromNet time = " + oldTime + "  currentTime = " + currentTimeMillis);
        if (oldTime <= 0 || (oldTime < currentTimeMillis - ONE_DAY_TIME)) {
            PcLogin.GetTokenRequest.Builder builder = PcLogin.GetTokenRequest.newBuilder();
            builder.setBaseRequest(ApiUtil.getBaseRequest());
            PcLogin.GetTokenRequest request = builder.build();
            PcLogin.GetTokenResponse response = chatApi.getToken(request);
            if (response == null || !ApiUtil.checkResponse(response.getBaseResponse())) {
                return;
            }
            user.token = response.getToken();
            user.tokenExpiredTime = response.getExpiredTime();
            //保存到数据库
            IPcDatabase database = getUserDb();
            if (database != null) {
                List<UserEntity> list = new ArrayList<>();
                list.add(user);
                database.insert(list, IPcDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT);
            }
            ApiUtil.updateToken(user.userId, user.token, user.tokenExpiredTime);
            //保存到缓存
            PcUserManager.getInstance().updateUser(user);
            PcUserManager.getInstance().setCurrentUser(user, false);
        }
    }

    /**
     * user logout case
     */
    @Override
    public void resetManager() {
        // Logout reset: clears the three caches, the open chat and the push seq. Bucket and
        // endpoint are kept, and the TCP connection is not touched here.
        tempSeq = 0;
        this.currentChat = null;
        if (this.chatListCache != null) {
            chatListCache.clear();
        }
        if (this.msgListCache != null) {
            msgListCache.clear();
        }
        if (this.blockListCache != null) {
            blockListCache.clear();
        }
    }

    /**
     * 初始化TCP连接
     * @param ip tcp ip address
     * @param port tcp port
     */
    @Override
    public void initTcp(String ip, int port){
        // Connects and registers only with a logged-in user, since the connection is opened with
        // the user id and base request.
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if(user!=null){
            PcTcpManager.getInstance().initAndConnectTcp(ip, port, user.userId, ApiUtil.getBaseRequest());
            PcTcpManager.getInstance().registerUpdateListener(this);
        }
    }

    @Override
    public void quitTcp(){
        // Unregisters before disconnecting, so no update arrives at onReceiveUpdate during
        // shutdown.
        PcTcpManager.getInstance().unregisterUpdateListener(this);
        PcTcpManager.getInstance().disConnectTcp();

    }

    /**
     * Asks the server for the online state of the given users and returns the states map. No
     * response is reported as code 0 with a null map, so callers must accept null data on success.
     */
    @Override
    public void checkOnlineState(List<Long> userIds, OnOperationCallback callback) {
        // Takes the plain thread service rather than the callback-based lookup used elsewhere; a
        // missing service returns without finishing the callback.
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(true, false, callback) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult result = super.onExecute();
                if (result != null) {
                    return result;
                }
                PcOnline.CheckOnlineStateRequest.Builder builder = PcOnline.CheckOnlineStateRequest.newBuilder();
                builder.addAllUserIds(userIds);
                builder.setBaseRequest(ApiUtil.getBaseRequest());
                PcOnline.CheckOnlineStateResponse resObject = ApiUtil.requestHttps(builder.build(), PcOnline.CheckOnlineStateResponse.class);
                if (resObject == null) {
                    result = new ThreadResult<>(0, null, null);
                } else {
                    PcBase.BaseResponse baseResponse = resObject.getBaseResponse();
                    if (!ApiUtil.checkResponse(baseResponse)) {
                        result = new ThreadResult<>(baseResponse.getCodeValue(), baseResponse.getMessage(), null);
                    } else {
                        result = new ThreadResult<>(0, null, resObject.getStatesMap());
                    }
                }
                return result;
            }
        });
    }

    /**
     * Cold Observable: the count query runs once per subscription, on whichever thread subscribes.
     * Without a user database it neither emits nor completes.
     */
    @Override
    public Observable<Long> getUnreadMsgCount() {
        // Counts unread messages across all chats in states OK, INVALID or LOCAL that were not
        // sent by the current user. The value from the last row wins, stored as Integer or Long.
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                IPcDatabase data = getDataDb();
                if (data == null) {
                    return;
                }
                StringBuilder builder = new StringBuilder();
                builder.append("select count(*) from msg where (");
                builder.append("(");
                builder.append(MsgEntity.columnState);
                builder.append(IEntityUtils.EQUAL_SYMBLE);
                builder.append(IEntityUtils.MSG_STATE_OK);
                builder.append(" or ");
                builder.append(MsgEntity.columnState);
                builder.append(IEntityUtils.EQUAL_SYMBLE);
                builder.append(IEntityUtils.MSG_STATE_INVALID);
                builder.append(" or ");
                builder.append(MsgEntity.columnState);
                builder.append(IEntityUtils.EQUAL_SYMBLE);
                builder.append(IEntityUtils.MSG_STATE_LOCAL);
                builder.append(") and ");
                builder.append(MsgEntity.columnIsRead);
                builder.append(" = 0 and ");
                builder.append(MsgEntity.columnFromId);
                builder.append(" != ");
                builder.append(PcUserManager.getInstance().getCurrentUser().userId);
                builder.append(")");
                List<ContentValues> values = data.rawQueryContent(builder.toString());
                long count = 0;
                for (ContentValues value : values) {
                    Object object = value.get("count(*)");
                    if (object!=null){
                        if (object instanceof Integer){
                            count = (int)object;
                        } else if (object instanceof Long){
                            count = (long) object;
                        }
                    }
                }
                emitter.onNext(count);
                emitter.onComplete();
            }
        });
    }

    /**
     * User database shared by all accounts, or null without a database service.
     */
    private IPcDatabase getUserDb(){
        IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
        if (service != null) {
            return  service.getDatabase(YinboConfig.USER_DB_NAME);
        }
        return null;
    }

    /**
     * Per-user data database named from the logged-in user's id. Null when there is no user or
     * service, which makes most callers return quietly.
     */
    private IPcDatabase getDataDb(){
        UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user != null) {
            IDatabaseService service = CommonServiceManager.getService(CommonServiceManager.ServiceType.DATABASE);
            if (service != null) {
                return service.getDatabase(YinboConfig.getDataDbName(user.userId));
            }
        }
        Logger.i(TAG + " getDataDbName return null because user = "
                + user + " ,dbService = " + null);
        return null;
    }

    /**
     * Receives pushed updates. Updates with the next expected seq are handled at once; a gap
     * triggers a pull from the server; older or repeated seqs are ignored.
     */
    @Override
    public void onReceiveUpdate(final PcMsg.Update update) {
        // Null updates and pushes without a logged-in user are dropped before a task is scheduled.
        if (update == null) {
            return;
        }
        final UserEntity user = PcUserManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        IThreadService threadService = CommonServiceManager.getService(CommonServiceManager.ServiceType.THREAD);
        if (threadService == null) {
            return;
        }
        threadService.execute(new PcThreadTask(true, false, null) {
            @Override
            public ThreadResult onExecute() {
                ThreadResult result = super.onExecute();
                // tempSeq 0 means unseeded (after construction, initManager or resetManager), so
                // it starts from the stored user seq.
                if (tempSeq == 0) {
                    tempSeq = user.updateSeq;
                }
                Logger.i(TAG + " onReceiveUpdate update type = " + update.getType() + " update seq = "
                        + update.getSeq() + " user seq = " + user.updateSeq + "     tempSeq = " + tempSeq);
                // Example with tempSeq 40: update 41 is processed and saved as the new seq. Update
                // 45 sets tempSeq to 45 and pulls from the stored seq, which covers 41 to 45.
                // Update 39 or 40 is ignored.
                if (result == null && tempSeq < update.getSeq()) {
                    if (tempSeq + 1 == update.getSeq()) {
                        tempSeq = update.getSeq();
                        processUpdate(update, true);
                        updateUserSeq(user, update.getSeq());
                    } else {
                        //seq不连续，从服务器拉取缺失的更新
                        tempSeq = update.getSeq();
                        fetchUpdateMsgsFromNet(true);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Carries one upload's context: the request builder to fill, the local path, the message, its
     * type, the shared state flag and the object key it waits for.
     */
    private class MyUploadCallback implements UploadCallback {

        PcMsg.SendMsgRequest.Builder builder;
        String localPath;
        MsgEntity entity;
        int msgType;
        AtomicInteger status;
        String expectedKey;

        /**
         * Holds references, not copies, so writes to builder, entity and status are seen by the
         * waiting sendMsg task.
         */
        MyUploadCallback(PcMsg.SendMsgRequest.Builder builder, String local, MsgEntity entity,
                int msgType, AtomicInteger uploadState, String objectKey) {
            this.builder = builder;
            this.localPath = local;
            this.entity = entity;
            this.msgType = msgType;
            this.status = uploadState;
            this.expectedKey = objectKey;
        }

        /**
         * Progress is ignored; only the final success or failure matters to the waiting sender.
         */
        @Override
        public void updateUploadProgress(String onbjectKey, long curSize) {

        }

        /**
         * Ignores events for other object keys. For its own key it stores the public https URL
         * (bucket, endpoint, key) as the message data, builds AudioMsg with duration or ImageMsg
         * around it, and puts the serialized bytes into the request.
         */
        @Override
        public void uploadSuccess(final String objectKey) {
            if (objectKey == null || !objectKey.equals(expectedKey)) {
                return;
            }
            Logger.i(TAG + "  XYZ uploadSuccess type = " + msgType + "  objectKey = " + objectKey);
            ByteString result;
            if (msgType == IEntityUtils.MSG_TYPE_AUDIO) {
                PcMsg.AudioMsg.Builder audioBuilder = PcMsg.AudioMsg.newBuilder();
                entity.data = "https://" + aliyunBucketName + "." + aliyunEndpoint + "/" + objectKey;
                audioBuilder.setMediaId(entity.data);
                audioBuilder.setDuration(entity.duration);
                PcMsg.AudioMsg audioMsg = audioBuilder.build();
                result = transfromToByteString(audioMsg.toByteArray());
            } else {
                PcMsg.ImageMsg.Builder imgBuilder = PcMsg.ImageMsg.newBuilder();
                entity.data = "https://" + aliyunBucketName + "." + aliyunEndpoint + "/" + objectKey;
                imgBuilder.setMediaId(entity.data);
                PcMsg.ImageMsg imageMsg = imgBuilder.build();
                result = transfromToByteString(imageMsg.toByteArray());
            }
            // The data is set before the state changes. Because AtomicInteger.set publishes
            // earlier writes to a thread that reads the new value, the waiting sender sees the
            // filled builder.
            builder.setData(result);
            status.set(UPLOAD_SUCCESS);
            PcOssLoaderManager.getInstance().unregisterUploadCallback(this);
        }

        /**
         * For its own key, fills the request with the local path as media id and sets
         * UPLOAD_FAILED. sendMsg then stores the message as failed and never sends this request.
         */
        @Override
        public void uploadFailed(final String objectKey, int errorIndex, String msg) {
            if (objectKey == null || !objectKey.equals(expectedKey)) {
                return;

            }
            Logger.i(TAG + "  XYZ uploadFailed type = " + msgType + "  objectKey = " + objectKey + "  code = " + errorIndex);
            ByteString result;
            if (msgType == IEntityUtils.MSG_TYPE_AUDIO) {
                PcMsg.AudioMsg.Builder audioBuilder = PcMsg.AudioMsg.newBuilder();
                audioBuilder.setMediaId(localPath);
                audioBuilder.setDuration(entity.duration);
                PcMsg.AudioMsg audioMsg = audioBuilder.build();
                result = transfromToByteString(audioMsg.toByteArray());
            } else {
                PcMsg.ImageMsg.Builder imgBuilder = PcMsg.ImageMsg.newBuilder();
                imgBuilder.setMediaId(localPath);
                PcMsg.ImageMsg imageMsg = imgBuilder.build();
                result = transfromToByteString(imageMsg.toByteArray());
            }
            builder.setData(result);
            status.set(UPLOAD_FAILED);
            PcOssLoaderManager.getInstance().unregisterUploadCallback(this);
        }
    }

    /**
     * Copies the serialized protobuf bytes into a ByteString for the request's data field.
     */
    private ByteString transfromToByteString(byte[] bytes) {
        return ByteString.copyFrom(bytes);
    }
}
