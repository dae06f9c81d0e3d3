/*
 * Contract for one server link: init stores server and login data before connectTcp, and
 * disConnectTcp's flag marks a user's own disconnect.
 */
package com.zentano.pctcp.connection;

import com.zentano.pcproto.PcBase;

public interface ITcpConnection {
    void init(String tcpHost, int tcpPort, long userId, PcBase.BaseRequest baseRequest);

    void connectTcp();

    void disConnectTcp(boolean isUserAction);

    void registerUpdateListener(IUpdateListener listener);

    void unregisterUpdateListener(IUpdateListener listener);

    void registerOnKickedListener(OnKickedListener listener, boolean isRegister);
}
