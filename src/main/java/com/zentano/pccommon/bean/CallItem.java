/*
 * Carries call pricing, the user's coin balance and a channel name between Android components as a
 * Parcelable; VideoCallItem.Builder.setCallItem copies all four fields out.
 */
package com.zentano.pccommon.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CallItem implements Parcelable {
    //价格
    public int mPrice;
    //单位
    public int mUnit;
    //用户的余额
    public long mUserCoins;
    //频道name
    public String mChannelName;

    /**
     * Only the channel is set; price, unit and balance stay 0.
     */
    public CallItem(String name) {
        this.mChannelName = name;
    }

    /**
     * @param price       价格
     * @param unit        单位
     * @param userCoins   用户的余额
     * @param channelName 频道name
     */
    public CallItem(int price, int unit, long userCoins, String channelName) {
        this.mPrice = price;
        this.mUnit = unit;
        this.mUserCoins = userCoins;
        this.mChannelName = channelName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (int, int, long, string);
     * changing one side without the other corrupts every later field.
     */
    protected CallItem(Parcel in) {
        mPrice = in.readInt();
        mUnit = in.readInt();
        mUserCoins = in.readLong();
        mChannelName = in.readString();
    }

    public static final Creator<CallItem> CREATOR = new Creator<CallItem>() {
        @Override
        public CallItem createFromParcel(Parcel in) {
            return new CallItem(in);
        }

        @Override
        public CallItem[] newArray(int size) {
            return new CallItem[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mPrice);
        parcel.writeInt(mUnit);
        parcel.writeLong(mUserCoins);
        parcel.writeString(mChannelName);
    }
}
