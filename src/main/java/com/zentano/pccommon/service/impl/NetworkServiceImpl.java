/*
 * Forwards each protobuf request to an HttpsServiceImpl that the constructor creates, and returns
 * its typed response unchanged.
 */
package com.zentano.pccommon.service.impl;

import com.google.protobuf.GeneratedMessageV3;
import com.zentano.pccommon.https.HttpsServiceImpl;
import com.zentano.pccommon.https.IHttpsService;
import com.zentano.pccommon.service.INetworkService;

class NetworkServiceImpl implements INetworkService {

    private IHttpsService mHttpsService;

    private NetworkServiceImpl () {
        mHttpsService = new HttpsServiceImpl();
    }

    @Override
    public <T extends GeneratedMessageV3> T requestHttps(String url, GeneratedMessageV3 request, Class<T> classType) {
        return mHttpsService.request(url, request, classType);
    }
}
