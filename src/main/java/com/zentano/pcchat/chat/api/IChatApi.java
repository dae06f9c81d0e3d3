/*
 * Declares one method per server operation, each taking a generated protocol request and returning
 * the matching response object directly, grouped into login, chat, message and block calls.
 * ChatApiImpl implements every method by forwarding to one shared HTTPS helper, so a new operation
 * needs both a declaration here and a forwarding method there.
 */
package com.zentano.pcchat.chat.api;

import com.zentano.pcproto.PcBlock;
import com.zentano.pcproto.PcChat;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;

/**
 * PcChat相关api接口抽象
 */

public interface IChatApi {

    // login
    PcLogin.GetTokenResponse getToken(PcLogin.GetTokenRequest request);

    //PcChat
    PcChat.CreateChatResponse createChat(PcChat.CreateChatRequest request);

    PcChat.CreateGroupChatResponse createGroupChat(PcChat.CreateGroupChatRequest request);

    PcChat.GetChatsResponse getChats(PcChat.GetChatsRequest request);

    PcChat.GetNewChatsResponse getNewChats(PcChat.GetNewChatsRequest request);

    PcChat.JoinChatResponse joinChat(PcChat.JoinChatRequest request);

    PcChat.GetChatMembersResponse getChatMembers(PcChat.GetChatMembersRequest request);

    PcChat.DeleteChatMemberResponse deleteChatMember(PcChat.DeleteChatMemberRequest request);

    PcChat.LeaveChatResponse leaveChat(PcChat.LeaveChatRequest request);

    PcChat.SetChatInviteResponse setChatInvite(PcChat.SetChatInviteRequest request);

    PcChat.GetChatInviteUrlResponse getChatInviteUrl(PcChat.GetChatInviteUrlRequest request);

    PcChat.DeleteChatResponse deleteChat(PcChat.DeleteChatRequest request);

    PcChat.GetCreateChatLimitResponse getCreateChatLimit(PcChat.GetCreateChatLimitRequest request);

    PcChat.GetGreetingsResponse getGreetings(PcChat.GetGreetingsRequest request);

    PcChat.GetChatsByIDsResponse getChatsByIds(PcChat.GetChatsByIDsRequest request);

    //Msg
    PcMsg.SendMsgResponse sendMsg(PcMsg.SendMsgRequest request);

    /**
     * The response is the return value rather than a callback, so the call finishes only once a
     * response object is available.
     */
    PcMsg.GetUpdatesResponse getUpdates(PcMsg.GetUpdatesRequest request);

    PcMsg.GetHistoryMsgsResponse getHistoryMsgs(PcMsg.GetHistoryMsgsRequest request);

    PcMsg.GetSyncStateResponse getSyncState(PcMsg.GetSyncStateRequest request);

    PcMsg.UpdateSeqResponse updateSeq(PcMsg.UpdateSeqRequest request);

    //Block
    PcBlock.BlockUserResponse blockUser(PcBlock.BlockUserRequest request);

    /**
     * Method and request names differ in casing (unBlockUser versus UnblockUserRequest);
     * implementations must keep both exactly as declared.
     */
    PcBlock.UnblockUserResponse unBlockUser(PcBlock.UnblockUserRequest request);

    PcBlock.GetBlockedUsersResponse getBlockedUsers(PcBlock.GetBlockedUsersRequest request);
}
