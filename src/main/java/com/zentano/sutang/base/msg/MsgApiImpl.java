/*
 * Synchronous greeting-message call that forwards the built request to ApiUtil.requestHttps and
 * returns its response unchecked.
 */
package com.zentano.sutang.base.msg;

import com.zentano.pccommon.utils.ApiUtil;
import com.zentano.pcproto.PcMsg;

public class MsgApiImpl implements IMsgApi {
    @Override
    public PcMsg.SendGreetingMsgResponse sendGreetingMsg(PcMsg.SendGreetingMsgRequest request) {
        return ApiUtil.requestHttps(request, PcMsg.SendGreetingMsgResponse.class);
    }
}
