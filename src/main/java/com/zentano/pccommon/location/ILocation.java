/*
 * Contract for one-off location lookups: requestLocation gives coordinates (longitude first)
 * through Callback, and requestCity gives province and city through CityCallback.
 */
package com.zentano.pccommon.location;

import android.content.Context;

/**
 * 定位接口
 */
public interface ILocation {

    void requestLocation(Context context, Callback callback);

    void requestCity(Context context, CityCallback callback);

    public interface Callback {
        void onSuccess(double longitude, double latitude, String poi);

        void onError(Exception e);
    }

    public interface CityCallback {
        void onSuccess(String province, String city);
    }
}
