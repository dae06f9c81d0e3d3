package com.zentano.pccommon.utils;

/**
 * 全局的SharedPreferences的Key
 */
public interface SharedPreferenceKey {

    // 存储的FILE名
    String FILE_NAME = "FlutterSharedPreferences";
    // 标识是否安装
    String IS_INSTALL = "flutter.s2";
    //设置的UUID
    String UUID_SETTING = "flutter.s1";
    // 有效请求过滤时间存储的Key
    String REQUEST_FILTER_TIME = "flutter.s3";
    // 完成群消息同步的存储Key
    String FINISH_SYNC_HISTORY = "flutter.s4";
    // 上次消息同步时最新一条消息id存储Key
    String LAST_SYNC_ID = "flutter.s5";
    // 升级token存储的Key
    String UPDATE_TOKEN_TIME = "flutter.s6";
    // 获赞数存储的Key
    String FAVOR_COUNT = "flutter.s7";
    // 新评论数存储的Key
    String NEW_COMMENT_COUNT = "flutter.s8";
    // 新关注好友个数
    String NEW_MY_FOLLOWING = "flutter.s9";
    // 新粉丝个数
    String NEW_FOLLOWER = "flutter.s10";
    // 群视频第一次拍摄的时候标志
    String FIRST_TAKE_PHOTO = "flutter.s11";
    // 视频搜索记录
    String SEARCH_HISTORY = "flutter.s12";
    // 忽略版本号存储的Key
    String IGNORE_VERSION = "flutter.s13";
    // 是否举报过的String.valueOf(channelId)为Key,value(boolean)存储Key
    String IS_REPORT = "flutter.s14";
    // 是否创建新群的限制
    String IS_CREATE_CHAT_LIMIT = "flutter.s15";
    // 最新动态的存储Key
    String USER_NEW_FEED = "flutter.s16";
    // 当前登录id的最后一个user存储的id
    String LAST_USER_MAP = "flutter.s17";
    // 放弃升级存储的Key
    String ABORT_UPGRADE = "flutter.s18";
    // 拒绝授权定位的时间
    String DENY_LOCATION = "flutter.s19";
    // 已邀请的微信群id
    String UNION_INVITE = "flutter.s20";
}
