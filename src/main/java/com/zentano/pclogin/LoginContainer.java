/*
 * Plain holder for the app IDs, bucket, endpoint and TCP server address that PcLogin.init copies
 * into the login constants.
 */
package com.zentano.pclogin;

public class LoginContainer {
    public String wxAppId;
    public String qqAppId;
    public String aliyunBucketName;/*阿里云的bucket桶*/
    public String aliyunEndpoint;
    public String tcpHost;/*tcp服务器的域名地址*/
    public int tcpPort;/*端口*/

    public LoginContainer() {
        wxAppId = "";
        qqAppId = "";
        aliyunBucketName = "";
        aliyunEndpoint = "";
        tcpHost = "";
    }
}
