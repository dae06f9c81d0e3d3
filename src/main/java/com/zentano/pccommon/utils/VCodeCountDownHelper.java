package com.zentano.pccommon.utils;

import android.arch.lifecycle.LiveData;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

/**
 * The wait before an SMS code may be sent again, per {@link Type}. A started countdown ticks the
 * seconds left (60 down to 0) on the main thread; while it runs a code is awaited for its type
 * and phone number. getCountDown() is the last one started, until it ends.
 */
public class VCodeCountDownHelper {
    private static final int COUNT_DOWN_SECONDS = 60;
    private static final VCodeCountDownHelper INSTANCE = new VCodeCountDownHelper();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Type, String> mPhones = new EnumMap<>(Type.class);
    private final Map<Type, CountDown> mWaiting = new EnumMap<>(Type.class);
    private CountDown mCountDown;

    private VCodeCountDownHelper() {
    }

    public static VCodeCountDownHelper getInstance() {
        return INSTANCE;
    }

    public CountDown getCountDown() {
        return mCountDown;
    }

    public boolean isWaitingVCode(Type type) {
        return mWaiting.containsKey(type);
    }

    public String getCurrentPhoneNumber(Type type) {
        return mPhones.get(type);
    }

    public void startCountDown(String phone, Type type) {
        startCountDown(phone, type, false);
    }

    /**
     * @param keepWaiting true: the code stays awaited after the countdown ends, until it is
     *                    cancelled, replaced or finished
     */
    public void startCountDown(String phone, Type type, boolean keepWaiting) {
        CountDown old = mWaiting.get(type);
        if (old != null) {
            old.cancel();
        }
        mPhones.put(type, phone);
        mCountDown = new CountDown(type, keepWaiting);
        mWaiting.put(type, mCountDown);
        mCountDown.tick();
    }

    /**
     * Ends every countdown and wait.
     */
    public void finish() {
        for (CountDown countDown : mWaiting.values().toArray(new CountDown[0])) {
            countDown.cancel();
        }
        if (mCountDown != null) {
            mCountDown.cancel();
        }
        mPhones.clear();
    }

    public class CountDown extends LiveData<Integer> implements Runnable {
        private final Type mType;
        private final boolean mKeepWaiting;
        private int mSeconds = COUNT_DOWN_SECONDS;

        CountDown(Type type, boolean keepWaiting) {
            mType = type;
            mKeepWaiting = keepWaiting;
        }

        @Override
        public void run() {
            mSeconds--;
            tick();
        }

        void tick() {
            if (mSeconds > 0) {
                mHandler.postDelayed(this, 1000);
            } else {
                // Ended: the state is updated before observers see 0
                release();
                if (mKeepWaiting) {
                    mWaiting.put(mType, this);
                }
            }
            setValue(mSeconds);
        }

        /**
         * Stops the countdown and the wait for its type.
         */
        public void cancel() {
            release();
        }

        private void release() {
            mHandler.removeCallbacks(this);
            if (mWaiting.get(mType) == this) {
                mWaiting.remove(mType);
            }
            if (mCountDown == this) {
                mCountDown = null;
            }
        }
    }
}
