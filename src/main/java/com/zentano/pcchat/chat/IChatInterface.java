package com.zentano.pcchat.chat;

import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pcyinboentity.entity.ChatEntity;

import io.reactivex.Observable;

import java.util.List;

/**
 * 聊天Manager接口层
 */

public interface IChatInterface {

    /************************************************管理器***//*↓*/

    /**
     * 加载配置
     *
     * @param host tcp 域名
     * @param port tcp 端口
     */
    void initTcp(String host, int port);

    /**
     * Counterpart of initTcp.
     */
    void quitTcp();

    /**
     * 初始化 ChatManager
     *
     * @param bucket      OSS bucket 名
     * @param endpoint    OSS endpoint
     * @param localCreate 会话是否在本地创建
     * @param callBack    回调
     */
    void initManager(String bucket, String endpoint, boolean localCreate, OnOperationCallback callBack);

    /**
     * Counterpart of initManager.
     */
    void resetManager();

    /**
     * The result is delivered through callBack, not a return value.
     */
    void leaveChat(OnOperationCallback callBack);

    /************************************************管理器***//*↑*/


    /**
     * 获取对话列表
     *
     * @param isFirst  是否是第一次拉取
     * @param isTop    是否置顶
     * @param callBack 回调
     */
    void getChatList(boolean isFirst, boolean isTop, OnOperationCallback callBack);

    /**
     * Results for userList arrive through onlineBack.
     */
    void checkOnlineState(List<Long> userList, OnOperationCallback onlineBack);

    /**
     * 发送P2P 文本消息
     *
     * @param fromUserId 消息发送者
     * @param toUserId   消息接收者
     * @param localId    消息本地id
     * @param text       消息文本内容
     * @param callBack   回调
     */
    void sendP2PMsg(long fromUserId, long toUserId, int userType, String text, long localId, String platform, long msgId, OnOperationCallback callBack);

    /**
     * 获取消息列表
     *
     * @param chat        聊天对象
     * @param isFirstPage 是否是第一页
     * @param isRefresh   是否是刷新
     * @param callBack    回调
     */
    void getMsgList(ChatEntity chat, boolean isFirstPage, boolean isRefresh, OnOperationCallback callBack);

    /**
     * 批量获取对话
     *
     * @param timestamp uv信息
     * @param callBack  回调
     */
    void getChatById(long timestamp, boolean isFirstPage, OnOperationCallback callBack);

    /**
     * 设置消息已经读取
     *
     * @param chatId   聊天id
     * @param msgId    消息id
     * @param callBack 回调
     */
    void setMsgReaded(long chatId, long msgId, OnOperationCallback callBack);

    /**
     * 设置消息已经播放
     *
     * @param chatId   聊天id
     * @param msgId    消息id
     * @param callBack 回调
     */
    void setMsgPlayed(long chatId, long msgId, OnOperationCallback callBack);

    /**
     * 获取 Uv增量 更新数据
     */
    void updateSeq(long seq);

    /**
     * 根据用户获取聊天框
     *
     * @param userId
     * @param callBack
     */
    void getChatByUser(long userId, OnOperationCallback callBack);

    /**
     * 创建聊天框
     *
     * @param fromUserId
     * @param chatType
     * @param callBack
     */
    void createChat(long fromUserId, int chatType, OnOperationCallback callBack);

    /**
     * 阻塞用户
     *
     * @param userId
     * @param callBack
     */
    void blockUser(long userId, OnOperationCallback callBack);

    /**
     * Reverses blockUser for the same userId.
     */
    void unBlockUser(long userId, OnOperationCallback callBack);

    /**
     * The blocked users are delivered through callBack, since the method returns nothing.
     */
    void getBlockUsers(OnOperationCallback callBack);

    void getGreetings(OnOperationCallback callBack);

    /**
     * Unlike the other methods, this exposes the count as an Observable instead of a one-shot
     * callback, so a caller subscribes rather than passing a callback.
     */
    Observable<Long> getUnreadMsgCount();
}
