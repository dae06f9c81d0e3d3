/*
 * Groups the numeric codes and display strings that the entity layer shares for service, price,
 * gender, message, chat, relation, update and login states; UserServiceEntity reads them through a
 * static import.
 */
package com.zentano.pcyinboentity.util;

public interface IEntityUtils {
    String MSG_UNKNOW_TIPS = "未知的消息类型，请升级到最新版本";

    /**
     * toApplyServiceProto in UserServiceEntity sends OPEN for every service it builds.
     */
    int USER_SERVICE_STATE_OPEN = 1;
    int USER_SERVICE_STATE_CLOSE = 0;

    String USER_PRICE_UNIT_TEXT = " 糖/";
    String USER_MONEY_UNIT_TEXT = " 元/";

    /**
     * Each USER_PRICE_KEY_n pairs with the USER_PRICE_UNIT_n of the same suffix, so key 1 matches
     * 分钟.
     */
    String USER_PRICE_UNIT_0 = "小时";
    int USER_PRICE_KEY_0 = 0;

    String USER_PRICE_UNIT_1 = "分钟";
    int USER_PRICE_KEY_1 = 1;

    String USER_PRICE_UNIT_2 = "秒";
    int USER_PRICE_KEY_2 = 2;

    /**
     * Gender codes use the same numbering as the PREFER codes: 0 for male, 1 for female and 2 for
     * the third option.
     */
    int GENDER_NONE = 2;
    int GENDER_FEMALE = 1;
    int GENDER_MALE = 0;

    int AGE_NONE = 0;

    int ROLE_NORMAL = 0;
    int ROLE_SELLER = 1;

    int APPLY_STATE_APPLYING = 0;
    int APPLY_STATE_PASS = 1;
    int APPLY_STATE_FAIL = 2;
    int APPLY_STATE_FAIL_READ = 3;


    int PREFER_MALE = 0;
    int PREFER_FEMALE = 1;
    int PREFER_BOTH = 2;

    int PAGE_SIZE_CHAT = 100;
    int PAGE_SIZE_MSG = 50;

    int VOICE_TYPE_NONE = 0;

    int CHAT_TYPE_P2P = 0;
    int CHAT_TYPE_ROOM = 1;

    int CHAT_STATE_OK = 0;
    int CHAT_STATE_DELETE = 1;
    int CHAT_STATE_REPORT_DELETE = 2;
    int CHAT_STATE_BLOCKED = 3;
    int CHAT_STATE_NO_RELATION_SHIP = 4;
    int CHAT_STATE_SHIELD = 5;

    /**
     * Values 0 to 5 mirror the CHAT_STATE codes one to one; the 1000x values lie far above that
     * range, so they never collide with them.
     */
    int MSG_STATE_OK = 0;
    int MSG_STATE_DELETE = 1;
    int MSG_STATE_REPORT_DELETE = 2;
    int MSG_STATE_BLOCKED = 3;
    int MSG_STATE_NO_RELATION_SHIP = 4;
    int MSG_STATE_SHIELD = 5;
    int MSG_STATE_SENDING=10001;

    int MSG_STATE_LOCAL = 10002;//本地消息
    int MSG_STATE_INVALID=10003;
    int OFFICIAL_CHAT_USER_ID = 1;

    int MSG_TYPE_TEXT = 0;
    int MSG_TYPE_PICTURE = 1;
    int MSG_TYPE_VIDEO = 2;
    int MSG_TYPE_AUDIO = 3;//语音
    int MSG_TYPE_RTC_CLOSE = 4;//关闭rtc
    int MSG_TYPE_RTC_CANCEL = 5;//主动挂断
    int MSG_TYPE_RTC_CANCELD = 6;//被动挂断
    int MSG_TYPE_RTC_REFUSE = 7;//主动拒绝
    int MSG_TYPE_RTC_REFUSED = 8;//被动拒绝
    int MSG_TYPE_RTC_NO_ANSWER = 9;//当前用户没有接应电话
    int MSG_TYPE_RTC_NO_ANSWERED = 10;//对方没有接电话
    /**
     * Lies outside the 0 to 10 range of the other message types.
     */
    int MSG_TYPE_UNKNOW=9999999;


    String SPACE_SYMBLE = " , ";
    String EQUAL_SYMBLE = " = ";

    int READ_STATE_FALSE = 0;
    int READ_STATE_TRUE = 1;

    int PLAY_STATE_FALSE = 0;
    int PLAY_STATE_TRUE = 1;

    /**
     * NONE is -1, below the 0 to 4 range of the other relation states.
     */
    int RELATION_STATE_NONE = -1;
    int RELATION_STATE_LIKE = 0;
    int RELATION_STATE_LIKED = 1;
    int RELATION_STATE_SAY_A_SENTENCE = 2;
    int RELATION_STATE_UNLIMITED = 3;
    int RELATION_STATE_HAD_SEND = 4;

    /**
     * The codes are not declared in numeric order: NEW_FRIEND is 1 but is listed after
     * DELETE_CHAT; together they cover 0 to 8 with no gaps.
     */
    int UPDATE_TYPE_NEW_MSG = 0;
    int UPDATE_TYPE_DELETE_FRIEND = 2;
    int UPDATE_TYPE_NEW_USER_NAME = 3;
    int UPDATE_TYPE_NEW_CHAT = 4;
    int UPDATE_TYPE_DELETE_CHAT = 5;
    int UPDATE_TYPE_NEW_FRIEND = 1;
    int UPDATE_TYPE_NEW_COMMENT = 6;
    int UPDATE_TYPE_FEED_FAVOR = 7;
    int UPDATE_TYPE_COMMENT_FAVOR = 8;

    int LOGIN_STATE_NONE = 0;//未登录
    int LOGIN_STATE_FROM_PASSWORD = 1;
    int LOGIN_STATE_FROM_SMS_CODE = 2;
    int LOGIN_STATE_FROM_QQ = 3;//QQ登录
    int LOGIN_STATE_FROM_QQ_BIND_PHONE = 4;
    int LOGIN_STATE_VISITOR = 5;//游客模式
    int LOGIN_STATE_FROM_WX = 6;//微信登录
    int LOGIN_STATE_FROM_WX_SIGNUP = 7;//微信注册
    int USER_STATE_IDLE = 0;//空闲
    int USER_STATE_BUSY = 1;//通话中
}
