/*
 * Holds one process-wide PcChatManager, created lazily on first getInstance call, which owns the
 * single IChatInterface implementation built in its constructor; callers reach chat operations
 * through getInstance().getChatInterface().
 */
package com.zentano.pcchat;

import com.zentano.pcchat.chat.ChatImterfaceImpl;
import com.zentano.pcchat.chat.IChatInterface;

public class PcChatManager {

    private static final String TAG = "PcChatManager";
    private static volatile PcChatManager sInstance;

    private IChatInterface chatInterface;

    private PcChatManager() {
        chatInterface = new ChatImterfaceImpl();
    }

    public static PcChatManager getInstance() {

        // The volatile field lets this unlocked check see only a fully built instance, and the
        // second check inside the lock stops two racing threads from each creating one.
        if (sInstance == null) {
            synchronized (PcChatManager.class) {
                if (sInstance == null) {
                    sInstance = new PcChatManager();
                }
            }
        }
        return sInstance;
    }

    public IChatInterface getChatInterface() {
        return chatInterface;
    }

}
