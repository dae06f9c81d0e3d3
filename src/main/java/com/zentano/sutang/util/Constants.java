/*
 * Shared app settings: server and storage hosts, timeouts, request codes, intent argument keys and
 * media naming tags. Most fields are compile-time constants that callers inline. TCP_HOST,
 * TCP_PORT and ALIYUN_ENDPOINT instead read JVM system properties once, when the interface is
 * first initialized, and fall back to the given defaults.
 */
package com.zentano.sutang.util;

public interface Constants {
    boolean IS_BETA = false;

    String TCP_HOST = System.getProperty("sutang.tcp.host", "203.0.113.1");

    boolean IS_HTTPS = true;

    String HOST = "https://api.app.example";

    /**
     * Integer.getInteger also falls back to 18021 when the property is set but is not a parseable
     * integer.
     */
    int TCP_PORT = Integer.getInteger("sutang.tcp.port", 18021);
    boolean INVITE_USER_TEST_CODE = false;
    String OS_TYPE = "Android";

    String HTTP_PERFIX = "http://";
    String HTTPS_PERFIX = "https://";

    int VIBRATE_TIME = 200;

    String APP_NAME = "sutang";

    long FORCE_UPDATE_INTERVAL = 5000L;

    int SERVICE_TYPE_VIDEO_CHAT = 1;
    int SERVICE_STATE_OFF = 0;
    int SERVICE_STATE_ON = 1;

    String ARG_USER_ENTITY = "userEntity";
    String ARG_USER_ID = "userId";
    String ARG_CHAT_ENTITY = "chatEntity";

    int COUNT_DOWN_TIME = 10;
    int SHOW_COUNT_DOWN_DIALOG_TIME = 50;

    int OFFICIAL_CHAT_USER_ID = 1;

    int REQUEST_CODE_FROM_COMPLAIN_TO_PERSONAL = 10010;
    int REQUEST_CODE_OPEN_PHOTO_PICKER = 10011;

    int REQUEST_CODE_OPEN_RECHARGE_CENTER = 10012;
    int REQUEST_CODE_OPEN_FAST_RECHARGE = 10013;

    /**
     * Query suffix for Aliyun OSS image processing; the size value goes right after the trailing
     * underscore.
     */
    String IMAGE_SCALE_WIDTH = "?x-oss-process=image/resize,s_";
    String IMAGE_SCALE_HEIGHT = "?x-oss-process=image/resize,h_";
    float IMAGE_VIEW_PRESSED_ALPHA = 0.7f;
    /**
     * 30 * 1000 ms is 30 s; the video timeout below is 60 s.
     */
    long UPLOAD_PHOTO_TIME_OUT = 30 * 1000;
    long UPLOAD_VIDEO_TIME_OUT = 60 * 1000;

    int PLATFORM_QQ = 1;
    int PLATFORM_WX = 2;

    /**
     * SutangVideoUtils joins these to a video URL's base name, giving for example clip_cover.jpg
     * and clip_gif.gif.
     */
    String TAG_VIDEO_COVER = "_cover";
    String TAG_VIDEO_GIF = "_gif";

    String BETA_TCP_HOST = "203.0.113.2";

    String BETA_HTTP_HOST = "beta.app.example";
    String OFFICIAL_EDITION_HTTPS_HOST = "api.app.example";

    String ALIYUN_ENDPOINT = System.getProperty("sutang.oss.host", "oss-cn-hangzhou.aliyuncs.com");
    String BETA_BUCKET_NAME = "sutangtest";
    String OFFICAL_BUCKET_NAME = "sutang";

    float MIN_CHAT_AUDIO_TIME = 0.5f;

    boolean USE_TEST_DATA = false;

    String OFFICIAL_TCP_HOST = "203.0.113.1";
    String ALIYUN_BUCKET_NAME = "sutang";

    /**
     * With USE_TEST_DATA false this is 10 * 60 * 1000 = 600000 ms (10 min); with test data on it
     * would be 30000 ms.
     */
    int HOME_UPDATE_DATA_TIME = USE_TEST_DATA ? (30 * 1000) : (10 * 60 * 1000);

    String ALIYUN_LEVEL_FOLDER = "0_level";
    String ALIYUN_LEVEL_IMG_PREFIX = "stuserlevel";
    String ALIYUN_LEVE_IMG_SUFFIX = ".png";

    int MAX_COMMENT_CHAR_COUNT = 500;

    /**
     * Follows USE_TEST_DATA, so it is false while test data is off.
     */
    boolean IS_USE_TEST_CODE = USE_TEST_DATA && true;

    String APPLY_SELLER_PRIVACY = "https://www.app.example/anchor-agreement.html";

    int MAX_RECORD_TIME = 60;
}
