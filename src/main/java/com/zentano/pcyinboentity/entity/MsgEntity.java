/*
 * Maps one chat message to a row of the msg table, with each persisted field tied to a column by
 * its annotation. createFromMsg builds an entity from the protobuf Msg and picks how to decode the
 * payload by message type: text, an image, video or audio media id plus the audio duration, or a
 * fixed unknown-type tip. Two entities are equal when their client ids match or their nonzero
 * server ids match, so a locally sent message and its server echo can be matched.
 */
package com.zentano.pcyinboentity.entity;

import android.text.TextUtils;

import com.zentano.pcdatabase.annotation.DbEntity;
import com.zentano.pcdatabase.annotation.DbFiled;
import com.zentano.pclogger.Logger;
import com.zentano.pcproto.PcMsg;
import com.zentano.pcproto.PcTypes;
import com.zentano.pcyinboentity.util.IEntityUtils;

@DbEntity(tableName = MsgEntity.tableName)
public class MsgEntity {
    private static final String TAG = "MsgEntity";

    public static final String tableName = "msg";

    public static final String columnMsgId = "msg_id";
    public static final String columnChatId = "chat_id";
    public static final String columnChatType = "chat_type";
    public static final String columnFromId = "from_id";
    public static final String columnToId = "to_id";
    public static final String columnMsgType = "msg_type";
    public static final String columnData = "data";
    public static final String columnReplyMsgId = "reply_msg_id";
    public static final String columnClientMsgId = "client_msg_id";
    public static final String columnCreatedAt = "created_at";
    public static final String columnState = "state";
    public static final String columnIsRead = "is_read";
    public static final String columnIsPlayed = "is_played";
    public static final String columnLocalMedia = "local_media";
    public static final String columnDuration = "duration";

    @DbFiled(dbColumnName = columnMsgId)
    public long msgId = 0;

    @DbFiled(dbColumnName = columnChatId)
    public long chatId = 0;

    @DbFiled(dbColumnName = columnChatType)
    public int chatType = 0;

    @DbFiled(dbColumnName = columnFromId)
    public long fromId = 0;

    @DbFiled(dbColumnName = columnToId)
    public long toId = 0;

    @DbFiled(dbColumnName = columnMsgType)
    public int msgType = 0;

    @DbFiled(dbColumnName = columnData)
    public String data = "";

    @DbFiled(dbColumnName = columnReplyMsgId)
    public long replyMsgId = 0;

    /**
     * The unique key of a row. createFromMsg falls back to msgId when the proto has no usable
     * client id, so this field is set for every entity it builds.
     */
    @DbFiled(dbColumnName = columnClientMsgId, isUnique = true)
    public long clientMsgId = 0;

    @DbFiled(dbColumnName = columnCreatedAt)
    public long createdAt = 0;

    @DbFiled(dbColumnName = columnState)
    public int state = 0;

    /**
     * Both flags default to true, and createFromMsg always overwrites them with its arguments.
     */
    @DbFiled(dbColumnName = columnIsRead)
    public boolean isRead = true;

    @DbFiled(dbColumnName = columnLocalMedia)
    public String localMedia = "";

    /**
     * Columns marked with version 2 were added in a later schema version.
     */
    @DbFiled(dbColumnName = columnIsPlayed, addedVersion = 2)
    public boolean isPlayed = true;

    @DbFiled(dbColumnName = columnDuration, addedVersion = 2)
    public long duration = 0;

    /**
     * Unlike the persisted fields, it has no column annotation.
     */
    MsgEntity relatedEntity = null;

    /**
     * A match on either clientMsgId or a non-zero msgId is enough for equality. The other fields
     * are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MsgEntity)) {
            return false;
        }

        MsgEntity msg = (MsgEntity) obj;

        return (msg.clientMsgId == clientMsgId)
                || (msgId != 0 && msg.msgId == msgId);
    }

    /**
     * Equality can match on either of two ids, so no hash built from the fields would agree with
     * equals for every pair of equal messages. A constant keeps the contract.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public static MsgEntity createFromMsg(PcTypes.Msg proto, long chatId, boolean isRead, boolean isPlayed) {
        // Returns null for a missing proto, a nonpositive chatId or a zero server msgId, so every
        // built entity has a real msgId.
        if (proto == null || chatId <= 0 || proto.getMsgId() == 0) {
            return null;
        }

        Logger.i("MsgEntity::createFromMsg msgType = " + proto.getMsgType() + " msgId = " + proto.getMsgId());
        MsgEntity entity = new MsgEntity();
        entity.msgId = proto.getMsgId();
        entity.chatId = chatId;
        entity.fromId = proto.getFromId();
        entity.toId = proto.getToId();
        // Switches on the numeric wire value rather than the enum, so values this client does not
        // know still reach the default branch.
        entity.msgType = proto.getMsgTypeValue();

        try {
            switch (entity.msgType) {
                // message types whose payload is a TextMsg
                case IEntityUtils.MSG_TYPE_TEXT:
                case IEntityUtils.MSG_TYPE_RTC_CLOSE:
                case IEntityUtils.MSG_TYPE_RTC_CANCEL:
                case IEntityUtils.MSG_TYPE_RTC_CANCELD:
                case IEntityUtils.MSG_TYPE_RTC_REFUSE:
                case IEntityUtils.MSG_TYPE_RTC_REFUSED:
                case IEntityUtils.MSG_TYPE_RTC_NO_ANSWER:
                case IEntityUtils.MSG_TYPE_RTC_NO_ANSWERED:
                // The bare values 12 and 14 are also decoded as TextMsg.
                case 12:
                case 14: {
                    PcMsg.TextMsg info = PcMsg.TextMsg.parseFrom(proto.getData());
                    if (info != null) {
                        entity.data = info.getText();
                    }
                    break;
                }

                case IEntityUtils.MSG_TYPE_PICTURE: {
                    PcMsg.ImageMsg info = PcMsg.ImageMsg.parseFrom(proto.getData());
                    if (info != null) {
                        entity.data = info.getMediaId();
                    }
                    break;
                }

                case IEntityUtils.MSG_TYPE_VIDEO: {
                    PcMsg.VideoMsg info = PcMsg.VideoMsg.parseFrom(proto.getData());
                    if (info != null) {
                        entity.data = info.getMediaId();
                    }
                    break;
                }

                case IEntityUtils.MSG_TYPE_AUDIO: {
                    PcMsg.AudioMsg info = PcMsg.AudioMsg.parseFrom(proto.getData());
                    if (info != null) {
                        entity.data = info.getMediaId();
                        entity.duration = info.getDuration();
                    }
                    break;
                }

                default:
                    // An unknown type stores a fixed tip string, and its payload is not parsed.
                    entity.data = IEntityUtils.MSG_UNKNOW_TIPS;
            }
        } catch (Exception e) {
            Logger.e(TAG + " createFromMsg exception " + e.toString());
        }

        entity.replyMsgId = proto.getReplyMsgId();
        String strClientMsgId = proto.getClientMsgId();
        // A client id made only of digits, such as "1001", is parsed to 1001. An empty one, or one
        // such as "ab1", falls back to msgId. This parse sits outside the try, so an all-digit
        // string too large for a long makes parseLong throw to the caller.
        if (!TextUtils.isEmpty(strClientMsgId) && TextUtils.isDigitsOnly(strClientMsgId)) {
            entity.clientMsgId = Long.parseLong(strClientMsgId);
        } else {    // 没有有效的clientMsgId时，用服务器分配的msgId作为唯一id
            entity.clientMsgId = entity.msgId;
        }
        entity.createdAt = proto.getCreatedAt();
        entity.isRead = isRead;
        entity.isPlayed = isPlayed;
        return entity;
    }

    /**
     * True for every msgType from RTC_CLOSE to RTC_NO_ANSWERED inclusive, so the result depends on
     * how those constants are numbered and on any value that lies between them.
     */
    public boolean isVideoMsgType() {
        return (msgType >= IEntityUtils.MSG_TYPE_RTC_CLOSE
                && msgType <= IEntityUtils.MSG_TYPE_RTC_NO_ANSWERED);
    }
}
