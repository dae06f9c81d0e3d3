/*
 * Synchronous contract for sending a greeting message, implemented by MsgApiImpl.
 */
package com.zentano.sutang.base.msg;

import com.zentano.pcproto.PcMsg;

public interface IMsgApi {
    PcMsg.SendGreetingMsgResponse sendGreetingMsg(PcMsg.SendGreetingMsgRequest request);
}
