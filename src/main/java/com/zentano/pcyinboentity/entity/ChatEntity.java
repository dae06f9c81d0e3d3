/*
 * Represents one chat both as a row of the chat table and as a Parcelable. Its annotated fields
 * map to columns, and chat_id is marked unique. createFromFullChat builds the chat through
 * createFromChat, then attaches the latest message and copies that message's id and time into
 * lastMsgId and lastUpdateTime. createFromChat reads group details from the chat's data bytes and
 * picks the other participant as toId. lastMsg, failedMsgCount and toUser carry no DbFiled
 * annotation. The parcel carries failedMsgCount but neither lastMsg nor toUser, so those two come
 * back null after a round trip.
 */
package com.zentano.pcyinboentity.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcChat;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcyinboentity.util.ConverUtils;

import java.util.List;

@DbEntity(tableName = ChatEntity.tableName)
public class ChatEntity implements Parcelable {
    private static final String TAG = "ChatEntity";
    public static final String tableName = "chat";
    public static final String columnChatId = "chat_id";
    @DbFiled(dbColumnName = columnChatId, isUnique = true)
    public long chatId = 0;
    public static final String columnChatType = "chat_type";
    @DbFiled(dbColumnName = columnChatType)
    public int chatType = 0;
    public static final String columnName = "name";
    @DbFiled(dbColumnName = columnName)
    public String name = "";
    public static final String columnCreatorId = "creator_id";
    @DbFiled(dbColumnName = columnCreatorId)
    public long creatorId = 0;
    public static final String columnVideos = "videos";
    @DbFiled(dbColumnName = columnVideos)
    public List<String> videos;
    public static final String columnPictures = "pictures";
    @DbFiled(dbColumnName = columnPictures)
    public List<String> pictures;
    public static final String columnUrl = "url";
    @DbFiled(dbColumnName = columnUrl)
    public String url = "";
    public static final String columnEnableInvite = "enable_invite";
    @DbFiled(dbColumnName = columnEnableInvite)
    public boolean enableInvite = false;
    public static final String columnCreatedAt = "created_at";
    @DbFiled(dbColumnName = columnCreatedAt)
    public long createdAt = 0;
    public static final String columnLastUpdateTime = "last_update_time";
    @DbFiled(dbColumnName = columnLastUpdateTime)
    public long lastUpdateTime = 0;
    public static final String columnToId = "to_id";
    @DbFiled(dbColumnName = columnToId)
    public long toId = 0;
    public static final String columnState = "state";
    @DbFiled(dbColumnName = columnState)
    public int state = 0;

    public static final String columnLocalVideos = "local_videos";
    @DbFiled(dbColumnName = columnLocalVideos)
    public List<String> localVideos;
    public static final String columnLocalPictures = "local_pictures";
    @DbFiled(dbColumnName = columnLocalPictures)
    public List<String> localPictures;

    public static final String columnUrlTitle = "url_title";
    @DbFiled(dbColumnName = columnUrlTitle)
    public String urlTitle = "";
    public static final String columnUrlText = "url_text";
    @DbFiled(dbColumnName = columnUrlText)
    public String urlText = "";
    public static final String columnUrlPicture = "url_picture";
    @DbFiled(dbColumnName = columnUrlPicture)
    public String urlPicture = "";

    /**
     * 未读消息数量
     */
    public static final String columnUnreadMsgCount = "unread_msg_count";
    @DbFiled(dbColumnName = columnUnreadMsgCount)
    public long unReadMsgCount = 0;

    /**
     * @我 数量
     */
    public static final String columnAtMeMsgCount = "at_me_msg_count";
    @DbFiled(dbColumnName = columnAtMeMsgCount)
    public long atMeMsgCount = 0;

    public static final String columnTotalMsgCount = "total_msg_count";
    @DbFiled(dbColumnName = columnTotalMsgCount)
    public long totalMsgCount = 0;

    public static final String columnLastMsgId = "last_msg_id";
    /**
     * Set from lastMsg.msgId in createFromFullChat. It stays 0 when there is no message.
     */
    @DbFiled(dbColumnName = columnLastMsgId)
    public long lastMsgId = 0;

    public static final String columnLastMsg = "last_msg";
    /**
     * A column name is defined here, but the field has no DbFiled annotation and is not written to
     * the parcel.
     */
    public MsgEntity lastMsg;
    public static final String columnFailedMsgCount = "failed_msg_count";
    /**
     * Not annotated for the database, yet still written to the parcel last.
     */
    public long failedMsgCount = 0;

    // not in db
    public UserEntity toUser;

    public ChatEntity() {
    }


    /**
     * Each read mirrors writeToParcel field by field, so any new field must go at the same
     * position in both methods. String lists written as null come back as null.
     */
    protected ChatEntity(Parcel in) {
        chatId = in.readLong();
        chatType = in.readInt();
        name = in.readString();
        creatorId = in.readLong();
        videos = in.createStringArrayList();
        pictures = in.createStringArrayList();
        url = in.readString();
        // enableInvite travels as a byte: 1 for true, 0 for false.
        enableInvite = in.readByte() != 0;
        createdAt = in.readLong();
        lastUpdateTime = in.readLong();
        toId = in.readLong();
        state = in.readInt();
        localVideos = in.createStringArrayList();
        localPictures = in.createStringArrayList();
        urlTitle = in.readString();
        urlText = in.readString();
        urlPicture = in.readString();
        unReadMsgCount = in.readLong();
        atMeMsgCount = in.readLong();
        totalMsgCount = in.readLong();
        lastMsgId = in.readLong();
        failedMsgCount = in.readLong();
    }

    public static final Creator<ChatEntity> CREATOR = new Creator<ChatEntity>() {
        @Override
        public ChatEntity createFromParcel(Parcel in) {
            return new ChatEntity(in);
        }

        @Override
        public ChatEntity[] newArray(int size) {
            return new ChatEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(chatId);
        dest.writeInt(chatType);
        dest.writeString(name);
        dest.writeLong(creatorId);
        dest.writeStringList(videos);
        dest.writeStringList(pictures);
        dest.writeString(url);
        // A Parcel has no boolean slot here, so the flag is stored as 1 or 0.
        dest.writeByte((byte) (enableInvite ? 1 : 0));
        dest.writeLong(createdAt);
        dest.writeLong(lastUpdateTime);
        dest.writeLong(toId);
        dest.writeInt(state);
        dest.writeStringList(localVideos);
        dest.writeStringList(localPictures);
        dest.writeString(urlTitle);
        dest.writeString(urlText);
        dest.writeString(urlPicture);
        dest.writeLong(unReadMsgCount);
        dest.writeLong(atMeMsgCount);
        dest.writeLong(totalMsgCount);
        dest.writeLong(lastMsgId);
        dest.writeLong(failedMsgCount);
    }

    /**
     * Returns null if the proto is null or selfUserId is not positive, and otherwise whatever
     * createFromChat gives. For example, a chat created at 1000 whose last message has id 900 and
     * time 1700 ends with lastMsgId 900 and lastUpdateTime 1700.
     */
    public static ChatEntity createFromFullChat(PcChat.FullChat fullChatProto, long selfUserId) {
        if (fullChatProto == null || fullChatProto.getChat() == null || selfUserId <= 0) {
            return null;
        }

        ChatEntity chatEntity = ChatEntity.createFromChat(fullChatProto.getChat(), selfUserId);
        if (chatEntity != null) {
            chatEntity.lastMsg = MsgEntity.createFromMsg(fullChatProto.getMsg(), chatEntity.chatId, true, true);

            // If no message is built, lastMsgId stays 0 and lastUpdateTime keeps the chat's
            // createdAt.
            if (chatEntity.lastMsg != null) {
                chatEntity.lastMsgId = chatEntity.lastMsg.msgId;
                chatEntity.lastUpdateTime = chatEntity.lastMsg.createdAt;
            }

        }

        return chatEntity;
    }


    /**
     * selfUserId must be positive, because it decides which participant becomes toId.
     */
    public static ChatEntity createFromChat(PcTypes.Chat chatProto, long selfUserId) {
        if (chatProto == null || selfUserId <= 0) {
            return null;
        }

        ChatEntity chatEntity = new ChatEntity();

        chatEntity.chatId = chatProto.getChatId();
        chatEntity.chatType = chatProto.getTypeValue();
        chatEntity.createdAt = chatProto.getCreatedAt();
        // Seeding the time from the creation time gives a chat without messages a usable time.
        chatEntity.lastUpdateTime = chatProto.getCreatedAt();

        PcChat.GroupChat groupChatProto = null;

        // The data bytes are parsed as a GroupChat for every chat type. A parse failure is only
        // logged, leaving name "", creatorId 0, null lists, url "" and enableInvite false.
        try {
            groupChatProto = PcChat.GroupChat.parseFrom(chatProto.getData());
        } catch (Exception e) {
            Logger.e(TAG + " createFromChat exception " + e.toString());
        }

        if (groupChatProto != null) {
            chatEntity.name = groupChatProto.getName();
            chatEntity.creatorId = groupChatProto.getCreator();
            chatEntity.videos = ConverUtils.parseProtoStringList(groupChatProto.getVideosList());
            chatEntity.pictures = ConverUtils.parseProtoStringList(groupChatProto.getImagesList());
            chatEntity.url = groupChatProto.getUrl();
            chatEntity.enableInvite = groupChatProto.getEnableInvite();
        }

        // For example, with selfUserId 10, userId1 10 and userId2 20, toId is 20. With userId1 20
        // and userId2 10, toId is also 20. If neither id is 10, toId falls back to userId1.
        if (chatProto.getUserId1() == selfUserId) {
            chatEntity.toId = chatProto.getUserId2();
        } else {
            chatEntity.toId = chatProto.getUserId1();
        }

        return chatEntity;
    }


    @Override
    public boolean equals(Object o) {
        // Equality ignores every field except chatId, so two copies of one chat with different
        // names or counts are still equal.
        if (!(o instanceof ChatEntity)) {
            return false;
        }

        ChatEntity obj = (ChatEntity) o;

        return obj.chatId == this.chatId;
    }

    @Override
    public int hashCode() {
        // Uses the same bit folding as Long.hashCode, which stays consistent with equals.
        return (int) (chatId ^ (chatId >>> 32));
    }
}
