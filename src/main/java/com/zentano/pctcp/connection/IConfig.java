/*
 * Wire constants: the frame start byte, the 17-byte minimum frame from start byte through seq,
 * command codes and connection states.
 */
package com.zentano.pctcp.connection;

public interface IConfig {
    int START_FLAG = 0xFE;
    int MIN_LENGTH = 17;
    int cmdUnknown = 0;
    int cmdLogin = 1;
    int cmdLoginRes = 2;
    int cmdBeat = 3;
    int cmdKickedByServer = 4;
    int cmdUpdate = 5;

    int stateNone = 0;
    int stateConnected = 1;
    int stateConnecting = 2;
}
