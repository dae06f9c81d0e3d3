/*
 * Synchronous home-screen calls: the recommended-users and online-count requests are each passed
 * to ApiUtil.requestHttps with their response class, and the result is returned to the caller
 * unchecked.
 */
package com.zentano.sutang.base.home;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcOnline;
import com.zentano.pcproto.PcUserrec;

public class HomeApiImp implements IHomeApi {

    @Override
    public PcUserrec.GetRecUsersResponse getRecUsers(PcUserrec.GetRecUsersRequest request) {
        return ApiUtil.requestHttps(request, PcUserrec.GetRecUsersResponse.class);
    }

    @Override
    public PcOnline.GetOnlineCountResponse getOnlineCount(PcOnline.GetOnlineCountRequest request) {
        return ApiUtil.requestHttps(request, PcOnline.GetOnlineCountResponse.class);
    }

}
