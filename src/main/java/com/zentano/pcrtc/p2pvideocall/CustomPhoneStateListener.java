/*
 * Turns telephony call-state callbacks into two events on an optional listener: RINGING calls
 * phoneCall and IDLE calls phoneOutgoing. Other states, such as OFFHOOK, are only logged. The
 * constructor ignores its Context, and release clears the listener so later callbacks do nothing.
 */
package com.zentano.pcrtc.p2pvideocall;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.zentano.pclogger.Logger;

public class CustomPhoneStateListener extends android.telephony.PhoneStateListener {
    private static final String TAG = "CustomPhoneStateListener";

    /**
     * This type is the nested interface declared below, not the android.telephony class; that is
     * why the superclass is written with its full name.
     */
    private PhoneStateListener mStateListener;

    public CustomPhoneStateListener(Context context) {
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        Logger.i(TAG + "::onServiceStateChanged: " + serviceState);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Logger.i(TAG + "::onCallStateChanged state: " + state + " incomingNumber: " + incomingNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (mStateListener != null) {
                    mStateListener.phoneCall();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (mStateListener != null) {
                    mStateListener.phoneOutgoing();
                }
                break;
            default:
                break;
        }
    }

    public void setStateListener(PhoneStateListener stateListener) {
        mStateListener = stateListener;
    }

    public void release() {
        mStateListener = null;
    }

    public interface PhoneStateListener {
        void phoneCall();

        void phoneOutgoing();
    }

}
