/*
 * Holds the settings of one video call: context, app id, channel, both users, background flag,
 * resource id, pricing, balance, page name, countdown, and whether the call is invited or virtual.
 * Instances come from the fourteen-argument constructor or from Builder, whose setters collect
 * values and whose build passes them to that constructor in order. The object stays mutable
 * afterwards through its own setters. Builder can also take pricing, balance and channel from a
 * CallItem in one step.
 */
package com.zentano.pccommon.bean;

import android.content.Context;

import com.zentano.pcyinboentity.entity.UserEntity;

public class VideoCallItem {

    private Context mContext;
    private String mAppId;
    private String mChannelName;
    private UserEntity mCurrentUser;
    private UserEntity mToUser;
    private boolean mRunInBackground;
    private int mResId;
    private long mUserCoins;   // 发送方用户的金币余额
    private int mSellerUnit;   // 单位
    private int mSellerUnitPrice; // 接的主播的价格
    private String mPageName;
    private boolean mInvited;
    private long mCountDownTime;
    private boolean mVirtualCall;

    /**
     * @param context
     * @param appId
     * @param channelName
     * @param invited
     * @param currentUser
     * @param toUser
     * @param runInBackground
     * @param resId
     * @param userCoins       余额
     * @param unit            单位
     * @param price           单价
     * @param pageName
     */
    public VideoCallItem(Context context, String appId, String channelName, boolean invited,
                          UserEntity currentUser, UserEntity toUser, boolean runInBackground, int resId,
                          long userCoins, int unit, int price, String pageName, long countDownTime, boolean virtualCall) {
        // Arguments are stored one for one with no checks; unit and price land in the seller
        // fields, and null users or context are kept as given.
        this.mContext = context;
        this.mAppId = appId;
        this.mChannelName = channelName;
        this.mInvited = invited;
        this.mCurrentUser = currentUser;
        this.mToUser = toUser;
        this.mRunInBackground = runInBackground;
        this.mResId = resId;
        this.mUserCoins = userCoins;
        this.mSellerUnit = unit;
        this.mSellerUnitPrice = price;
        this.mPageName = pageName;
        this.mCountDownTime = countDownTime;
        this.mVirtualCall = virtualCall;
    }

    /**
     * Entry point for the Builder path; any Builder field left unset reaches the item as null, 0
     * or false.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public Context getContext() {
        return mContext;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public boolean isInvited() {
        return mInvited;
    }

    public UserEntity getCurrentUser() {
        return mCurrentUser;
    }

    public UserEntity getToUser() {
        return mToUser;
    }

    public boolean isRunInBackground() {
        return mRunInBackground;
    }

    public int getResId() {
        return mResId;
    }

    public long getUserCoins() {
        return mUserCoins;
    }

    public int getSellerUnit() {
        return mSellerUnit;
    }

    public int getSellerUnitPrice() {
        return mSellerUnitPrice;
    }

    public long getCountDownTime() {
        return mCountDownTime;
    }

    public String getPageName() {
        return mPageName;
    }

    /**
     * Setters change this instance in place, so every holder of the same object sees the change.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public void setChannelName(String channelName) {
        this.mChannelName = channelName;
    }

    public void setInvited(boolean invited) {
        this.mInvited = invited;
    }

    public void setCurrentUser(UserEntity currentUser) {
        this.mCurrentUser = currentUser;
    }

    public void setToUser(UserEntity toUser) {
        this.mToUser = toUser;
    }

    public void setRunInBackground(boolean runInBackground) {
        this.mRunInBackground = runInBackground;
    }

    public void setResId(int resId) {
        this.mResId = resId;
    }

    public void setUserCoins(long userCoins) {
        this.mUserCoins = userCoins;
    }

    public void setSellerUnit(int sellerUnit) {
        this.mSellerUnit = sellerUnit;
    }

    public void setSellerUnitPrice(int sellerUnitPrice) {
        this.mSellerUnitPrice = sellerUnitPrice;
    }

    public void setPageName(String pageName) {
        this.mPageName = pageName;
    }

    /**
     * Unlike Builder.setCountDownTime, this accepts negative values.
     */
    public void setCountDownTime(long countDownTime) {
        this.mCountDownTime = countDownTime;
    }

    public boolean isVirtualCall() {
        return mVirtualCall;
    }

    public void setVirtualCall(boolean virtualCall) {
        this.mVirtualCall = virtualCall;
    }

    /**
     * Collects values for a VideoCallItem; each setter returns this for chaining, and build can be
     * called more than once, giving a new item each time from the current fields.
     */
    public static class Builder {
        private Context mContext;
        private String mAppId;
        private String mChannelName;
        private UserEntity mCurrentUser;
        private UserEntity mToUser;
        private boolean mRunInBackground;
        private int mResId;
        private boolean mIsInvited;
        private long mUserCoins;
        private int mSellerUnit;
        private int mSellerUnitPrice;
        private String mPageName;
        private long mCountDownTime;
        private boolean mVirtualCall = false;   //默认为真实视频

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setChannelName(String name) {
            mChannelName = name;
            return this;
        }

        public Builder setIsInvited(boolean isInvited) {
            mIsInvited = isInvited;
            return this;
        }

        public Builder setCurrentUser(UserEntity currentUser) {
            mCurrentUser = currentUser;
            return this;
        }

        public Builder setToUser(UserEntity toUser) {
            mToUser = toUser;
            return this;
        }

        public Builder setRunInBackground(boolean isRunInBackground) {
            mRunInBackground = isRunInBackground;
            return this;
        }

        public Builder setResId(int resId) {
            mResId = resId;
            return this;
        }

        public Builder setUserCoins(long userCoins) {
            mUserCoins = userCoins;
            return this;
        }

        public Builder setSellerUnit(int sellerUnit) {
            mSellerUnit = sellerUnit;
            return this;
        }

        public Builder setSellerUnitPrice(int sellerUnitPrice) {
            mSellerUnitPrice = sellerUnitPrice;
            return this;
        }

        public Builder setPageName(String pageName) {
            mPageName = pageName;
            return this;
        }

        /**
         * Overwrites anything set earlier by setSellerUnit, setSellerUnitPrice, setChannelName or
         * setUserCoins, and those setters called afterwards win in turn. A null CallItem leaves
         * the builder unchanged.
         */
        public Builder setCallItem(CallItem mCallItem) {
            if (mCallItem == null) {
                return this;
            }
            // CallItem's mUnit and mPrice map to the seller unit and seller unit price.
            mSellerUnit = mCallItem.mUnit;
            mSellerUnitPrice = mCallItem.mPrice;
            mChannelName = mCallItem.mChannelName;
            mUserCoins = mCallItem.mUserCoins;
            return this;
        }

        /**
         * Negative values are ignored and the previous value kept: setCountDownTime(30) then
         * setCountDownTime(-1) still builds with 30, and with no valid call it stays 0.
         */
        public Builder setCountDownTime(long countDownTime) {
            if (countDownTime < 0) {
                return this;
            }
            mCountDownTime = countDownTime;
            return this;
        }

        public Builder setVirtualCall(boolean virtualCall) {
            mVirtualCall = virtualCall;
            return this;
        }

        /**
         * Argument order must match the constructor: invited sits fourth, and userCoins, unit and
         * price follow resId; swapping the two int arguments unit and price would still compile.
         */
        public VideoCallItem build() {
            return new VideoCallItem(mContext, mAppId, mChannelName, mIsInvited, mCurrentUser,
                    mToUser, mRunInBackground, mResId, mUserCoins, mSellerUnit, mSellerUnitPrice,
                    mPageName, mCountDownTime, mVirtualCall);
        }


    }
}
