/*
 * Callback that receives each decoded update pushed by the server.
 */
package com.zentano.pctcp.connection;

import com.zentano.pcproto.PcMsg;

public interface IUpdateListener {
    void onReceiveUpdate(PcMsg.Update update);
}
