/*
 * Lazily created singleton that forwards connect, disconnect and listener calls to one
 * TcpConnectionImpl it creates once. initAndConnectTcp stores the address, user id and login
 * request before connecting. disConnectTcp always passes the user-action flag, so the update
 * listener is dropped too.
 */
package com.zentano.pctcp;

import com.zentano.pcproto.PcBase;
import com.zentano.pctcp.connection.ITcpConnection;
import com.zentano.pctcp.connection.IUpdateListener;
import com.zentano.pctcp.connection.OnKickedListener;
import com.zentano.pctcp.connection.TcpConnectionImpl;

public class PcTcpManager {

    private static final String TAG = "PcTcpManager";
    private static volatile PcTcpManager sInstance;

    private ITcpConnection tcpConnection = new TcpConnectionImpl();

    private PcTcpManager() {

    }

    /**
     * Double-checked locking: the volatile field makes the unlocked check safe, and the locked
     * recheck stops two racing threads from creating two instances.
     */
    public static PcTcpManager getInstance() {
        if (sInstance == null) {
            synchronized (PcTcpManager.class) {
                if (sInstance == null) {
                    sInstance = new PcTcpManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Init comes first because the connect thread reads what it stores.
     */
    public void initAndConnectTcp(String tcpHost, int tcpPort, long userId, PcBase.BaseRequest baseRequest) {
        if (tcpConnection != null) {
            tcpConnection.init(tcpHost, tcpPort, userId, baseRequest);
            tcpConnection.connectTcp();
        }
    }

    public void disConnectTcp() {
        if (tcpConnection != null) {
            tcpConnection.disConnectTcp(true);
        }
    }

    /**
     * The connection keeps one update listener, so this replaces any earlier one.
     */
    public void registerUpdateListener(IUpdateListener listener) {
        if (tcpConnection != null) {
            tcpConnection.registerUpdateListener(listener);
        }
    }

    public void unregisterUpdateListener(IUpdateListener listener) {
        if (tcpConnection != null) {
            tcpConnection.unregisterUpdateListener(listener);
        }
    }

    public void registerOnKickedListener(OnKickedListener listener, boolean isRegister) {
        if (tcpConnection == null) {
            return;
        }
        tcpConnection.registerOnKickedListener(listener, isRegister);
    }
}
