/*
 * Callback taking a ShareHelper platform type, result code and message.
 */
package com.zentano.pclogin.share;

public interface ShareListener {
    void shareResult(int platform, int resultCode, String msg);
}
