package com.zentano.pccommon.https;

import com.google.protobuf.GeneratedMessageV3;

/**
 * http服务
 */
public interface IHttpsService {
    /**
     * 发送请求
     */
    <T extends GeneratedMessageV3> T request(String host, GeneratedMessageV3 requestMessage, Class<T> responeSign);
}
