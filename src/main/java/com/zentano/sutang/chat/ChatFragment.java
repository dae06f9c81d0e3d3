/*
 * Shows the list of chat sessions, each paired with the user on the other end, and keeps that list
 * current. A first page comes from ChatPresenter.getChats, and its callbacks fetch the matching
 * users through PcUserManager. Chats with no returned user are pruned, and the chat and user lists
 * go to ChatAdapter together. Later changes arrive as PcNotification events and presenter
 * callbacks; new chats and moved chats are queued on MyHandler with a delay and applied when the
 * message runs. mUserIdArray collects the shown user ids for the online-state query, which runs
 * when the fragment becomes visible and is throttled by a marker message.
 */
package com.zentano.sutang.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentano.pccommon.notify.PcNotification;
import com.zentano.pccommon.notify.PcNotificationManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pccommon.utils.NotificationsUtils;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcuikit.fragment.BasePresenterFragment;
import com.zentano.pcuikit.util.MainThreadRunner;
import com.zentano.pcuikit.util.StatusBarUtils;
import com.zentano.pcuikit.util.ToastUtils;
import com.zentano.pcuikit.widget.CustomClickListener;
import com.zentano.pcuser.PcUserManager;
import com.zentano.pcyinboentity.entity.ChatEntity;
import com.zentano.pcyinboentity.entity.MsgEntity;
import com.zentano.pcyinboentity.entity.UserEntity;
import com.zentano.pcyinboentity.util.IEntityUtils;
import com.zentano.sutang.R;
import com.zentano.sutang.msgdetail.MsgDetailActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own MVP view (createView returns this), the adapter's callback and load-more
 * source, and a notification listener.
 */
public class ChatFragment extends BasePresenterFragment<ChatPresenter, ChatContract.IView> implements
    PcNotification.PcNotificationListener,
    ChatAdapter.IChatCallback, ChatAdapter.ILoadMore, ChatContract.IView {
    private final static String TAG = ChatFragment.class.getSimpleName();
    /**
     * Request code for MsgDetailActivity; onActivityResult reacts only to this code.
     */
    private final static int REQUEST_UPDATE_USER = 11;
    /**
     * What-codes for MyHandler; handleMessage has a case for the first three, and MSG_ANTI_SHAKE
     * only acts as a marker while it waits in the queue.
     */
    private final static int MSG_NEW_CHAT = 10023;
    private final static int MSG_UPDATE_CHAT = 10024;
    private final static int MSG_UPDATE_ONLINE_STATE = 10025;
    private final static int MSG_ANTI_SHAKE = 10026;
    /**
     * Delay in milliseconds before a queued new chat or chat update is applied.
     */
    private final static int SEND_MSG_INTERVAL = 1000;
    /**
     * Milliseconds after an online-state query during which further visibility changes do not
     * query again.
     */
    private final static int ANTI_SHAKE_INTERVAL = 10000;

    private ViewGroup vHeadLayout;
    private SwipeRefreshLayout vSwipeRefreshLayout;
    private RecyclerView vRecycler;
    private TextView vLoading;
    private View vNotifyTip;

    private Handler mHandler;

    private ChatAdapter mChatAdapter;

    /**
     * Set once the user closes the standalone tip; it is never reset, so updateNotificationTip
     * keeps that tip hidden for the life of this instance.
     */
    private boolean forceCloseTip = false;

    private boolean mInflated = false;

    /**
     * 记录当前界面显示的所有用户ID
     */
    private List<Long> mUserIdArray = new ArrayList<>();

    @Override
    protected ChatPresenter initPresenter() {
        return new ChatPresenter();
    }

    @Override
    protected void initContentView(View root) {
        super.initContentView(root);

        vHeadLayout = root.findViewById(R.id.vHeadLayout);
        vSwipeRefreshLayout = root.findViewById(R.id.vSwipeRefreshLayout);
        vRecycler = root.findViewById(R.id.vRecycler);
        // Vertical list, not reversed, so index 0 is at the top.
        vRecycler.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        vLoading = root.findViewById(R.id.vLoading);
        vNotifyTip = root.findViewById(R.id.vNotifyTip);
        // The header's top margin is set to the status bar height so its content starts below the
        // status bar.
        ViewGroup.MarginLayoutParams lpHead = (ViewGroup.MarginLayoutParams) vHeadLayout.getLayoutParams();
        lpHead.topMargin = StatusBarUtils.getStatusBarHeight(mActivity);
    }

    @Override
    protected void initData() {
        super.initData();

        // MyHandler holds the fragment weakly, so delayed messages still queued do not keep the
        // fragment reachable.
        mHandler = new MyHandler(this);

        // The adapter starts with no data; firstLoadChatsSuccess fills it through setChatList.
        mChatAdapter = new ChatAdapter(mActivity, null, null);
        mChatAdapter.setCallback(this);
        vRecycler.setAdapter(mChatAdapter);
    }

    @Override
    protected void initViewListener(View root) {
        super.initViewListener(root);

        // Pull-to-refresh reloads the first page from scratch.
        vSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        vNotifyTip.findViewById(R.id.vImage).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closing the tip is remembered in forceCloseTip so that a later
                // updateNotificationTip does not show it again.
                forceCloseTip = true;
                vNotifyTip.setVisibility(View.GONE);
            }
        });
        vNotifyTip.findViewById(R.id.vText).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (null != mActivity) {
                    NotificationsUtils.toNotificationSetting(mActivity);
                }
            }
        });

        // Registered here and unregistered in onDestroy; until then every PcNotification reaches
        // onNotification.
        registerListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tip and the shown users' details are refreshed on every resume, for example after
        // returning from settings or a detail page.
        updateNotificationTip();
        updateUsersInfo();
    }

    private void updateNotificationTip() {
        boolean showTip = NotificationsUtils.showNotificationTip(mActivity);
        // The standalone tip view is used only while the list is hidden; when the list is visible
        // the adapter gets the flag and shows the tip itself.
        if (vRecycler.getVisibility() != View.VISIBLE) {//网络异常或者空列表才显示
            if (!forceCloseTip && showTip) {
                vNotifyTip.setVisibility(View.VISIBLE);
            } else {
                vNotifyTip.setVisibility(View.GONE);
            }
        } else {
            if (mChatAdapter != null) {
                mChatAdapter.setShowNotificationTip(showTip);
            }
        }
    }

    /**
     * 更新当前显示用户的信息
     */
    private void updateUsersInfo() {
        // No request is made while the adapter is empty or the presenter is not ready.
        if (null == mChatAdapter || mChatAdapter.getItemCount() <= 0 || null == presenter) {
            return;
        }

        List<Long> userIdList = new ArrayList<>();
        // Collects the id of every user the adapter holds.
        for (UserEntity userEntity : mChatAdapter.getUserList()) {
            userIdList.add(userEntity.userId);
        }
        presenter.getUsersByIds(userIdList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering and clearing every pending message keep queued delayed work from touching
        // this fragment after it is destroyed.
        registerListener(false);

        mHandler.removeCallbacksAndMessages(null);
    }

    private void registerListener(boolean on) {
        if (on) {
            PcNotificationManager.getInstance().registerListener(this);
        } else {
            PcNotificationManager.getInstance().unRegisterListener(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void loadData() {
        refreshData();
    }

    /**
     * A null start chat and a true third argument ask for the first page; loadMore passes the last
     * chat and false for later pages.
     */
    public void refreshData() {
        if (null == presenter) {
            return;
        }
        presenter.getChats(null, true, true);
    }

    @Override
    public void firstLoadChatsSuccess(@NonNull final List<ChatEntity> chatList) {
        Logger.i(TAG + "::firstLoadChatsSuccess chatList.size = " + chatList.size());
        vSwipeRefreshLayout.setRefreshing(false);

        // The id list is rebuilt below from this page only.
        mUserIdArray.clear();//清空用户

        removeExceptionView();
        vLoading.setVisibility(View.GONE);
        vRecycler.setVisibility(View.VISIBLE);

        //查询对应的用户信息
        final List<Long> userIdList = new ArrayList<>();
        // Null chats are skipped, so userIdList keeps the order of the non-null chats.
        for (int i = 0; i < chatList.size(); i++) {
            ChatEntity chatEntity = chatList.get(i);
            if (null != chatEntity) {
                mUserIdArray.add(chatEntity.toId);

                userIdList.add(chatEntity.toId);
            }
        }

        PcUserManager.getInstance().getUsers(userIdList, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String message) {
                // Only a nonzero code is handled: -1 shows the no-network view with a reload
                // button and hides the list, and any other nonzero code is shown as an empty list.
                if (code != 0) {
                    switch (code) {
                        case -1:
                            //网络异常
                            showExceptionView(R.layout.no_network_tips);
                            exceptionView.findViewById(R.id.vReload).setOnClickListener(new CustomClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    refreshData();
                                }
                            });

                            vRecycler.setVisibility(View.GONE);
                            break;
                        default:
                            //查询用户出错，按照空处理
                            firstLoadChatsEmpty();
                            break;
                    }
                }
            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {
                // The result is used only if it has a "list" entry; a null list leaves the view as
                // it is.
                if (data.containsKey("list")) {
                    final List<UserEntity> userList = (List<UserEntity>) data.get("list");
                    if (null == userList) {
                        return;
                    }

                    Logger.i(TAG + "::userList.size = " + userList.size() + " chatList.size = " + chatList.size());
                    // checkData prunes chatList in place, so the adapter never receives a chat
                    // whose user was not returned.
                    checkData(userList, chatList);

                    removeExceptionView();
                    vNotifyTip.setVisibility(View.GONE);
                    vRecycler.setVisibility(View.VISIBLE);
                    // The adapter gets both lists; updateChat later relies on them having equal
                    // size and matching indexes.
                    mChatAdapter.setChatList(chatList, userList, ChatFragment.this);
                }
            }
        });

    }

    /**
     * 检查聊天的用户合法性，移除找不到对应用户的聊天
     *
     * @param userList 查询出的用户列表
     * @param chatList 聊天的列表
     */
    private synchronized void checkData(@NonNull List<UserEntity> userList, @NonNull List<ChatEntity> chatList) {
        // When the counts match, nothing is scanned or removed; only a count mismatch leads to the
        // per-chat search.
        if (userList.size() == chatList.size()) {
            return;
        }
        List<ChatEntity> needRemoveList = new ArrayList<>();
        // Example: chats with toId 5, 7 and 9 and users 5 and 9: the chat to 7 has no match and is
        // removed. Null chats are skipped and stay in the list.
        for (ChatEntity chatEntity : chatList) {
            if (null == chatEntity) {
                continue;
            }

            boolean canUse = false;
            for (UserEntity userEntity : userList) {
                if (null == userEntity) {
                    continue;
                }
                if (userEntity.userId == chatEntity.toId) {
                    canUse = true;
                    break;
                }
            }

            if (!canUse) {
                Logger.i(TAG + " chat user is remove, userId = " + chatEntity.toId + "   chatId = " + chatEntity.chatId);
                needRemoveList.add(chatEntity);
            }
        }
        // Removal edits the caller's list, which firstLoadChatsSuccess then hands to the adapter.
        chatList.removeAll(needRemoveList);
    }

    @Override
    public void firstLoadChatsEmpty() {
        Logger.i(TAG + "::firstLoadChatsEmpty");

        vSwipeRefreshLayout.setRefreshing(false);

        // Also reached when the user query fails, so the id list is emptied in that case too.
        mUserIdArray.clear();//清空用户

        vLoading.setVisibility(View.GONE);
        vRecycler.setVisibility(View.GONE);
        // The cast needs the root of empty_tips to be a TextView.
        showExceptionView(R.layout.empty_tips);
        ((TextView) exceptionView).setText("会话为空");//TODO:中、英文

        // The list is hidden now, so the standalone tip may be shown.
        updateNotificationTip();
    }

    @Override
    public void firstLoadChatsError(int errorCode) {
        Logger.i(TAG + "::firstLoadChatsError code = " + errorCode);
        vSwipeRefreshLayout.setRefreshing(false);
        // A toast is shown only for code -2 while ApiUtil reports a network error; the views stay
        // as they were.
        if (errorCode == -2 && ApiUtil.isNetworkError()) {
            ToastUtils.toastNormal(R.string.net_work_bad_error);
        }
    }

    @Override
    public void loadChatsMoreSuccess(final List<ChatEntity> chatEntities) {
        // An empty or null page ends loading more with nothing added.
        if (null == chatEntities || chatEntities.size() == 0) {
            Logger.i(TAG + " loadChatsMoreSuccess return because " + chatEntities);
            return;
        }
        Logger.i(TAG + "::chatEntities.size = " + chatEntities.size());

        final List<Long> userIdList = new ArrayList<>();
        for (ChatEntity chatEntity : chatEntities) {
            userIdList.add(chatEntity.toId);
        }


        PcUserManager.getInstance().getUsers(userIdList, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String message) {

            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {
                // If the result has no "list" entry, userList stays empty and the chats are added
                // without pruning.
                List<UserEntity> userList = new ArrayList<>();
                if (data.containsKey("list")) {
                    userList = (List<UserEntity>) data.get("list");
                    if (null == userList) {
                        return;
                    }
                    Logger.i(TAG + "::userList.size = " + userList.size());
                    checkData(userList, chatEntities);
                }

                // The ids appended are all the requested ids, taken before pruning.
                mUserIdArray.addAll(userIdList);
                mChatAdapter.addChatList(chatEntities, userList, ChatFragment.this);
            }
        });
    }

    @Override
    public void loadChatsMoreFailed(int errorCode) {
        Logger.i(TAG + "::loadChatsMoreFailed code = " + errorCode);
    }

    @Override
    public void getChatSuccess(ChatEntity chatEntity, boolean fromLoop) {
        Logger.i(TAG + "::getChatSuccess chatId = " + chatEntity.chatId + " newChat = " + fromLoop);
        // Only chats flagged fromLoop are queued; handleNewChat adds them after SEND_MSG_INTERVAL.
        if (fromLoop) {
            Message message = new Message();
            message.what = MSG_NEW_CHAT;
            message.obj = chatEntity;
            mHandler.sendMessageDelayed(message, SEND_MSG_INTERVAL);//多个消息间延时
        }
    }

    @Override
    public void getChatFailed(int errorCode, boolean fromLoop) {
        Logger.i(TAG + "::getChatFailed code = " + errorCode);
    }

    @Override
    public void getUsersOnLineStateSuccess(final Map<Long, PcOnline.OnlineState> data) {
        if (null == data) {
            return;
        }
        // The user list is read and rows are notified on the main thread, since the adapter drives
        // views.
        MainThreadRunner.run(new Runnable() {
            @Override
            public void run() {
                final List<UserEntity> userList = mChatAdapter.getUserList();
                for (Map.Entry<Long, PcOnline.OnlineState> entry : data.entrySet()) {
                    for (int i = 0; i < userList.size(); i++) {
                        UserEntity userEntity = userList.get(i);
                        // The boxed key is unboxed for the comparison. Only the first matching
                        // user is updated; its adapter position is the list index plus
                        // getHeaderOffset(), e.g. index 2 with offset 1 notifies position 3, and
                        // the "onlineState" payload lets the row rebind only that part.
                        if (userEntity.userId == entry.getKey()) {//更新用户状态
                            userEntity.online = entry.getValue().getOnline();
                            userEntity.busy = entry.getValue().getBusyState() == IEntityUtils.USER_STATE_BUSY;
                            mChatAdapter.notifyItemChanged(i + mChatAdapter.getHeaderOffset(), "onlineState");
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void getUsersOnLineStateFailed(int errorCode) {
        Logger.i(TAG + "::getUsersOnLineStateFailed code = " + errorCode);
    }

    @Override
    public void updateUsers(List<UserEntity> userList) {
        Logger.i(TAG + "::updateUsers");
        // An empty input or an empty adapter makes no change.
        if (null == userList || userList.size() <= 0 || null == mChatAdapter || mChatAdapter.getItemCount() <= 0) {
            return;
        }
        List<UserEntity> myUserList = mChatAdapter.getUserList();
        for (UserEntity userEntity : userList) {
            for (int i = 0; i < myUserList.size(); i++) {
                UserEntity myUser = myUserList.get(i);
                if (userEntity.userId == myUser.userId) {
                    myUser.online = userEntity.online;
                    myUser.busy = userEntity.busy;
                    // Setting i to the last index ends the inner loop after the first match,
                    // because the i++ then fails the test.
                    i = myUserList.size() - 1;
                }
            }
        }
        // Every row, headers included, is rebound with the "onlineState" payload in one call.
        mChatAdapter.notifyItemRangeChanged(0, mChatAdapter.getItemCount(), "onlineState");
    }

    @Override
    public void getUsersFailed(int errorCode) {
        Logger.i(TAG + "::getUsersFailed code = " + errorCode);
    }

    @Override
    public void onNotification(PcNotification notification) {
        Logger.i(TAG + "::notification type = " + notification.type + " data = " + notification.data);
        switch (notification.type) {
            case newMsg:
                if (null == mChatAdapter) {
                    return;
                }
                List<ChatEntity> chatList = mChatAdapter.getChatList();
                // With no chats shown yet, a message is handled by reloading the first page rather
                // than merging into the list.
                if (chatList == null || chatList.size() <= 0) {
                    if (null != presenter) {
                        presenter.getChats(null, true, true);
                    }
                    return;
                }
                List<MsgEntity> msgList = (List<MsgEntity>) notification.data;
                // Only a batch of exactly one message is handled; null or larger batches are
                // dropped.
                if (null == msgList || msgList.size() != 1) {
                    return;
                }
                MsgEntity msgEntity = msgList.get(0);

                //查看是否有对应的session
                long chatId = msgEntity.chatId;
                boolean haveIt = false;
                for (ChatEntity chatEntity : chatList) {
                    if (null == chatEntity) {
                        continue;
                    }
                    if (chatEntity.chatId == chatId) {
                        haveIt = true;
                        break;
                    }
                }
                // A known chat is moved to the top after SEND_MSG_INTERVAL; an unknown chat is
                // fetched by id from the presenter.
                if (haveIt) {
                    Message message = new Message();
                    message.what = MSG_UPDATE_CHAT;
                    message.obj = msgEntity;
                    mHandler.sendMessageDelayed(message, SEND_MSG_INTERVAL);//发消息延迟
                } else {
                    //没有找到对应的chat列表，更新数据
                    if (null != presenter) {
                        presenter.getNewChatById(msgEntity.chatId, null);
                    }
                }
                break;
            case chatInited:
                if (null == presenter) {
                    return;
                }
                // Session setup finishing reloads the first page.
                presenter.getChats(null, true, true);
                break;
            case updateTabState:
                if (null != notification.data) {
                    // The data is a boxed user id, unboxed here for notifyChatChange.
                    long uId = (long) notification.data;
                    if (null != mChatAdapter) {
                        mChatAdapter.notifyChatChange(uId);
                    }
                }
                break;
            case newChat:
                if (notification.data instanceof ChatEntity) {
                    ChatEntity chatEntity = (ChatEntity) notification.data;
                    // contains relies on ChatEntity.equals. The user comes only from
                    // getUserById(id, false); if it is null the chat is logged and not added. This
                    // path does not add to mUserIdArray.
                    if (!mChatAdapter.getChatList().contains(chatEntity)) {//检查有没有，避免重复添加
                        UserEntity userEntity = PcUserManager.getInstance().getUserById(chatEntity.toId, false);
                        if (null != userEntity) {
                            mChatAdapter.addChat(chatEntity, userEntity);
                        } else {
                            Logger.w(TAG + "::newChat's user(userId = " + chatEntity.toId + ") is null,please check!");
                        }
                    } else {
                        Logger.w(TAG + "::newChat chatId = " + chatEntity.chatId + " has,no need to add.");
                    }
                }
                break;
        }
    }

    @Override
    public void loadMore() {
        if (null == presenter || null == mChatAdapter || mChatAdapter.getChatList() == null || mChatAdapter.getChatList().size() == 0) {
            Logger.i(TAG + " loadMore return because presenter = " + presenter + "  adapter = " + mChatAdapter);
            return;
        }
        List<ChatEntity> chatList = mChatAdapter.getChatList();
        Logger.i(TAG + "::loadMore chatList.size = " + chatList.size());
        // The last loaded chat is the anchor of the next page, and false marks a page after the
        // first.
        presenter.getChats(chatList.get(chatList.size() - 1), true, false);
    }

    /**
     * 跳转到消息的详情页
     *
     * @param chatEntity 会话
     * @param userEntity 用户信息
     */
    @Override
    public void openMsgDetail(@NonNull ChatEntity chatEntity, UserEntity userEntity) {
        if (null != mActivity) {
            // The id is kept because onActivityResult receives no user; it is used there to look
            // the user up again.
            clickUserId = userEntity.userId;
            startActivityForResult(MsgDetailActivity.newIntent(mActivity, userEntity, chatEntity), REQUEST_UPDATE_USER);
        }
    }

    /**
     * Id of the user whose detail page was opened last; 0 until one is opened.
     */
    private long clickUserId = 0;

    private void handleNewChat(Message message) {
        // Runs from MyHandler after the SEND_MSG_INTERVAL delay; any other payload type is
        // ignored.
        if (!(message.obj instanceof ChatEntity)) {
            return;
        }

        final ChatEntity chatEntity = (ChatEntity) message.obj;
        // The user is fetched asynchronously, and only the first entry of a non-empty "list" is
        // used; an empty result drops the chat.
        PcUserManager.getInstance().getUserById(chatEntity.toId, false, new OnOperationCallback() {
            @Override
            public void beforeOperation() {

            }

            @Override
            public void onOperationFinish(int code, String message) {

            }

            @Override
            public void onSuccessResult(Map<String, Object> data) {
                final List<UserEntity> userList = (List<UserEntity>) data.get("list");
                if (null == userList || userList.size() < 1) {
                    return;
                }

                // A chat is about to be shown, so the empty or error view goes away.
                removeExceptionView();

                UserEntity userEntity = userList.get(0);
                mUserIdArray.add(userEntity.userId);//有新的就添加

                mChatAdapter.addChat(chatEntity, userEntity);
            }
        });

    }

    /**
     * 接受到新消息，更新item
     *
     * @param message 消息
     */
    private void updateChat(Message message) {
        if (!(message.obj instanceof MsgEntity)) {
            return;
        }
        if (null == mChatAdapter) {
            return;
        }

        List<ChatEntity> chatEntityList = mChatAdapter.getChatList();
        List<UserEntity> userList = mChatAdapter.getUserList();
        // The user at a chat's index is moved with it, so both lists must be non-empty and the
        // same size.
        if (null == chatEntityList || chatEntityList.size() <= 0
                || null == userList || userList.size() <= 0 || chatEntityList.size() != userList.size()) {
            return;
        }

        MsgEntity msgEntity = (MsgEntity) message.obj;
        long chatId = msgEntity.chatId;
        int chatIndex = -1, userIndex = -1;
        // Example: the chat at index 3 moves to index 0 and the chats at 0 to 2 shift down one;
        // its user moves the same way, and notifyItemRangeChanged(0, 3 + 1 + offset) rebinds every
        // row up to the chat's old position.
        for (int i = 0; i < chatEntityList.size(); i++) {
            ChatEntity chatEntity = chatEntityList.get(i);
            if (chatEntity.chatId != chatId) {
                continue;
            }
            chatIndex = i;
            // chatIndex is an int, so remove takes the index overload, not the object overload.
            chatEntityList.remove(chatIndex);
            chatEntityList.add(0, chatEntity);

            userIndex = i;
            UserEntity userEntity = userList.get(userIndex);
            userList.remove(userIndex);
            userList.add(0, userEntity);
            mChatAdapter.notifyItemRangeChanged(0, chatIndex + 1 + mChatAdapter.getHeaderOffset());
            break;
        }
    }

    private void updateOnlineState(Message message) {
        // Nothing is queried while no users are recorded.
        if (null == mUserIdArray || mUserIdArray.size() <= 0) {
            return;
        }
        presenter.getUserOnLineState(mUserIdArray);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the detail page refreshes that user's row, using the user read
        // again by clickUserId.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_UPDATE_USER) {
            //刷新显示
            UserEntity userEntity = PcUserManager.getInstance().getUserById(clickUserId, false);
            if (null != mChatAdapter) {
                mChatAdapter.notifyUserChange(userEntity);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before initData has run there are no views and no handler yet; onResume then updates
        // the tip.
        if (isVisibleToUser && null != mHandler) {
            updateNotificationTip();

            // While the MSG_ANTI_SHAKE marker is still queued, visibility does not query again.
            // Example: visible at 0 s queries; visible again at 4 s is skipped; visible at 11 s
            // queries, because the 10 s marker has run.
            if (!mHandler.hasMessages(MSG_ANTI_SHAKE)) {
                mHandler.sendEmptyMessage(MSG_UPDATE_ONLINE_STATE);
                mHandler.sendEmptyMessageDelayed(MSG_ANTI_SHAKE, ANTI_SHAKE_INTERVAL);
            }
        }
    }

    /**
     * Static so it holds no implicit reference to the fragment; the weak reference is its only
     * link.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ChatFragment> weakReference;

        private MyHandler(ChatFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // The fragment may already be collected; each case then does nothing.
            ChatFragment chatFragment = weakReference.get();
            switch (message.what) {
                case MSG_NEW_CHAT:
                    if (null != chatFragment) {
                        chatFragment.handleNewChat(message);
                    }
                    break;
                case MSG_UPDATE_CHAT:
                    if (null != chatFragment) {
                        chatFragment.updateChat(message);
                    }
                    break;
                case MSG_UPDATE_ONLINE_STATE:
                    if (null != chatFragment) {
                        chatFragment.updateOnlineState(message);
                    }
                    break;
            }
        }
    }

    @Override
    protected ChatContract.IView createView() {
        return this;
    }
}
