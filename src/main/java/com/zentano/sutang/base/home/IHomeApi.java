/*
 * Synchronous contract for fetching recommended users and the online count; HomeApiImp implements
 * it over HTTPS.
 */
package com.zentano.sutang.base.home;

import com.zentano.pcproto.PcOnline;
import com.zentano.pcproto.PcUserrec;

public interface IHomeApi {
    PcUserrec.GetRecUsersResponse getRecUsers(PcUserrec.GetRecUsersRequest request);

    PcOnline.GetOnlineCountResponse getOnlineCount(PcOnline.GetOnlineCountRequest request);
}
