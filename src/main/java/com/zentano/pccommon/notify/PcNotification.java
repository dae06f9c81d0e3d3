/*
 * Carries one event between parts of the app: a type from the enum below, which defaults to none,
 * plus an untyped payload whose meaning depends on the type. PcNotificationManager sends these
 * objects to every registered PcNotificationListener.
 */
package com.zentano.pccommon.notify;

public class PcNotification {
    public PcNotifyType type = PcNotifyType.none;
    public Object data;

    public enum PcNotifyType {
        none, loginOnAppStart, loginByUser, logoutByUser, logoutOnTokenExpired, logoutOnServerKicked, logoutOnOtherDeviceLogin, networkError,
        newChat, newMsg, updateTabState, newFollower, closeSelf, closeDialog, closePage, initState, chatStateChange, newDial, cancelDial, rechargeSuccess,
        rechargeFailed, buyerRecharging, buyerRecharged, stopToPhone, otherStop, videoCallContinue, beSeller, inviteJoinUnion,
        revokeInviteJoinUnion, runInBackground, deleteUnionMember, chatInited, openRechargePage, closeRechargePage, newGift,closeGiftPage,closeChannel,
        activityConfigureIniting, activityConfigureInited,newVirtualCall,closeVirtualCallPage,openRealCall
    }

    public PcNotification(PcNotifyType type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        PcNotification otherData = (PcNotification)other;
        // Equality looks only at the type's ordinal and ignores data, so two notifications with
        // the same type and different payloads are equal. A notification with a null type equals
        // nothing, not even itself.
        return type != null && otherData.type != null && type.ordinal() == otherData.type.ordinal();
    }

    public interface PcNotificationListener {
        abstract void onNotification(PcNotification data);
    }
}
