/*
 * Builds a new LoginContainer on each call. The QQ and WX app ids come from the login library's
 * Constants, and the bucket, storage endpoint and TCP host and port come from this package's
 * Constants.
 */
package com.zentano.sutang.util;

import com.zentano.pclogin.LoginContainer;

public class PcLoginOptionsConfig {
    public static LoginContainer getLoginContainer() {
        LoginContainer loginContainer = new LoginContainer();
        // Fully qualified because this is a different Constants class from the one in this
        // package.
        loginContainer.qqAppId = com.zentano.pclogin.common.Constants.QQ_APP_ID;
        loginContainer.wxAppId = com.zentano.pclogin.common.Constants.WX_APP_ID;
        loginContainer.aliyunBucketName = Constants.ALIYUN_BUCKET_NAME;
        loginContainer.aliyunEndpoint = Constants.ALIYUN_ENDPOINT;
        loginContainer.tcpHost = Constants.TCP_HOST;
        loginContainer.tcpPort = Constants.TCP_PORT;
        return loginContainer;
    }
}
