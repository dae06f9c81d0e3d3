/*
 * Public static fields that are not final and start empty or zero; UserHelper reads them on every
 * login and logout, so they must be assigned before either runs.
 */
package com.zentano.loginbase.common;

public class LoginConstant {
    /**
     * 阿里云OSS参数
     */
    public static String ALIYUN_BUCKET_NAME = "";

    public static String ALIYUN_ENDPOINT = "";

    public static String TCP_HOST = "";

    public static int TCP_PORT = 0;
}
