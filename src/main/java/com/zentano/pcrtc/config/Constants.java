/*
 * Shared constants for the call feature: connection and channel states, the argument keys for
 * passing call data between screens, balance and billing flags, the dial-cancel broadcast action,
 * and timings in milliseconds for countdowns, vibration and duration reports.
 */
package com.zentano.pcrtc.config;

public interface Constants {
    String SP_FILE_NAME = "rtcSp";

    int STATE_CONNECT_SUCCESS = 0x0;
    int STATE_CONNECT_OFFLINE = 0x1;
    int STATE_CONNECT_FAIL = 0x2;
    /**
     * The only negative state, so it stays distinct from all the non-negative codes above and
     * below.
     */
    int STATE_WAITING_CONNECT = -0x1;
    int STATE_AUTO_WAITING_JOIN_CHANNEL = 0x3;
    int STATE_AUTO_JOIN_CHANNEL_FAILED = 0x5;
    /**
     * Join success is 4 and auto-join failure is 5, so the codes do not follow declaration order;
     * compare by name, not by position.
     */
    int STATE_JOIN_CHANNEL_SUCCESS = 0x4;
    /**
     * Set to 10, leaving a gap after the values 0 through 9 used by the other states.
     */
    int STATE_SWITCH_CAMERA_FAILED = 10;
    int STATE_CHANNEL_CANNEL = 0x6;
    int STATE_UPDATE_TIME = 0x7;
    int STATE_USER_NO_ANSWER = 0x8;
    int STATE_USER_ANSWER = 0x9;


    String ARG_CHANNEL_NAME = "channel_name";
    String ARG_APP_ID = "app_id";
    String ARG_COUNT_DOWN_TIME = "count_down_time";
    String ARG_USER_COINS = "user_coins";
    String ARG_CURRENT_USER = "user_own";
    String ARG_TO_USER = "user_other";
    String ARG_IS_ANSWER = "is_answer";
    String ARG_VIRTUAL_CALL = "virtual_call";
    String ARG_UNIT = "unit";
    String ARG_UNIT_PRICE = "unit_price";


    int SELLER_TIP_BUYER_RECHARGE_TYPE = 0;
    int SELLER_TIP_BUYER_RECHARGED_TYPE = 1;
    int AGORA_OK_CODE = 0;

    int TYPE_RUNNING_OUT_OF_BALANCE = 0;
    int TYPE_NO_BALANCE = 1;

    int NOTIFICATION_ID = 123123;
    String CANCEL_DIAL_ACTION = "com.zentano.pcrtc.CANCEL_DIAL";
    //是否是ROL测试版本
    boolean ROAL_TEST = false;

    int NO_DEPLETE = 0;//不耗钻石
    int DEPLETE = 1;//耗钻石

    boolean SUPPORT_BEAUTY_EFFECT = true;
    boolean SUPPORT_ANIMATION = true;


    /**
     * 10 * 1000 ms is ten seconds; COUNT_DOWN_INTERVAL ticks once per second, so this minimum
     * spans ten ticks.
     */
    long MIN_COUNT_DOWN_TIME = 10 * 1000;
    long COUNT_DOWN_INTERVAL = 1000;
    long VIBRATOR_TIME = 500;

    //用来通知主播，买家已经计时的时长
    int REPORT_INTERVALS = 5000;
    /**
     * The seller side starts reporting after 3 s and the buyer side after 6 s, then both repeat
     * every REPORT_INTERVALS (5 s).
     */
    int REPORT_DURATION_SELLER_START_TIME = 3 * 1000;
    int REPORT_DURATION_BUYER_STATER_TIME = 6 * 1000;
    String REPORT_KEY_PREFIX = "report";

    /**
     * One minute in milliseconds, sixty ticks of COUNT_DOWN_INTERVAL.
     */
    long COUNT_DOWN_ALL_TIME = 60 * 1000;


}
