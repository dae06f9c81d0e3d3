package standin.backend;

import com.zentano.pcproto.PcBlock;
import com.zentano.pcproto.PcChat;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTracking;
import com.zentano.pcproto.PcTypes;

import java.util.ArrayList;
import java.util.List;

import standin.backend.State.Chat;
import standin.backend.State.User;

import static standin.backend.State.current;
import static standin.backend.State.me;
import static standin.backend.State.user;

/** Private chats and messages, the update log (seq, pull, ack), greetings and blocks. */
class Chats {

    /** The chat of the two users, made once. */
    static PcChat.CreateChatResponse.Builder createchat(PcChat.CreateChatRequest r) {
        User u = me(false);
        Chat c = chat(u.id, user(r.getToId()).id);
        return PcChat.CreateChatResponse.newBuilder().setChatId(c.id).setCreatedAt(c.createdAt);
    }

    /** The caller's chats, newest message first, below maxId (0 = from the top). */
    static PcChat.GetChatsResponse.Builder getchats(PcChat.GetChatsRequest r) {
        User u = me(false);
        List<Chat> list = new ArrayList<>();
        for (Chat c : current.chats.values()) {
            if ((c.user1 == u.id || c.user2 == u.id) && (r.getMaxId() == 0 || c.id < r.getMaxId())) {
                list.add(0, c);
            }
        }
        int count = r.getCount() > 0 ? r.getCount() : 20;
        PcChat.GetChatsResponse.Builder b = PcChat.GetChatsResponse.newBuilder();
        for (Chat c : list.subList(0, Math.min(count, list.size()))) {
            b.addChats(full(c));
        }
        return b.setHasMore(list.size() > count);
    }

    static PcChat.GetChatsByIDsResponse.Builder getchatsbyids(PcChat.GetChatsByIDsRequest r) {
        User u = me(false);
        PcChat.GetChatsByIDsResponse.Builder b = PcChat.GetChatsByIDsResponse.newBuilder();
        for (long id : r.getChatIdsList()) {
            Chat c = current.chats.get(id);
            if (c != null && (c.user1 == u.id || c.user2 == u.id)) {
                b.addChats(full(c));
            }
        }
        return b;
    }

    /** Stores the message and pushes it to the recipient; 1058 when the recipient blocked the sender. */
    static PcMsg.SendMsgResponse.Builder sendmsg(PcMsg.SendMsgRequest r) {
        User u = me(false);
        Chat c = r.getChatId() != 0 ? current.chats.get(r.getChatId()) : chat(u.id, user(r.getToId()).id);
        if (c == null || (c.user1 != u.id && c.user2 != u.id)) {
            throw new StandIn.Fail(500, "no such chat");
        }
        User to = user(c.other(u.id));
        if (to.blocked.contains(u.id)) {
            throw new StandIn.Fail(1058, "blocked");
        }
        PcTypes.Msg msg = PcTypes.Msg.newBuilder().setMsgId(current.nextMsgId++).setFromId(u.id).setToId(to.id)
                .setMsgType(r.getMsgType()).setData(r.getData()).setClientMsgId(r.getClientMsgId())
                .setReplyMsgId(r.getReplyMsgId()).setCreatedAt(System.currentTimeMillis()).build();
        c.msgs.add(msg);
        current.push(to.id, PcMsg.UpdateType.UpdateTypeNewMsg, PcMsg.UpdateNewMsg.newBuilder().setChatId(c.id).setMsg(msg).build());
        return PcMsg.SendMsgResponse.newBuilder().setMsgId(msg.getMsgId()).setCreatedAt(msg.getCreatedAt());
    }

    /** The caller's updates after seq, count at most. */
    static PcMsg.GetUpdatesResponse.Builder getupdates(PcMsg.GetUpdatesRequest r) {
        User u = me(false);
        int count = r.getCount() > 0 ? r.getCount() : 100;
        PcMsg.GetUpdatesResponse.Builder b = PcMsg.GetUpdatesResponse.newBuilder();
        for (PcMsg.Update up : u.updates) {
            if (up.getSeq() > r.getSeq() && b.getUpdatesCount() < count) {
                b.addUpdates(up);
            }
        }
        long last = b.getUpdatesCount() == 0 ? r.getSeq() : b.getUpdates(b.getUpdatesCount() - 1).getSeq();
        return b.setHasMore(last < u.seq);
    }

    static PcMsg.UpdateSeqResponse.Builder updateseq(PcMsg.UpdateSeqRequest r) {
        User u = me(false);
        u.ackSeq = Math.min(Math.max(u.ackSeq, r.getSeq()), u.seq);
        return PcMsg.UpdateSeqResponse.newBuilder();
    }

    static PcMsg.GetSyncStateResponse.Builder getsyncstate(PcMsg.GetSyncStateRequest r) {
        User u = me(false);
        return PcMsg.GetSyncStateResponse.newBuilder().setLastSeq(u.ackSeq).setCurrSeq(u.seq);
    }

    /** Leaving a chat keeps nothing on the server: the app clears its own cache. */
    static PcChat.LeaveChatResponse.Builder leavechat(PcChat.LeaveChatRequest r) {
        return PcChat.LeaveChatResponse.newBuilder();
    }

    /** One entry per seller greeting (the schema's Greetings has no fields: nothing in the app reads them). */
    static PcChat.GetGreetingsResponse.Builder getgreetings(PcChat.GetGreetingsRequest r) {
        PcChat.GetGreetingsResponse.Builder b = PcChat.GetGreetingsResponse.newBuilder();
        for (User u : current.users.values()) {
            if (u.seller && !u.detail.getGreetings().isEmpty()) {
                b.addGreetings(PcChat.Greetings.getDefaultInstance());
            }
        }
        return b;
    }

    /** The seller's greeting goes to the caller as a text message from the seller. */
    static PcMsg.SendGreetingMsgResponse.Builder sendgreetingmsg(PcMsg.SendGreetingMsgRequest r) {
        User u = me(false);
        User seller = user(r.getSellerId());
        if (seller.detail.getGreetings().isEmpty()) {
            throw new StandIn.Fail(500, "no greeting");
        }
        Chat c = chat(u.id, seller.id);
        PcTypes.Msg msg = PcTypes.Msg.newBuilder().setMsgId(current.nextMsgId++).setFromId(seller.id).setToId(u.id)
                .setMsgType(PcTypes.MsgType.MsgTypeText).setCreatedAt(System.currentTimeMillis())
                .setData(PcMsg.TextMsg.newBuilder().setText(seller.detail.getGreetings()).build().toByteString()).build();
        c.msgs.add(msg);
        current.push(u.id, PcMsg.UpdateType.UpdateTypeNewMsg, PcMsg.UpdateNewMsg.newBuilder().setChatId(c.id).setMsg(msg).build());
        return PcMsg.SendGreetingMsgResponse.newBuilder();
    }

    static PcBlock.BlockUserResponse.Builder blockuser(PcBlock.BlockUserRequest r) {
        me(false).blocked.add(user(r.getUserId()).id);
        return PcBlock.BlockUserResponse.newBuilder();
    }

    static PcBlock.UnblockUserResponse.Builder unblockuser(PcBlock.UnblockUserRequest r) {
        me(false).blocked.remove(r.getUserId());
        return PcBlock.UnblockUserResponse.newBuilder();
    }

    static PcBlock.GetBlockedUsersResponse.Builder getblockedusers(PcBlock.GetBlockedUsersRequest r) {
        return PcBlock.GetBlockedUsersResponse.newBuilder().addAllUsers(me(false).blocked);
    }

    static PcTracking.ReportCheckSellerPageResponse.Builder reportchecksellerpage(PcTracking.ReportCheckSellerPageRequest r) {
        current.reports.add(r);
        return PcTracking.ReportCheckSellerPageResponse.newBuilder();
    }

    static Chat chat(long a, long b) {
        for (Chat c : current.chats.values()) {
            if ((c.user1 == a && c.user2 == b) || (c.user1 == b && c.user2 == a)) {
                return c;
            }
        }
        Chat c = new Chat();
        c.id = current.chats.size() + 1;
        c.user1 = a;
        c.user2 = b;
        c.createdAt = System.currentTimeMillis();
        current.chats.put(c.id, c);
        return c;
    }

    static PcChat.FullChat full(Chat c) {
        PcChat.FullChat.Builder b = PcChat.FullChat.newBuilder().setChat(PcTypes.Chat.newBuilder().setChatId(c.id)
                .setCreatedAt(c.createdAt).setUserId1(c.user1).setUserId2(c.user2).setType(PcTypes.ChatType.ChatTypePrivate));
        if (!c.msgs.isEmpty()) {
            b.setMsg(c.msgs.get(c.msgs.size() - 1));
        }
        return b.build();
    }
}
