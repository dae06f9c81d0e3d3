package com.zentano.pccommon.service;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Sends a protobuf request over HTTPS and returns the reply parsed as classType, on the calling
 * thread.
 */
public interface INetworkService {

    /**
     * 调用https请求
     * @param url  协议对应的URL地址
     * @param request  请求对应的Request proto对象
     * @param classType 返回结果对应的response proto class实例
     * @param <T>  restults
     * @return T
     */
    <T extends GeneratedMessageV3> T  requestHttps(String url, GeneratedMessageV3 request,
                                                   Class<T> classType );

}
