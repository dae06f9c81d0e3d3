/*
 * Implements IChatApi by passing every protocol request to ApiUtil.requestHttps, together with the
 * response class paired with that call, and returning whatever the helper returns. No method
 * validates input, catches failures or keeps state, so the class has no fields and one instance
 * can serve any caller. Transport, encoding and error behaviour all sit in the shared helper, so
 * changing them means changing ApiUtil, not this class.
 */
package com.zentano.pcchat.chat.api;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcBlock;
import com.zentano.pcproto.PcChat;
import com.zentano.pcproto.PcLogin;
import com.zentano.pcproto.PcMsg;

/**
 * PcChat相关api实现
 */

public class ChatApiImpl implements IChatApi {
    /**
     * The class argument must be the response type paired with this request; passing any other
     * type would make the helper's result disagree with the declared return type.
     */
    @Override
    public PcChat.CreateChatResponse createChat(PcChat.CreateChatRequest request) {
        return ApiUtil.requestHttps(request, PcChat.CreateChatResponse.class);
    }

    /**
     * Group creation has its own request and response pair rather than a flag on createChat.
     */
    @Override
    public PcChat.CreateGroupChatResponse createGroupChat(PcChat.CreateGroupChatRequest request) {
        return ApiUtil.requestHttps(request, PcChat.CreateGroupChatResponse.class);
    }

    @Override
    public PcChat.GetChatsResponse getChats(PcChat.GetChatsRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetChatsResponse.class);
    }

    /**
     * Uses a request type separate from getChats, with its own response class, though both go
     * through the same helper.
     */
    @Override
    public PcChat.GetNewChatsResponse getNewChats(PcChat.GetNewChatsRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetNewChatsResponse.class);
    }

    @Override
    public PcChat.JoinChatResponse joinChat(PcChat.JoinChatRequest request) {
        return ApiUtil.requestHttps(request, PcChat.JoinChatResponse.class);
    }

    @Override
    public PcChat.GetChatMembersResponse getChatMembers(PcChat.GetChatMembersRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetChatMembersResponse.class);
    }

    @Override
    public PcChat.DeleteChatMemberResponse deleteChatMember(PcChat.DeleteChatMemberRequest request) {
        return ApiUtil.requestHttps(request, PcChat.DeleteChatMemberResponse.class);
    }

    @Override
    public PcChat.LeaveChatResponse leaveChat(PcChat.LeaveChatRequest request) {
        return ApiUtil.requestHttps(request, PcChat.LeaveChatResponse.class);
    }

    @Override
    public PcChat.SetChatInviteResponse setChatInvite(PcChat.SetChatInviteRequest request) {
        return ApiUtil.requestHttps(request, PcChat.SetChatInviteResponse.class);
    }

    @Override
    public PcChat.GetChatInviteUrlResponse getChatInviteUrl(PcChat.GetChatInviteUrlRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetChatInviteUrlResponse.class);
    }

    @Override
    public PcChat.DeleteChatResponse deleteChat(PcChat.DeleteChatRequest request) {
        return ApiUtil.requestHttps(request, PcChat.DeleteChatResponse.class);
    }

    @Override
    public PcChat.GetCreateChatLimitResponse getCreateChatLimit(PcChat.GetCreateChatLimitRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetCreateChatLimitResponse.class);
    }

    @Override
    public PcChat.GetGreetingsResponse getGreetings(PcChat.GetGreetingsRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetGreetingsResponse.class);
    }

    /**
     * Batch lookup by ids; the ids travel inside the request, and this method adds nothing beyond
     * the forward.
     */
    @Override
    public PcChat.GetChatsByIDsResponse getChatsByIds(PcChat.GetChatsByIDsRequest request) {
        return ApiUtil.requestHttps(request, PcChat.GetChatsByIDsResponse.class);
    }

    /**
     * Message calls use the PcMsg protocol types but share the chat calls' helper, so they also
     * share its transport and error handling.
     */
    @Override
    public PcMsg.SendMsgResponse sendMsg(PcMsg.SendMsgRequest request) {
        return ApiUtil.requestHttps(request, PcMsg.SendMsgResponse.class);
    }

    @Override
    public PcMsg.GetUpdatesResponse getUpdates(PcMsg.GetUpdatesRequest request) {
        return ApiUtil.requestHttps(request, PcMsg.GetUpdatesResponse.class);
    }

    @Override
    public PcMsg.GetHistoryMsgsResponse getHistoryMsgs(PcMsg.GetHistoryMsgsRequest request) {
        return ApiUtil.requestHttps(request, PcMsg.GetHistoryMsgsResponse.class);
    }

    @Override
    public PcMsg.GetSyncStateResponse getSyncState(PcMsg.GetSyncStateRequest request) {
        return ApiUtil.requestHttps(request, PcMsg.GetSyncStateResponse.class);
    }

    /**
     * Sequence updates follow the same pattern: the response class mirrors the request name, as it
     * does for every method here.
     */
    @Override
    public PcMsg.UpdateSeqResponse updateSeq(PcMsg.UpdateSeqRequest request) {
        return ApiUtil.requestHttps(request, PcMsg.UpdateSeqResponse.class);
    }

    /**
     * Block calls use the PcBlock types; the unblock request type is spelled UnblockUserRequest
     * while the method is unBlockUser.
     */
    @Override
    public PcBlock.BlockUserResponse blockUser(PcBlock.BlockUserRequest request) {
        return ApiUtil.requestHttps(request, PcBlock.BlockUserResponse.class);
    }

    @Override
    public PcBlock.UnblockUserResponse unBlockUser(PcBlock.UnblockUserRequest request) {
        return ApiUtil.requestHttps(request, PcBlock.UnblockUserResponse.class);
    }

    @Override
    public PcBlock.GetBlockedUsersResponse getBlockedUsers(PcBlock.GetBlockedUsersRequest request) {
        return ApiUtil.requestHttps(request, PcBlock.GetBlockedUsersResponse.class);
    }

    /**
     * Token fetch is declared first in IChatApi but implemented last here; member order has no
     * effect on dispatch.
     */
    @Override
    public PcLogin.GetTokenResponse getToken(PcLogin.GetTokenRequest request) {
        return ApiUtil.requestHttps(request, PcLogin.GetTokenResponse.class);
    }

}
