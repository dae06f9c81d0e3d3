// Stand-in for Getui's GTTransmitMessage (com.igexin.sdk.message), which no registry serves: a
// pass-through push message and its payload.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final String mTaskId;
    private final String mMessageId;
    private final String mPayloadId;
    private final byte[] mPayload;

    public GTTransmitMessage(String taskId, String messageId, String payloadId, byte[] payload) {
        mTaskId = taskId;
        mMessageId = messageId;
        mPayloadId = payloadId;
        mPayload = payload;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getPayloadId() {
        return mPayloadId;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
