/*
 * Shared constants held as implicit static final fields of an interface: entry-type codes, UI
 * tuning values, intent action strings, extra keys, request codes and result codes.
 */
package com.zentano.pcuikit.util;

public interface Const {

    int   TYPE_FROM_NORMAL         = 0; //普通聊天
    int   TYPE_FROM_VIDEO          = 1;
    int   TYPE_FROM_WITHDRAW       = 2; //提现后回到聊天中
    int   TYPE_FROM_VIRTUAL_VIDEO  = 3; //视频咨询
    long  CLICK_THROTTLE_TIME      = 500L;
    float PRESSED_ALPHA            = 0.4f;
    /**
     * Same 4.0 height-to-width threshold that MyBitmapTransform and BitmapUtils.isPictureLarge
     * write as literals, so changing this value does not change them.
     */
    float IMAGE_RATE               = 4.0f;

    String ACTION_FAST_RECHARGE   = "com.zentano.sutang.FAST_RECHARGE";
    String ACTION_RECHARGE_CENTER = "com.zentano.sutang.RECHARGE_CENTER";
    String ACTION_LOGIN_PAGE      = "com.zentano.sutang.LOGIN";
    String ACTION_REPORT_CID      = "com.zentano.sutang.REPORT_CID";
    String ACTION_RTC_IN_FOREGROUND = "com.zentano.sutang.RTC_IN_FOREGROUND";
    String ARG_CHANNEL_NAME       = "channelName";
    String ARG_MONEY              = "money";
    String ARG_BUYER_BALANCE      = "buyerBalance";
    String ARG_SELLER_UNIT        = "seller_unit";
    String ARG_SELLER_UNIT_PRICE  = "seller_unit_price";
    String ARG_COINS              = "coins";
    String ARG_FROM_TYPE             = "fromType";
    String ARG_GIFT               = "gift";
    String ARG_PAGE_NAME          = "pageName";
    /**
     * ARG_TO_USERID and ARG_TO_USER_ID are different key strings, so a value stored under one is
     * not found under the other.
     */
    String ARG_TO_USERID          = "to_userid";
    String ARG_TO_USER_ID         = "toUserId";
    String ARG_REMAINING_COINS    = "remaining_coins";
    String ARG_RECHARGE_RESULT    = "rechargeResult";
    String ARG_REOPEN_IN_FOREGROUND = "reopen_in_foreground";
    String ARG_SUCCESS_OPEN_RESULT_PAGE = "success_open_result_page";

    /**
     * Request codes run 10020 to 10024 without gaps, so a new one needs a value none of these use.
     */
    int    REQUEST_CODE_FAST_RECHARGE   = 10020;
    int    REQUEST_CODE_RECHARGE_CENTER = 10021;
    int    REQUEST_CODE_PAY_RESULT      = 10022;
    int    REQUEST_CODE_GIFT            = 10023;
    int    REQEUST_CODE_LOGIN           = 10024;

    int RESULT_SUCCESS            = 0; //支付成功
    int RESULT_FAILED             = 1; //支付失败
    int RESULT_CANCEL             = 2; //取消支付
    int RESULT_COINS_NOT_ARRIVED  = 3;
    /**
     * Lies outside the 0 to 3 range of the other result codes, so it cannot collide with them.
     */
    int RESULT_NONE               = -1; //非常规的行为
}
