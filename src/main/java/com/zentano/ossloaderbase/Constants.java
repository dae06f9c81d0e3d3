/*
 * Shared constants for the OSS loader: bucket names with an IS_BETA flag, the OSS endpoint (read
 * from system property sutang.oss.host, else a fixed host), preference file and key prefix names,
 * the field names of temporary credentials, a broadcast action, argument keys, task types and task
 * states. As interface fields they are all implicitly public, static and final. END_POINT is the
 * one value read when the interface is initialized.
 */
package com.zentano.ossloaderbase;

public interface Constants {
    /****** test oss bucketname ******/
    public static final boolean IS_BETA = true;

    /*****  oss bucketname *****/
    public static final String ALIYUN_BUCKET_NAME = "examplesound";
    public static final String OFFICIAL_BUCKET_NAME = "exampleofficial";
    public static final String BETA_BUCKET_NAEM = "examplesound";
    /***** aliyun oss endpoint ****/
    public static final String END_POINT = System.getProperty("sutang.oss.host", "oss-cn-hangzhou.aliyuncs.com");

    /***** UPLOAD file reference *****/
    public static final String UPLOAD_PREFERENCE_FILE = "upload_preference";
    public static final String UPLOAD_KEY_PREFERX = "upload";

    public static final String OSS_SECRITY_TOKEN = "securityToken";
    public static final String OSS_ACCESS_KEY_ID = "accessKeyId";
    public static final String OSS_ACCESS_KEY_SECRET = "accessKeySecret";
    public static final String OSS_EXPIRATION = "expiration";

    /*** broadreceiver **/
    public static final String RECEIVER_ACTION = "com.zentano.ossloaderbase.ossreceiver";

    /** error code */
    public enum ErrorCode {
        /**
         * The single error code carries value 1; the field's 0 default is always overwritten by
         * the constructor.
         */
        ERROR_CODE(1);
        private int value = 0;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** uplaod argument **/
    public static final String ARG_TASK_PROGRESS = "taskProgress";
    public static final String ARG_TASK_TYPE = "taskType";
    public static final String ARG_OBJECT_KEY = "objectKey";
    public static final String ARG_TASK_STATE = "taskState";
    public static final String ARG_FAILED_MSG = "failedMsg";
    public static final String ARG_CODE = "code";

    /** task type **/
    public static final int ILLEGAL_TASK = -1;
    public static final int DOWNLOAD_TASK = 0;
    public static final int UPLOAD_TASK = 1;

    /** task state **/
    public static final int INIT_STATE = 0;
    /**
     * These task states run 0, 1, 2, while DownloadEntity uses its own 0, 100, 200, 300 scale.
     */
    public static final int SUCCESS_STATE = 1;
    public static final int FAILED_STATE = 2;
}
