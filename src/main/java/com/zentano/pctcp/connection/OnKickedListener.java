/*
 * Callback run after the connection drops because the server kicked this user.
 */
package com.zentano.pctcp.connection;

public interface OnKickedListener {
    void onKicked();
}
